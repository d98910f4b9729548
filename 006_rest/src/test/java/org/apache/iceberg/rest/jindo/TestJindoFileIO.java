package org.apache.iceberg.rest.jindo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.iceberg.CatalogUtil;
import org.apache.iceberg.exceptions.AlreadyExistsException;
import org.apache.iceberg.exceptions.NotFoundException;
import org.apache.iceberg.io.FileInfo;
import org.apache.iceberg.io.ImmutableStorageCredential;
import org.apache.iceberg.io.PositionOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TestJindoFileIO {
  @TempDir
  Path root;

  private JindoFileIO io(Map<String, String> props) {
    // Copied because Map.of maps are immutable and the local root must be added.
    Map<String, String> all = new java.util.HashMap<>(props);
    all.put("fs.jindo.local-root", root.toString());
    return (JindoFileIO) CatalogUtil.loadFileIO(JindoFileIO.class.getName(), all, new Configuration());
  }

  private static List<String> list(JindoFileIO io, String prefix) {
    // Sorting makes the comparison independent of listing order.
    return StreamSupport.stream(io.listPrefix(prefix).spliterator(), false)
        .map(FileInfo::location).sorted().collect(Collectors.toList());
  }

  @Test
  void writeReadListAndDeleteOnOssAndS3() throws Exception {
    JindoFileIO io = io(Map.of());
    for (String prefix : List.of("oss://bucket-a/warehouse/", "s3://bucket-b/warehouse/")) {
      // The nested "sub/c" file is expected in the prefix listing too, so listing must reach below
      // the first level.
      List<String> files = List.of(prefix + "a", prefix + "b", prefix + "sub/c");
      for (String file : files) {
        try (OutputStream out = io.newOutputFile(file).create()) {
          out.write(file.getBytes(StandardCharsets.UTF_8));
        }
      }
      try (InputStream in = io.newInputFile(files.get(2)).newStream()) {
        assertEquals(files.get(2), new String(in.readAllBytes(), StandardCharsets.UTF_8));
      }
      // The expected list is already in sorted order: a, b, sub/c.
      assertEquals(files, list(io, prefix));
      io.deleteFile(files.get(0));
      assertFalse(io.newInputFile(files.get(0)).exists());
      // Deletes the two files still listed in one batch call.
      io.deleteFiles(list(io, prefix));
      assertEquals(List.of(), list(io, prefix));
    }
  }

  @Test
  void userInfoIsLeftOutOfTheFileSystemLookup() {
    JindoFileIO io = io(Map.of());
    assertEquals("oss://bucket-a", io.getFileSystem(io.path("oss://ak@bucket-a/dir/x")).getUri().toString());
  }

  @Test
  void rawStreamsMapMissingAndExistingFiles() throws Exception {
    JindoFileIO io = io(Map.of());
    assertThrows(NotFoundException.class, () -> io.newInStream("oss://bucket/missing"));
    // With overwrite false, creating an existing path throws AlreadyExistsException, as the second
    // call below expects.
    try (PositionOutputStream out = io.newOutStream("oss://bucket/once", false)) {
      out.write(new byte[] {1, 2, 3});
      assertEquals(3, out.getPos());
    }
    assertThrows(AlreadyExistsException.class, () -> io.newOutStream("oss://bucket/once", false));
    assertEquals(3, io.newInStream("oss://bucket/once").readAllBytes().length);
  }

  @Test
  void storageCredentialsReachTheFileSystemWithSecretsMaskedInLogs() {
    PrintStream err = System.err;
    ByteArrayOutputStream logs = new ByteArrayOutputStream();
    // Standard error is captured to inspect logged configuration; the finally block restores it
    // even if setup throws.
    System.setErr(new PrintStream(logs, true));
    FileSystem fs;
    try {
      JindoFileIO io = new JindoFileIO();
      io.setConf(new Configuration());
      // Credentials are set before initialize, under a prefix that covers the path looked up
      // below.
      io.setCredentials(List.of(ImmutableStorageCredential.builder().prefix("oss://bucket")
          .config(Map.of("fs.oss.accesskeyid", "id-1", "fs.oss.accesskeysecret", "secret-1",
              "fs.oss.securitytoken", "token-1", "fs.oss.endpoint", "oss-cn-beijing.aliyuncs.com"))
          .build()));
      io.initialize(Map.of("fs.jindo.local-root", root.toString(), "dlf.oss-endpoint", "oss-cn-hangzhou.aliyuncs.com"));
      fs = io.getFileSystem(new org.apache.hadoop.fs.Path("oss://bucket/x"));
    } finally {
      System.setErr(err);
    }
    // Lower-case credential keys appear under camel-case names, and the endpoint from the
    // initialize properties wins over the one in the credential.
    assertEquals("secret-1", fs.getConf().get("fs.oss.accessKeySecret"));
    assertEquals("token-1", fs.getConf().get("fs.oss.securityToken"));
    assertEquals("oss-cn-hangzhou.aliyuncs.com", fs.getConf().get("fs.oss.endpoint"));
    String logged = logs.toString(StandardCharsets.UTF_8);
    // The key is logged with its value masked, and neither the secret nor the token appears
    // anywhere in the output.
    assertTrue(logged.contains("fs.oss.accessKeySecret as ******"), logged);
    assertFalse(logged.contains("secret-1") || logged.contains("token-1"), logged);
  }

  @Test
  void ossEndpointMustBeAnAliyunHost() {
    // A loopback http URL is refused, with the property name in the message.
    IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
        () -> io(Map.of("dlf.oss-endpoint", "http://127.0.0.1:9000")));
    assertTrue(e.getMessage().contains("dlf.oss-endpoint"));
  }
}
