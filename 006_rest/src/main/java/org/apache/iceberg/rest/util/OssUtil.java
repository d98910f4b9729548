package org.apache.iceberg.rest.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * Utility class for OSS (Object Storage Service) operations using Hadoop FileSystem.
 */
public class OssUtil {

    /**
     * Read object content from OSS as string.
     *
     * @param fs Hadoop FileSystem (should be OSS FileSystem)
     * @param filePath OSS file path (oss://bucket/path or /path)
     * @return file content as string
     * @throws IOException if read fails
     */
    public static String readObjectString(FileSystem fs, String filePath) throws IOException {
        Path path = new Path(filePath);
        try (FSDataInputStream in = fs.open(path)) {
            // Reads the whole object into memory and decodes it as UTF-8, so this suits only small
            // files. A missing object surfaces as FileNotFoundException, which callers catch
            // separately.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Write string content to OSS.
     *
     * @param fs Hadoop FileSystem (should be OSS FileSystem)
     * @param filePath OSS file path (oss://bucket/path or /path)
     * @param content content to write
     * @throws IOException if write fails
     */
    public static void putObjectString(FileSystem fs, String filePath, String content) throws IOException {
        Path path = new Path(filePath);
        // overwrite=true replaces any existing object. Closing the stream completes the write, so
        // a failure on close is thrown as IOException.
        try (FSDataOutputStream out = fs.create(path, true)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }
}
