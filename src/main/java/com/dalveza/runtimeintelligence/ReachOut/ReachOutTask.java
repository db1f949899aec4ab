/*
 * Runs a background poller that asks a ReachOutHandler for messages at the call-home interval and
 * writes each one to its own numbered file in the configured ReachOut directory. The constructors
 * decide where the handler and connection come from, start builds the index file and directory and
 * launches the polling thread, and stop clears a volatile flag that the thread checks once per
 * cycle. When the task is built from a CallHomeTask, each cycle first gives the handler that
 * task's current SDK.
 */
package com.dalveza.runtimeintelligence.ReachOut;

import com.dalveza.runtimeintelligence.CallHome.CallHomeConnection;
import com.dalveza.runtimeintelligence.CallHome.CallHomeTask;
import com.dalveza.runtimeintelligence.RTIJavaAppConfiguration;
import com.dalveza.runtimeintelligence.Utilities.FileUtilities;
import com.dalveza.runtimeintelligence.Utilities.IndexFile;
import com.mitera.rui.sdk.RUISDK;

import io.dropwizard.lifecycle.Managed;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReachOutTask implements Managed {

    private static final String FS = System.getProperty("file.separator");

    private static final String PREFIX = "rch";
    private static final String EXTENSION = "txt";
    private IndexFile indexFile;

    public String getReachoutIndexFileName() {
        return reachoutIndexFileName;
    }

    public void setReachoutIndexFileName(String reachoutIndexFileName) {
        this.reachoutIndexFileName = reachoutIndexFileName;
    }

    private String reachoutIndexFileName = "reachout.txt";

    private static final Logger logger = LoggerFactory.getLogger(ReachOutTask.class);
    /**
     * Volatile so the polling thread sees a stop() call made from another thread.
     */
    private volatile boolean continueLooping = false;

    private int timeDelayInMillis;
    private boolean enabled;

    public boolean isEnabled() {
        return reachOutHandler.isReachOutEnable();
    }

    private final RTIJavaAppConfiguration configuration;

    public RTIJavaAppConfiguration getConfiguration() {
        return configuration;
    }

    private final ReachOutHandler reachOutHandler;

    public ReachOutHandler getReachOutHandler() {
        return reachOutHandler;
    }

    private CallHomeConnection connection;

    public CallHomeConnection getConnection() {
        return connection;
    }

    void setConnection(CallHomeConnection connection) {
        this.connection = connection;
    }

    // the CallHomeTask whose current connection the poll uses: a reconnect replaces the connection and its SDK
    private CallHomeTask callHomeTask;

    public ReachOutTask(RTIJavaAppConfiguration configuration, CallHomeConnection connection, ReachOutHandler handler) {
        this.configuration = configuration;
        this.enabled = configuration.isReachout();
        // The interval is configured in minutes; for example "5" gives 5 * 1000 * 60 = 300000 ms.
        // A non-numeric value makes parseInt throw, so construction fails.
        this.timeDelayInMillis = Integer.parseInt(configuration.getCallHomeInterval()) * 1000 * 60;
        this.connection = (connection == null) ? new CallHomeConnection(configuration) : connection;
        // A default handler shares the connection's SDK, so it polls through the same session as
        // the connection.
        this.reachOutHandler = (handler == null) ? new ReachOutHandler(configuration, this.connection.getRuiSDK()) : handler;
    }

    public ReachOutTask(RTIJavaAppConfiguration configuration, CallHomeConnection connection) {
        this(configuration, connection, null);
    }

    public ReachOutTask(RTIJavaAppConfiguration configuration) {
        this(configuration, null, null);
    }

    public ReachOutTask(RTIJavaAppConfiguration configuration, CallHomeTask callHomeTask) {
        this(configuration, callHomeTask.getCallHomeConnection(), null);
        // Set after delegation because the delegated constructor only receives the connection,
        // which is the one current at construction time.
        this.callHomeTask = callHomeTask;
    }

    @Override
    public void start() {
        if (!enabled) {
            logger.info("*** ReachOut is disabled, task will not be started ***");
            return;
        } else {
            logger.info("*** Starting ReachOutTask ***");

            // indexFile is created only here, so saveMessage relies on start having run with
            // ReachOut enabled.
            indexFile = new IndexFile(reachoutIndexFileName);
            // create our message directory
            try {
                // If the directory cannot be created, start returns before launching the thread,
                // so no messages are polled.
                FileUtilities.createDataDirectory(configuration.getReachoutPath());
            } catch (Exception e) {
                logger.error("Can't create reachout directory; cannot receive messages from back-end server.");
                return;
            }

            // and create a thread that polls for messages and saves each one to a file.
            new Thread("ReachOutTask") {

                String fileName;

                @Override
                public void run() {
                    logger.info("Starting ReachOutTask loop; waiting for incoming messages.");
                    continueLooping = true;
                    while (continueLooping) {
                        if (callHomeTask != null) {
                            // Refreshed every cycle because the call-home task may replace its
                            // connection, and with it the SDK.
                            reachOutHandler.setRuiSDK(callHomeTask.getCallHomeConnection().getRuiSDK());
                        }
                        String[] messages = reachOutHandler.getMessages();
                        logger.debug("ROH returned {} messages", messages.length);
                        logger.debug("Getting messages in ReachOutTask");
                        for (String message : messages) {
                            logger.debug("ROT got message {}", message);
                            saveMessage(message);
                        }
                        try {
                            // Between polls there is no early exit, so after stop() the thread can
                            // take up to one full interval to leave the loop.
                            Thread.sleep(timeDelayInMillis);
                        } catch (InterruptedException ie) {
                            // An interrupt is logged and the loop continues; only continueLooping
                            // ends the thread.
                            logger.error("sleepus interruptus");
                        }
                    }
                }
            }.start();
        }
    }

    @Override
    public void stop() {
        logger.debug("ReachOut Stop");
        logger.info("Stopping ReachOut service");
        // Only ends the polling loop after its current sleep; it does not interrupt the thread.
        continueLooping = false;
        reachOutHandler.close();
    }

    public void saveMessage(String message) {
        String fileName = "<no name for file>";
        try {
            // The index advances before the write, so a failed write still uses up a number. Index
            // 7 gives "rch00007.txt".
            fileName = indexFile.nextNumberedFileName(PREFIX, EXTENSION);
            logger.info("Saving message {} which contains {}", fileName, message);

            StringBuilder qualifiedFileName = new StringBuilder(configuration.getReachoutPath());
            // This adds a separator only when one is missing. For example, "/data/reach" and
            // "/data/reach/" both lead to "/data/reach/rch00007.txt".
            if (!qualifiedFileName.toString().endsWith(FS)) {
                qualifiedFileName.append(FS);
            }
            qualifiedFileName.append(fileName);
            Path filePath = Paths.get(qualifiedFileName.toString());
            // Written with the platform default charset; an existing file of the same name is
            // overwritten.
            Files.write(filePath, message.getBytes());
        } catch (IOException e) {
            // A failed write is logged and the message is dropped, with no retry.
            logger.error("*** Failed to store ReachOut message in file " + fileName + " ***");
        }

    }

    public static ReachOutTask getTestInstance() {
        RTIJavaAppConfiguration configuration = RTIJavaAppConfiguration.getTestInstance(false);
        RUISDK sdk = CallHomeConnection.getTestSDK();
        CallHomeConnection connection = CallHomeConnection.getTestInstance(configuration, sdk);
        ReachOutHandler handler = new ReachOutHandler(configuration, sdk);
        // start is overridden to do nothing, so tests get a fully wired task without creating a
        // directory or a polling thread.
        return new ReachOutTask(configuration, connection, handler) {

            @Override
            public void start() {
            }
        };
    }
}
