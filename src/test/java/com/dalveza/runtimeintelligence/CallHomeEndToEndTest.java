/*
 * Drives the service end to end over REST, and each test relies on state left by the ones ordered
 * before it: the online status, licence calls, a disconnect and reconnect, a pushed reach-out
 * message, events, exceptions and a filter, then stopping the service and reading the server's
 * log. Static fields initialise in textual order, so old output directories are cleared and the
 * local analytics server is listening before the Dropwizard app is built. The reach-out index file
 * is saved first and restored after all tests.
 */
package com.dalveza.runtimeintelligence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import analyticsserver.AnalyticsServer;

import com.dalveza.runtimeintelligence.db.OutboundMessageManager;
import com.sun.net.httpserver.HttpServer;

import io.dropwizard.testing.ConfigOverride;
import io.dropwizard.testing.junit5.DropwizardAppExtension;
import io.dropwizard.testing.junit5.DropwizardExtensionsSupport;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * Runs the service from the shipped config.yml, with transmission on, against the analytics server
 * stand-in of stubs/ on port 80 (the product host names point at this machine through stubs/hosts).
 * The last test stops the service, whose SDK then makes its final sync.
 */
@ExtendWith(DropwizardExtensionsSupport.class)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CallHomeEndToEndTest {

    /**
     * Data directory of the local analytics server; test 3 drops a reach-out file under it and
     * test 8 reads its log.
     */
    static final Path STANDIN_DATA = Paths.get("target", "e2e-standin");
    static final Path REACHOUT = Paths.get("target", "e2e-reachout");
    /**
     * Value used in the expanded custom list and then looked for, whole, in the server log.
     */
    static final String LONG_VALUE = "x".repeat(200);
    /**
     * Licence-key JSON posted to checklicensekey; test 2 expects the answer to report key type
     * UNKNOWN and not activated.
     */
    static final String KEY = "{\"productname\":\"CelartemSample\",\"licensekey\":\"UABC-123E-ABCD-EFGH-IJKL-MNOP\","
            + "\"licensetype\":\"evaluation\",\"licenseduration\":\"30\",\"licensedateassigned\":\"12/31/2017\"}";
    // ReachOutTask numbers its files with this index file in the working directory: the test leaves it as it was
    static final Path INDEX = Paths.get("reachout.txt");
    /**
     * Read before any service starts, so it holds the index as it was before this run, or null if
     * there was none.
     */
    static final byte[] INDEX_BEFORE = read(INDEX);
    /**
     * Started during class initialisation, before APP below is created, so the server is already
     * up when the extension starts the service.
     */
    static final HttpServer STANDIN = startStandIn();

    /**
     * The overrides put the service's data and reach-out output under target and bind both
     * connectors to port 0, so the system picks free ports that getLocalPort and getAdminPort
     * report.
     */
    static final DropwizardAppExtension<RTIJavaAppConfiguration> APP = new DropwizardAppExtension<>(
            RTIJavaAppApplication.class, "config.yml",
            ConfigOverride.config("dataPath", "target/e2e-data"),
            ConfigOverride.config("reachoutPath", REACHOUT.toString()),
            ConfigOverride.config("server.applicationConnectors[0].port", "0"),
            ConfigOverride.config("server.adminConnectors[0].port", "0"));

    private static HttpServer startStandIn() {
        try {
            // Removes what earlier runs left in the three target directories; the walk is sorted
            // in reverse so each file is deleted before its directory, since File.delete fails on
            // a non-empty directory.
            for (String dir : new String[] {"e2e-standin", "e2e-data", "e2e-reachout"}) {
                if (Files.exists(Paths.get("target", dir))) {
                    try (Stream<Path> files = Files.walk(Paths.get("target", dir))) {
                        files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
                    }
                }
            }
            // Starts the analytics server on port 80, keeping its data under STANDIN_DATA.
            return AnalyticsServer.start(80, STANDIN_DATA);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static byte[] read(Path file) {
        try {
            // A missing file gives null, which tells restoreIndex to delete the index instead of
            // rewriting it.
            return Files.exists(file) ? Files.readAllBytes(file) : null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @AfterAll
    static void restoreIndex() throws IOException {
        // The index did not exist before the run, so whatever the service created is removed.
        if (INDEX_BEFORE == null) {
            Files.deleteIfExists(INDEX);
        } else {
            Files.write(INDEX, INDEX_BEFORE);
        }
    }

    private static String url(String path) {
        // getLocalPort gives the port actually bound, because the config asks for port 0.
        return "http://localhost:" + APP.getLocalPort() + "/usageinfo" + path;
    }

    private static Response post(String path, String json) {
        return APP.client().target(url(path)).request().post(Entity.json(json));
    }

    /**
     * Polls the condition every 200 ms, seconds times 5 times, so 30 seconds gives 150 checks; if
     * none succeeds it fails the test with an AssertionError naming what was awaited.
     */
    private static void await(String what, int seconds, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < seconds * 5; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(200);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    private static long callHomeMessagesThreads() {
        // Counts live threads named CallHomeMessages across the whole JVM.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().equals("CallHomeMessages")).count();
    }

    @Test
    @Order(1)
    void statusIsOnline() {
        String status = APP.client().target(url("/configuration/status")).request().get(String.class);
        // Compared as exact text, so the field order of the JSON answer matters.
        assertEquals("{\"operation\":\"isconnected\",\"connection\":\"ONLINE\"}", status);
    }

    @Test
    @Order(2)
    void licenceKeyIsRefusedAndClientLicenceIsAccepted() throws InterruptedException {
        // A one-element array lets the lambda keep the last response, since a lambda cannot assign
        // a local variable; each poll posts again.
        Response[] check = new Response[1];
        // the SDK answers licence calls once its registration with the server is done
        await("checklicensekey", 30, () -> (check[0] = post("/license/checklicensekey", KEY)).getStatus() == 200);
        Map<?, ?> licence = check[0].readEntity(Map.class);
        // UNKNOWN and NO show that the server did not accept the key.
        assertEquals("UNKNOWN", licence.get("keyType"));
        assertEquals("NO", licence.get("keyActivated"));

        String clientLicence = "{\"keytype\":\"evaluation\",\"keyExpired\":\"NO\",\"keyActivated\":\"YES\","
                + "\"keyBlacklisted\":\"NO\",\"keyWhitelisted\":\"NO\"}";
        // Test 8 expects the ids of EVALUATION, NO, YES, NO, NO, that is 0, 0, 1, 0, 0, from this
        // licence in the server log.
        assertEquals(200, post("/license/setclientbasedlicense", clientLicence).getStatus());
    }

    @Test
    @Order(3)
    void licenceAndReachOutGoThroughTheSdkOfTheNewConnectionAfterReconnect() throws Exception {
        // Drops the connection first, so the reconnect below builds a new one.
        APP.client().target(url("/configuration/disconnect")).request().get(String.class);
        assertEquals("{\"operation\":\"reconnect\",\"connection\":\"ONLINE\"}",
                APP.client().target(url("/configuration/reconnect")).request().get(String.class));
        // Counted right after the reconnect answers, across all threads of the JVM.
        assertEquals(1, callHomeMessagesThreads(), "the reconnect starts no second CallHomeMessages thread");
        // the next test waits for this message: only the reconnected SDK can pull it
        Files.writeString(STANDIN_DATA.resolve("reachout").resolve("welcome.txt"), "Welcome to version 2");
        // the SDK leaves 5 seconds between licence queries
        await("checklicensekey after reconnect", 30, () -> post("/license/checklicensekey", KEY).getStatus() == 200);
    }

    @Test
    @Order(4)
    void queuedReachOutMessageIsSaved() throws InterruptedException {
        // ReachOutTask polls once a minute (callHomeInterval "1")
        await("the reach-out message", 150, () -> {
            // listFiles gives null while the reach-out directory does not exist yet, which counts
            // as not yet found.
            File[] saved = REACHOUT.toFile().listFiles();
            return saved != null && Stream.of(saved).anyMatch(file -> {
                try {
                    return Files.readString(file.toPath()).equals("Welcome to version 2");
                } catch (IOException e) {
                    // A file that cannot be read yet, such as one still being written, counts as
                    // no match rather than failing the poll.
                    return false;
                }
            });
        });
    }

    @Test
    @Order(5)
    void eventsOfEveryKindAreAccepted() {
        // Only the REST answers are checked here; test 8 checks that each event reached the
        // server.
        assertEquals(200, post("/trackevent", "{\"eventname\":\"open\",\"eventcategory\":\"file\"}").getStatus());
        assertEquals(200, post("/trackeventcustomtext",
                "{\"eventname\":\"title\",\"eventcategory\":\"file\",\"customvalue\":\"hello\"}").getStatus());
        assertEquals(200, post("/trackeventcustomtextexpanded",
                "{\"eventname\":\"body\",\"eventcategory\":\"file\",\"customvalue\":\"costs $5\"}").getStatus());
        assertEquals(200, post("/trackeventnumeric",
                "{\"eventname\":\"size\",\"eventcategory\":\"file\",\"customvalue\":42.5}").getStatus());
        // customvalue is a list of name-value objects; test 8 expects it in the log as
        // (color,red).
        assertEquals(200, post("/trackeventcustomlist",
                "{\"eventname\":\"props\",\"eventcategory\":\"file\",\"customvalue\":[{\"color\":\"red\"}]}").getStatus());
        // the expanded list takes values longer than the 128 characters of the plain list
        assertEquals(200, post("/trackeventcustomlistexpanded", "{\"eventname\":\"notes\",\"eventcategory\":\"file\","
                + "\"customvalue\":[{\"note\":\"" + LONG_VALUE + "\"}]}").getStatus());
    }

    @Test
    @Order(6)
    void exceptionsWithAndWithoutStackTraceAreAccepted() {
        // Sent without a stackTrace field; test 8 expects this record with an empty last field.
        assertEquals(200, post("/exception", "{\"className\":\"com.example.Foo\",\"methodName\":\"bar\","
                + "\"exceptionMessage\":\"no trace\"}").getStatus());
        // The JSON \n escape makes a real line break in the value; test 8 expects it in the log as
        // a backslash and n, so the record stays on one line.
        assertEquals(200, post("/exceptionstacktrace", "{\"className\":\"com.example.Foo\",\"methodName\":\"bar\","
                + "\"exceptionMessage\":\"boom\",\"stackTrace\":\"at com.example.Foo.bar(Foo.java:7)\\nat Main.main\"}").getStatus());
    }

    @Test
    @Order(7)
    void eventFilterSetOverRestIsAccepted() {
        // A rule with frequency NEVER for events named secret in any category.
        assertEquals(200, post("/filterlist/set", "{\"messageRules\":[{\"eventType\":\"TrackEvent\",\"eventName\":\"secret\","
                + "\"eventCategory\":\"ANY\",\"frequency\":\"NEVER\"}]}").getStatus());
        // The filtered event is still answered with 200; test 8 checks that its record never
        // reaches the log while shown does.
        assertEquals(200, post("/trackevent", "{\"eventname\":\"secret\",\"eventcategory\":\"file\"}").getStatus());
        assertEquals(200, post("/trackevent", "{\"eventname\":\"shown\",\"eventcategory\":\"file\"}").getStatus());
    }

    @Test
    @Order(8)
    void recordsReachTheServerWhenTheServiceStops() throws Exception {
        // CallHomeTask hands each queued message to the SDK while it holds the queue's lock
        OutboundMessageManager queue = OutboundMessageManager.getInstance();
        // Reading under the queue's wait object means the queue is not seen empty while a message
        // is still being handed over.
        await("the queue to drain", 30, () -> {
            synchronized (queue.getWaitObject()) {
                return queue.getPersistenceQueue().isEmpty();
            }
        });
        // Stops the application here rather than when the class ends, so the log read below
        // already holds what the final sync sent.
        APP.getTestSupport().after();
        // the CallHomeMessages thread ends with the service
        await("the CallHomeMessages thread to end", 5, () -> callHomeMessagesThreads() == 0);

        String log;
        try (Stream<Path> files = Files.list(STANDIN_DATA)) {
            // Reads the first .log file in the server's data directory; orElseThrow fails the test
            // if the server wrote none.
            log = Files.readString(files.filter(file -> file.toString().endsWith(".log")).findFirst().orElseThrow());
        }
        // Each record must appear as a substring; the $ in costs $5 comes back preceded by a
        // backslash, and list values appear as (name,value).
        for (String record : new String[] {"$0021$file$open", "$0023$file$title$hello", "$0023$file$body$costs \\$5",
                "$0022$file$size$42.5", "$0024$file$props$(color,red)", "$0024$file$notes$(note," + LONG_VALUE + ")",
                "$0031$com.example.Foo$bar$no trace$", "$0031$com.example.Foo$bar$boom$at com.example.Foo.bar(Foo.java:7)\\nat Main.main",
                "$0100$0$0$1$0$0", "$0021$file$shown"}) {
            // The whole log goes into the failure message, showing what did arrive.
            assertTrue(log.contains(record), record + " in\n" + log);
        }
        assertFalse(log.contains("$0021$file$secret"), "the event filter lets a blocked event through");
    }
}
