package com.dalveza.runtimeintelligence.Utilities;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility functions for writing updated index numbers to an index file (which is also used to name the next file) and getting the next index number.
 */
public class IndexFile {

    private static final Logger logger = LoggerFactory.getLogger(IndexFile.class);
    private final String fileName;

    public IndexFile(String fileName){
        this.fileName = fileName;
    }

    /**
     * Returns the stored index and saves one more; a missing file counts as 0, so a file holding
     * "7" returns 7 and leaves "8".
     */
    public synchronized int nextIndex() throws IOException {
        String indexAsString;

        if (new File(fileName).exists()) {
            indexAsString = new String(Files.readAllBytes(Paths.get(fileName)));
        } else {
            indexAsString = "0";
        }
        // The whole file content must parse as an int; surrounding whitespace throws.
        int returnValue, indexAsInt = returnValue = Integer.parseInt(indexAsString);

        indexAsInt++;

        writeIndex(indexAsInt);

        return returnValue;
    }

    public String nextNumberedFileName(String prefix, String extension) throws IOException {
        return String.format("%s%05d.%s", prefix, nextIndex(), extension);
    }

    private void writeIndex(int index) throws IOException {
        // store the given index in the index file.
        try {
            Path filePath = Paths.get(fileName);
            Files.write(filePath, Integer.toString(index).getBytes());
        } catch (RuntimeException e) {
            logger.error("Illegal path {} in writeIndex", fileName);
            logger.error(e.getLocalizedMessage());
        }
    }
}
