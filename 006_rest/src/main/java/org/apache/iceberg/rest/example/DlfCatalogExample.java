/*
 * Walks through credential providers, both signers and file IO against local servers started
 * in-process. For each provider name, it fills a property map and calls run. run resolves
 * credentials twice, then opens one catalog per signer: openapi creates the namespace and table,
 * and default loads that table and drives fileIo. The servers list and the serverCalls supplier
 * are shared state: each provider case must set serverCalls before run prints it. The ECS, STS and
 * KMS servers are closed in the finally block, and the catalog server by try-with-resources.
 */
package org.apache.iceberg.rest.example;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.hadoop.conf.Configuration;
import org.apache.iceberg.Schema;
import org.apache.iceberg.Table;
import org.apache.iceberg.aws.AwsProperties;
import org.apache.iceberg.catalog.Namespace;
import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.io.FileIO;
import org.apache.iceberg.io.FileInfo;
import org.apache.iceberg.io.SupportsBulkOperations;
import org.apache.iceberg.io.SupportsPrefixOperations;
import org.apache.iceberg.rest.RESTCatalog;
import org.apache.iceberg.rest.auth.RESTDLFAuthManager;
import org.apache.iceberg.rest.credentials.AssumeRoleStsCredentialsProvider;
import org.apache.iceberg.rest.credentials.DlfEcsTokenCredentialsProvider;
import org.apache.iceberg.rest.credentials.DlfLocalFileCredentialsProvider;
import org.apache.iceberg.rest.jindo.JindoFileIO;
import org.apache.iceberg.rest.util.AESUtil;
import org.apache.iceberg.types.Types;

import software.amazon.awssdk.auth.credentials.AwsCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import stubs.catalog.LocalRestCatalog;
import stubs.dlf.EcsMetadataServer;
import stubs.dlf.KmsServer;
import stubs.dlf.StsServer;

/**
 * Does the host's part against loopback stand-ins: for each provider named on the command line
 * (local, ecs, sts) a RESTCatalog signs with RESTDLFAuthManager (openapi, then default), creates a
 * namespace and a table, and JindoFileIO writes, reads, lists and deletes oss:// and s3:// files.
 * The KMS AES key comes from the DLF_KMS_AES_KEY environment variable (or -Ddlf.kms-aes-key).
 */
public final class DlfCatalogExample {
  private static final String PROVIDER = "client.credentials-provider";
  /**
   * This static supplier is replaced by each provider case. Its text is computed only when run
   * prints, so the counters it reports include the two credential resolves just made.
   */
  private static Supplier<String> serverCalls = () -> "no server";

  private DlfCatalogExample() {}

  public static void main(String[] args) throws Exception {
    Path work = Files.createTempDirectory("dlf-example");
    // Set once for the whole process, so every provider shares the same buckets directory under
    // the temporary folder.
    System.setProperty("fs.jindo.local-root", work.resolve("buckets").toString());
    List<AutoCloseable> servers = new ArrayList<>();
    try (LocalRestCatalog catalogServer =
        LocalRestCatalog.start(0, Map.of("warehouse", work.resolve("warehouse").toString()))) {
      // With no arguments, local, ecs and sts run in that order. An unknown name throws only when
      // its turn comes, after earlier providers have already run.
      for (String provider : args.length == 0 ? new String[] {"local", "ecs", "sts"} : args) {
        Map<String, String> props = new HashMap<>();
        props.put("uri", catalogServer.uri());
        props.put("rest.auth.type", RESTDLFAuthManager.class.getName());
        props.put("rest.signing-region", "cn-hangzhou");
        props.put("rest.client.max-retries", "1");
        props.put("io-impl", JindoFileIO.class.getName());
        props.put("dlf.oss-endpoint", "oss-cn-hangzhou-internal.aliyuncs.com");
        switch (provider) {
          case "local":
            Path tokenFile = work.resolve("token.json");
            // The token's Expiration is six hours after now, written in Instant's ISO-8601 form.
            Files.writeString(tokenFile, "{\"AccessKeyId\":\"LocalAk\",\"AccessKeySecret\":\"LocalSk\","
                + "\"SecurityToken\":\"LocalToken\",\"Expiration\":\"" + Instant.now().plusSeconds(6 * 3600) + "\"}");
            props.put(PROVIDER, DlfLocalFileCredentialsProvider.class.getName());
            props.put(PROVIDER + ".dlf.token-path", tokenFile.toString());
            serverCalls = () -> "token file " + tokenFile.getFileName();
            break;
          case "ecs":
            EcsMetadataServer ecs = EcsMetadataServer.start("EcsRamRole");
            // The server is added to servers right after it starts, so the finally block closes it
            // even if a later step throws.
            servers.add(ecs);
            props.put(PROVIDER, DlfEcsTokenCredentialsProvider.class.getName());
            props.put(PROVIDER + ".dlf.token-ecs-metadata-url", ecs.url());
            serverCalls = () -> "metadata requests " + ecs.requests();
            break;
          case "sts":
            stsProperties(props, work, servers);
            break;
          default:
            // Throwing here skips run for this provider and every later one, but the finally block
            // still closes the servers started so far.
            throw new IllegalArgumentException("Unknown provider " + provider + ": use local, ecs or sts");
        }
        run(catalogServer, provider, props);
      }
      // The missing-token-file check runs when local was named on the command line or when no
      // arguments were given.
      if (List.of(args).contains("local") || args.length == 0) {
        missingTokenFile(work);
      }
    } finally {
      for (AutoCloseable server : servers) {
        server.close();
      }
    }
  }

  /** Service and OSS secrets KMS-encrypted, the KMS secret AES-encrypted, the token cache on file:. */
  private static void stsProperties(Map<String, String> props, Path work, List<AutoCloseable> servers) {
    // The same two key pairs are handed to both the STS server and the KMS server.
    Map<String, String> keys = Map.of("ServiceAk", "ServiceSk", "KmsAk", "KmsSk");
    StsServer sts = StsServer.start(keys);
    KmsServer kms = KmsServer.start(keys);
    servers.add(sts);
    servers.add(kms);
    String p = PROVIDER + ".";
    props.put(PROVIDER, AssumeRoleStsCredentialsProvider.class.getName());
    props.put(p + "dlf.sts-endpoint", sts.endpoint());
    props.put(p + "dlf.kms-endpoint", kms.endpoint());
    props.put(p + "dlf.uid", "1234567890");
    props.put(p + "dlf.service-access-key-id", "ServiceAk");
    // The service secret is Base64-encoded before KMS encryption. The OSS secret below goes
    // through the same steps.
    props.put(p + "dlf.service-access-key-secret-encrypted", kms.encrypt(base64("ServiceSk")));
    props.put(p + "dlf.kms-access-key-id", "KmsAk");
    // AESUtil.getKmsAesKey throws IllegalStateException when neither the system property nor the
    // environment variable is set. The sts case then fails here, after both servers were already
    // added to servers.
    props.put(p + "dlf.kms-access-key-secret-encrypted", AESUtil.encrypt("KmsSk", AESUtil.getKmsAesKey()));
    props.put(p + "dlf.token-fs-cache-path", work.resolve("token-cache").toUri().toString());
    props.put(p + "dlf.oss-endpoint", "oss-cn-hangzhou-internal.aliyuncs.com");
    props.put(p + "dlf.oss-access-key-id", "ServiceAk");
    props.put(p + "dlf.oss-access-key-secret-encrypted", kms.encrypt(base64("ServiceSk")));
    // The supplier only checks whether this file exists when it prints. The name it looks for is
    // the uid followed by "-iceberg.json".
    Path cacheFile = work.resolve("token-cache").resolve("1234567890-iceberg.json");
    serverCalls = () -> "STS calls " + sts.requests() + ", KMS calls " + kms.requests() + ", encrypted cache file "
        + (Files.exists(cacheFile) ? cacheFile.getFileName() : "missing");
  }

  private static void run(LocalRestCatalog server, String provider, Map<String, String> props) throws Exception {
    // This provider is built from the same map the catalog will get, but separately from it, so
    // these two resolves are extra calls on their own.
    AwsCredentialsProvider credentials = new AwsProperties(props).restCredentialsProvider();
    AwsCredentials first = credentials.resolveCredentials();
    AwsCredentials second = credentials.resolveCredentials();
    System.out.printf("[%s] credentials %s, again %s (%s; %s)%n", provider, first.accessKeyId(),
        second.accessKeyId(), first == second ? "same cached object" : "read back from the cache file",
        serverCalls.get());
    if (credentials instanceof AutoCloseable) {
      ((AutoCloseable) credentials).close();
    }

    Namespace namespace = Namespace.of("ns_" + provider);
    TableIdentifier id = TableIdentifier.of(namespace, "events");
    // Order matters here. openapi runs first and creates the namespace and table, and default then
    // only loads that table.
    for (String signer : List.of("openapi", "default")) {
      Map<String, String> catalogProps = new HashMap<>(props);
      // Each signer gets its own copy, so the signer setting does not leak into props.
      catalogProps.put("rest.auth.dlf.signer", signer);
      try (RESTCatalog catalog = new RESTCatalog()) {
        catalog.setConf(new Configuration());
        catalog.initialize("dlf", catalogProps);
        Table table;
        if ("openapi".equals(signer)) {
          catalog.createNamespace(namespace);
          table = catalog.createTable(id, new Schema(Types.NestedField.required(1, "id", Types.LongType.get())));
        } else {
          table = catalog.loadTable(id);
        }
        // The header is read from the last request the server received, and at most 60 characters
        // of it are printed.
        String auth = server.lastHeaders().get("authorization");
        System.out.printf("[%s] %s signer: %s %s -> Authorization: %s...%n", provider, signer,
            server.requests().get(server.requests().size() - 1).method(), table.name(),
            auth.substring(0, Math.min(60, auth.length())));
        // File IO is exercised once per provider, using the catalog signed by the default signer.
        if ("default".equals(signer)) {
          fileIo(table.io(), provider);
        }
      }
    }
  }

  private static void fileIo(FileIO io, String provider) throws Exception {
    for (String scheme : List.of("oss", "s3")) {
      String prefix = scheme + "://example-bucket/" + provider + "/data/";
      List<String> files = List.of(prefix + "a.txt", prefix + "b.txt", prefix + "c.txt");
      for (String file : files) {
        try (OutputStream out = io.newOutputFile(file).create()) {
          out.write(("hello from " + file).getBytes(StandardCharsets.UTF_8));
        }
      }
      String read;
      try (InputStream in = io.newInputFile(files.get(0)).newStream()) {
        read = new String(in.readAllBytes(), StandardCharsets.UTF_8);
      }
      List<String> listed = new ArrayList<>();
      for (FileInfo info : ((SupportsPrefixOperations) io).listPrefix(prefix)) {
        // The prefix is stripped so only name and size show. For local over oss, a.txt holds
        // "hello from " plus its 37-character location, which is 48 bytes.
        listed.add(info.location().substring(prefix.length()) + "(" + info.size() + "B)");
      }
      // One file goes through deleteFile and the other two through the bulk call. The final
      // listing counts what both paths left, which is 0 if both removed everything.
      io.deleteFile(files.get(0));
      ((SupportsBulkOperations) io).deleteFiles(files.subList(1, 3));
      int left = 0;
      for (FileInfo ignored : ((SupportsPrefixOperations) io).listPrefix(prefix)) {
        left++;
      }
      System.out.printf("[%s] %s: read \"%s\", listed %s, deleted 1 + bulk 2, %d left%n",
          provider, io.getClass().getSimpleName(), read, listed, left);
    }
  }

  private static void missingTokenFile(Path work) {
    Map<String, String> props = Map.of(PROVIDER, DlfLocalFileCredentialsProvider.class.getName(),
        PROVIDER + ".dlf.token-path", work.resolve("missing-token.json").toString());
    try {
      // The token file was never written. Only a RuntimeException is caught and printed; any other
      // throwable propagates out of main.
      new AwsProperties(props).restCredentialsProvider().resolveCredentials();
    } catch (RuntimeException e) {
      System.out.println("[local] missing token file, after 5 tries: " + e);
    }
  }

  private static String base64(String text) {
    // Standard Base64 of the UTF-8 bytes, the form expected before KMS encryption.
    return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
  }
}
