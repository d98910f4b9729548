package org.apache.iceberg.rest.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileReadUtils {

    private FileReadUtils() {}

    /** Reads the whole file as UTF-8; a missing file throws NoSuchFileException. */
    public static String readFileUtf8(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
