/*
 * Sends JSON strings by HTTP POST to a REST service whose base address is built once from a host,
 * port and root path. sendJSONREST returns the HTTP status on a completed exchange. It returns -1
 * when no URL can be built or when writing or reading the response fails after the connection
 * opens. It returns -2 for a MalformedURLException and -3 for other I/O errors while connecting.
 */
package com.dalveza.runtimeintelligence.client;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RESTClient  {

    private static final Logger logger = LoggerFactory.getLogger(RESTClient.class);

    private static String defaultHost = "http://127.0.0.1";
    private static String defaultPort = "19090";
    private static String defaultRootPath = "/usageinfo";

    private String host;
    private String rootPath;
    private String port;
    private String restRoot;

    protected RESTClient(String host, String port, String rootPath) {
        this.host = host;
        this.port = port;
        this.rootPath = rootPath;
        restRoot =  host + ":" + port + rootPath;
    }

    public RESTClient() {
        this(defaultHost, defaultPort, defaultRootPath);
    }


    private String getURI(String endPoint) {
        return restRoot + endPoint;
    }

    private URL getURL(String endPoint) {
        try {
            return new URL(getURI(endPoint));
        } catch (MalformedURLException e) {
            logger.error("Invalid URI endpoint " + endPoint + " caused MalformedURLException.");
            // Returns null instead of throwing, so sendJSONREST can report this case as -1.
            return null;
        }
    }

    public int sendJSONREST(String path, String json) {
        try {
            URL url = getURL(path);
            if (url == null) {
                logger.error("Invalid URL for REST path: " + getURI(path));
                return -1;
            }
            logger.error("Sending to path " + path + " JSON msg " + json);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // streaming length must match the encoded byte count, not the character count
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            conn.setFixedLengthStreamingMode(body.length);
            conn.connect();
            // Stays -1 if the write or getResponseCode throws, because the inner catch only logs.
            // A write failure therefore looks the same to callers as an invalid URL.
            int responseCode = -1;
            try {
                OutputStream os = conn.getOutputStream();
                // An empty string writes no bytes, which matches the fixed length of 0 declared
                // above.
                if (!("".equals(json))) {
                    os.write(body);
                }
                os.flush();
                responseCode = conn.getResponseCode();
                // Only 200 is labelled a success in the log, so other 2xx codes are logged as
                // "Failed" but are still returned unchanged.
                String status = (responseCode == 200)?"Succeeded: ":"Failed: ";
                logger.error(status + "HTTP error code : " + responseCode);
            } catch (Exception e) {
                logger.error("JSON output to connection stream failed with e = " + e.getMessage());
            } finally {
                conn.disconnect();
            }
            return responseCode;
        } catch (MalformedURLException e) {
            logger.error("MalformedURLException for URI " + getURI(path));
            return -2;
        } catch (IOException e) {
            logger.error("IOException sending REST message to RTI: " + e.toString());
            return -3;
        }
    }

}
