/*
 * Holds the build coordinates as constants. getFullVersionString joins version and revision with a
 * dot, so "5.2.0" and "18478" give "5.2.0.18478", which ConfigUtil uses as its SDK version.
 */
package com.mitera.rui.sdk.config;

public final class PomVersionData {
    private static final String VERSION = "5.2.0";
    private static final String GROUPID = "com.mitera.rui";
    private static final String ARTIFACTID = "rui-sdk";
    private static final String REVISION = "18478";

    public static String getVersion() {
        return VERSION;
    }

    public static String getSvnRevision() {
        return REVISION;
    }

    public static String getFullVersionString() {
        return VERSION + '.' + REVISION;
    }

    public static String getGroupId() {
        return GROUPID;
    }

    public static String getArtifactId() {
        return ARTIFACTID;
    }
}
