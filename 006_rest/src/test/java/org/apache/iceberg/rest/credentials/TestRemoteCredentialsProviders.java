/*
 * Tests the ECS-metadata and STS credentials providers, each built through AwsProperties and
 * pointed at local servers that count the requests they receive. The counts show when a token
 * comes from a cache instead of the server: per URL for the ECS provider, and for the STS provider
 * from the TokenCacheManager singleton or an encrypted file under the temporary directory. The KMS
 * AES key is a system property set once before all tests, and the in-memory cache is shared across
 * tests, so tests clear it where they need a real STS call.
 */
package org.apache.iceberg.rest.credentials;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import org.apache.iceberg.aws.AwsProperties;
import org.apache.iceberg.rest.util.AESUtil;
import org.apache.iceberg.rest.util.TokenCacheManager;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.AwsSessionCredentials;
import stubs.dlf.EcsMetadataServer;
import stubs.dlf.KmsServer;
import stubs.dlf.StsServer;

/** The ECS metadata and STS providers against their loopback stand-ins. */
class TestRemoteCredentialsProviders {
  /**
   * Access key ids mapped to secrets; both servers start with them, and the ids match those given
   * in stsOptions.
   */
  private static final Map<String, String> KEYS = Map.of("ServiceAk", "ServiceSk", "KmsAk", "KmsSk");
  @TempDir
  Path dir;

  /**
   * A random key per run; the KMS secret placed in the options must be encrypted with it, or the
   * provider refuses it.
   */
  @BeforeAll
  static void kmsAesKey() {
    System.setProperty(AESUtil.KMS_AES_KEY_PROPERTY, UUID.randomUUID().toString());
  }

  /**
   * Each option gets the provider prefix, so "dlf.uid" becomes
   * "client.credentials-provider.dlf.uid".
   */
  private static AwsCredentialsProvider provider(Class<?> type, Map<String, String> options) {
    Map<String, String> props = new HashMap<>();
    props.put("client.credentials-provider", type.getName());
    options.forEach((k, v) -> props.put("client.credentials-provider." + k, v));
    return new AwsProperties(props).restCredentialsProvider();
  }

  private static void assertUsable(AwsSessionCredentials credentials) {
    assertFalse(credentials.accessKeyId().isEmpty());
    assertFalse(credentials.secretAccessKey().isEmpty());
    assertFalse(credentials.sessionToken().isEmpty());
    // Usable means non-empty parts and an expiry more than an hour ahead.
    assertTrue(credentials.expirationTime().orElseThrow().isAfter(Instant.now().plusSeconds(3600)));
  }

  @Test
  void ecsRoleIsLookedUpThenTokenSharedByUrl() {
    try (EcsMetadataServer ecs = EcsMetadataServer.start("EcsRole")) {
      AwsSessionCredentials first = (AwsSessionCredentials)
          provider(DlfEcsTokenCredentialsProvider.class, Map.of("dlf.token-ecs-metadata-url", ecs.url()))
              .resolveCredentials();
      assertUsable(first);
      // Two requests: one to look up the role, one for its token.
      assertEquals(2, ecs.requests());
      AwsCredentialsProvider other =
          provider(DlfEcsTokenCredentialsProvider.class, Map.of("dlf.token-ecs-metadata-url", ecs.url()));
      assertEquals(first.accessKeyId(), other.resolveCredentials().accessKeyId());
      // A second provider with the same URL gets the same key with no new request.
      assertEquals(2, ecs.requests());
    }
  }

  @Test
  void ecsConfiguredRoleSkipsTheLookupAndFailuresSurface() {
    try (EcsMetadataServer ecs = EcsMetadataServer.start("EcsRole");
        EcsMetadataServer other = EcsMetadataServer.start("EcsRole")) {
      String base = ecs.url().substring(0, ecs.url().length() - 1);
      provider(DlfEcsTokenCredentialsProvider.class,
          Map.of("dlf.token-ecs-metadata-url", base, "dlf.token-ecs-role-name", "EcsRole")).resolveCredentials();
      // With the role name given, the single request fetches the token directly.
      assertEquals(1, ecs.requests());
      // The second server gives a URL with no token resolved for it yet, so the unknown role
      // reaches that server and its error comes back as an exception.
      AwsCredentialsProvider wrongRole = provider(DlfEcsTokenCredentialsProvider.class,
          Map.of("dlf.token-ecs-metadata-url", other.url(), "dlf.token-ecs-role-name", "NoSuchRole"));
      assertThrows(RuntimeException.class, wrongRole::resolveCredentials);
    }
  }

  /**
   * The service secret is Base64-encoded and then encrypted by the KMS server, while the KMS
   * secret arrives already encrypted by the caller; the OSS settings reuse the service key.
   */
  private Map<String, String> stsOptions(StsServer sts, KmsServer kms, String kmsSecretEncrypted) {
    String serviceSecret = kms.encrypt(Base64.getEncoder().encodeToString("ServiceSk".getBytes(StandardCharsets.UTF_8)));
    Map<String, String> options = new HashMap<>();
    options.put("dlf.sts-endpoint", sts.endpoint());
    options.put("dlf.kms-endpoint", kms.endpoint());
    options.put("dlf.uid", "1234567890");
    options.put("dlf.service-access-key-id", "ServiceAk");
    options.put("dlf.service-access-key-secret-encrypted", serviceSecret);
    options.put("dlf.kms-access-key-id", "KmsAk");
    options.put("dlf.kms-access-key-secret-encrypted", kmsSecretEncrypted);
    options.put("dlf.token-fs-cache-path", dir.toUri().toString());
    options.put("dlf.oss-endpoint", "oss-cn-hangzhou-internal.aliyuncs.com");
    options.put("dlf.oss-access-key-id", "ServiceAk");
    options.put("dlf.oss-access-key-secret-encrypted", serviceSecret);
    return options;
  }

  @Test
  void stsCredentialsAreCachedInMemoryAndInAnEncryptedFile() throws Exception {
    try (StsServer sts = StsServer.start(KEYS); KmsServer kms = KmsServer.start(KEYS)) {
      Map<String, String> options = stsOptions(sts, kms, AESUtil.encrypt("KmsSk", AESUtil.getKmsAesKey()));
      AwsCredentialsProvider provider = provider(AssumeRoleStsCredentialsProvider.class, options);
      AwsSessionCredentials first = (AwsSessionCredentials) provider.resolveCredentials();
      assertUsable(first);
      assertEquals(first.accessKeyId(), provider.resolveCredentials().accessKeyId());
      // Two resolves but one STS call: the second is served from memory.
      assertEquals(1, sts.requests());

      // The cache file name is the uid plus "-iceberg.json".
      String cached = Files.readString(dir.resolve("1234567890-iceberg.json"));
      assertFalse(cached.contains(first.secretAccessKey()));
      // The file decrypts under a key hashed from the cache-path option and holds the session
      // token, while its encrypted text does not contain the secret.
      String plain = AESUtil.decrypt(cached, AESUtil.generateHash(options.get("dlf.token-fs-cache-path")));
      assertTrue(plain.contains(first.sessionToken()));

      // another process shares the file: an empty in-memory cache still makes no STS call
      TokenCacheManager.getInstance().getCache().invalidateAll();
      assertEquals(first.accessKeyId(),
          provider(AssumeRoleStsCredentialsProvider.class, options).resolveCredentials().accessKeyId());
      // Still one STS call: the new provider found the token in the file.
      assertEquals(1, sts.requests());
      ((AutoCloseable) provider).close();
    }
  }

  @Test
  void stsOneHourTokensAreServedFromTheCache() {
    try (StsServer sts = StsServer.start(KEYS); KmsServer kms = KmsServer.start(KEYS)) {
      Map<String, String> options = stsOptions(sts, kms, AESUtil.encrypt("KmsSk", AESUtil.getKmsAesKey()));
      options.put("dlf.token-duration-hours", "1");
      // Clears tokens left by earlier tests so the first resolve here must reach STS.
      TokenCacheManager.getInstance().getCache().invalidateAll();
      AwsCredentialsProvider provider = provider(AssumeRoleStsCredentialsProvider.class, options);
      assertEquals(provider.resolveCredentials().accessKeyId(), provider.resolveCredentials().accessKeyId());
      // A one-hour token is served from the cache on the second call rather than fetched again.
      assertEquals(1, sts.requests());
    }
  }

  @Test
  void stsKmsSecretUnderAnotherAesKeyIsRefused() {
    try (StsServer sts = StsServer.start(KEYS); KmsServer kms = KmsServer.start(KEYS)) {
      Map<String, String> options = stsOptions(sts, kms, AESUtil.encrypt("KmsSk", "another key"));
      // Encrypting the KMS secret under a different AES key makes construction fail before any KMS
      // request is sent.
      assertThrows(IllegalStateException.class, () -> provider(AssumeRoleStsCredentialsProvider.class, options));
      assertEquals(0, kms.requests());
    }
  }
}
