/*
 * Checks the service over REST with transmission switched off: the configuration it serves, the
 * validation of settings, writing, setting and reading back the event filter as seen through the
 * admin health check, and the answers to client errors. The event filter lives in a copy under
 * target, made during class initialisation before APP is built, so the tests can overwrite it
 * without touching the shipped eventfilter.json.
 */
package com.dalveza.runtimeintelligence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.dropwizard.testing.ConfigOverride;
import io.dropwizard.testing.junit5.DropwizardAppExtension;
import io.dropwizard.testing.junit5.DropwizardExtensionsSupport;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * Starts the service from the shipped config.yml, with transmission to the analytics server off.
 */
@ExtendWith(DropwizardExtensionsSupport.class)
class RTIJavaAppApplicationTest {

    /**
     * Initialised before APP, which gets the copy's path through the eventFilterFilename override.
     */
    static final String FILTER_FILE = copyOfShippedFilter();

    static final DropwizardAppExtension<RTIJavaAppConfiguration> APP = new DropwizardAppExtension<>(
            RTIJavaAppApplication.class, "config.yml",
            ConfigOverride.config("callHomeTransmitEnable", "false"),
            ConfigOverride.config("eventFilterFilename", FILTER_FILE),
            ConfigOverride.config("dataPath", "target/app-data"),
            ConfigOverride.config("reachoutPath", "target/app-reachout"),
            ConfigOverride.config("server.applicationConnectors[0].port", "0"),
            ConfigOverride.config("server.adminConnectors[0].port", "0"));

    private static String copyOfShippedFilter() {
        try {
            // REPLACE_EXISTING lets a rerun overwrite the copy a previous run left, including a
            // filter an earlier test wrote into it.
            Files.copy(Paths.get("eventfilter.json"), Paths.get("target", "test-eventfilter.json"), StandardCopyOption.REPLACE_EXISTING);
            return "target/test-eventfilter.json";
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String url(String path) {
        return "http://localhost:" + APP.getLocalPort() + "/usageinfo" + path;
    }

    private static Response post(String path, String json) {
        return APP.client().target(url(path)).request().post(Entity.json(json));
    }

    @Test
    void configurationIsServed() {
        Map<?, ?> configuration = APP.client().target(url("/configuration")).request().get(Map.class);
        assertEquals("CelartemSample", configuration.get("productName"));
        // productId is served as a string, so its leading zeros survive.
        assertEquals("0000000006", configuration.get("productId"));
        // Comes back as the string false, showing that the transmission override is the
        // configuration served.
        assertEquals("false", configuration.get("callHomeTransmitEnable"));
    }

    @Test
    void configurationValidationRefusesBadSettings() {
        // The same instance is changed step by step, so each assertion depends on the settings
        // made before it.
        RTIJavaAppConfiguration configuration = RTIJavaAppConfiguration.getTestInstance(false);
        assertFalse(configuration.isValid(), "callHomeInterval and callHomeTime both set");
        configuration.setCallHomeTime("00:00");
        assertTrue(configuration.isValid());
        // Only the path changes here, so the refusal comes from it being absolute.
        configuration.setDataPath("/var/data");
        assertFalse(configuration.isValid(), "absolute dataPath");
    }

    @Test
    void eventFilterWrittenToTheFileIsReadBack() throws IOException {
        String blockSecret = "{\"eventType\":\"TrackEvent\",\"eventName\":\"secret\",\"eventCategory\":\"ANY\",\"frequency\":\"NEVER\"}";
        assertEquals(200, post("/filterlist/write", "{\"messageRules\":[" + blockSecret + "]}").getStatus());
        // After a write, the filter file holds just the JSON array of rules, without the
        // messageRules wrapper.
        assertEquals("[" + blockSecret + "]", Files.readString(Paths.get(FILTER_FILE)));

        // Replaces the active filter with one that lets every event through, so the read below
        // must bring back the file's rule.
        assertEquals(200, post("/filterlist/set", "{\"messageRules\":[{\"eventType\":\"ANY\",\"eventName\":\"ANY\","
                + "\"eventCategory\":\"ANY\",\"frequency\":\"ALWAYS\"}]}").getStatus());
        // Loads the filter from the file that write just filled.
        assertEquals(200, post("/filterlist/read", "{\"fileName\":\"" + FILTER_FILE + "\"}").getStatus());
        // The health check answers on the admin port, not the application port.
        String health = APP.client().target("http://localhost:" + APP.getAdminPort() + "/healthcheck").request().get().readEntity(String.class);
        // The health JSON escapes the quotes inside the message, hence the replace, and lists the
        // rules under eventRules.
        assertTrue(health.contains("Event filter is healthy: {\\\"eventRules\\\":[" + blockSecret.replace("\"", "\\\"") + "]}"), health);
    }

    @Test
    void clientErrorsAreAnsweredByTheRuntimeExceptionMapperWithTheirStatus() {
        Response response = APP.client().target(url("/nothing")).request().get();
        assertEquals(404, response.getStatus());
        // Dropwizard's own mapper would answer {"code":404,...}; RuntimeExceptionMapper answers without a body
        assertFalse(response.readEntity(String.class).contains("\"code\":404"));
        // 415 for a text/plain body posted to an endpoint that takes JSON.
        assertEquals(415, APP.client().target(url("/trackevent")).request().post(Entity.text("open")).getStatus());
    }
}
