/*
 * Offers static helpers that check for and create a data directory, plus an instance method that
 * rewrites a UTF-8 file with text replaced. Each logs failures through SLF4J before rethrowing.
 */
package com.dalveza.runtimeintelligence.Utilities;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUtilities {

    private static final Logger logger = LoggerFactory.getLogger(FileUtilities.class);

    public static boolean doesDataDirectoryExist(String directoryName) {
        File datadir = new File(directoryName);
        // exists() is also true for regular files, so a file at that path makes
        // createDataDirectory return without creating anything.
        return datadir.exists();
    }

    public static void createDataDirectory(String directoryName)
        throws Exception {
        if (doesDataDirectoryExist(directoryName)) {
            return;
        } else {
            try {
                File datadir = new File(directoryName);
                // mkdirs also creates any missing parent directories, and returns false when the
                // directory could not be made.
                boolean result = datadir.mkdirs();
                if (!result) {
                    logger.error("Directory {} was not created successfully.", directoryName);
                    throw new IOException("Directory " + directoryName + " was not created");
                } else {
                    logger.info("Directory {} was created.", directoryName);
                }
            } catch (Exception e) {
                String message = "Can't create directory " + directoryName + ", aborting.";
                logger.error(message);
                // Rethrows the same exception, so the IOException thrown above is logged twice
                // before it reaches the caller.
                throw e;
            }
        }
    }

    public void replaceInFile(String fileName, String oldstring, String newstring)
        throws IOException {
        try {
            Path path = Paths.get(fileName);
            Charset charset = StandardCharsets.UTF_8;

            // Loads the whole file into memory; String.replace swaps every literal occurrence
            // rather than matching a regex, and Files.write then overwrites the file.
            String content = new String(Files.readAllBytes(path), charset);
            content = content.replace(oldstring, newstring);
            Files.write(path, content.getBytes(charset));
        } catch (IOException e) {
            logger.error("I/O Exception replacing string in UsageInfo cfg file: " + e.toString());
            logger.error("Message: " + e.getMessage());
            // The new IOException carries only the message text, not the original exception as its
            // cause.
            throw new IOException(e.getMessage());
        }
    }
}
