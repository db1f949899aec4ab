package com.dalveza.runtimeintelligence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.dropwizard.testing.ConfigOverride;
import io.dropwizard.testing.junit5.DropwizardAppExtension;
import io.dropwizard.testing.junit5.DropwizardExtensionsSupport;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * Starts the service from the shipped config.yml, with transmission to the analytics server off.
 */
@ExtendWith(DropwizardExtensionsSupport.class)
class RTIJavaAppApplicationTest {

    static final DropwizardAppExtension<RTIJavaAppConfiguration> APP = new DropwizardAppExtension<>(
            RTIJavaAppApplication.class, "config.yml",
            ConfigOverride.config("callHomeTransmitEnable", "false"),
            ConfigOverride.config("server.applicationConnectors[0].port", "0"),
            ConfigOverride.config("server.adminConnectors[0].port", "0"));

    @Test
    void configurationIsServed() {
        Map<?, ?> configuration = APP.client()
                .target("http://localhost:" + APP.getLocalPort() + "/usageinfo/configuration")
                .request().get(Map.class);
        assertEquals("CelartemSample", configuration.get("productName"));
        assertEquals("0000000006", configuration.get("productId"));
        assertEquals("false", configuration.get("callHomeTransmitEnable"));
    }

    @Test
    void configurationValidationRefusesBadSettings() {
        RTIJavaAppConfiguration configuration = RTIJavaAppConfiguration.getTestInstance(false);
        assertFalse(configuration.isValid(), "callHomeInterval and callHomeTime both set");
        configuration.setCallHomeTime("00:00");
        assertTrue(configuration.isValid());
        configuration.setDataPath("/var/data");
        assertFalse(configuration.isValid(), "absolute dataPath");
    }
}
