/*
 * Obtains temporary credentials by assuming a fixed role in the account named by dlf.uid, through
 * an STS AssumeRoleWithServiceIdentity call. The credentials are kept in two tiers: an optional
 * file cache reached through a lazily built OSS FileSystem, and the process-wide in-memory cache.
 * The constructor validates the properties, decrypts the service secret through KMS when it is
 * given in encrypted form, and builds the STS client. resolveCredentials reads the file tier, then
 * memory, and calls STS and writes both tiers only on a miss or a token near expiry. close
 * releases the file system and the STS client.
 */
package org.apache.iceberg.rest.credentials;

import com.aliyuncs.DefaultAcsClient;
import com.aliyuncs.exceptions.ClientException;
import com.aliyuncs.http.FormatType;
import com.aliyuncs.http.MethodType;
import com.aliyuncs.http.ProtocolType;
import com.aliyuncs.kms.model.v20160120.DecryptRequest;
import com.aliyuncs.kms.model.v20160120.DecryptResponse;
import com.aliyuncs.profile.DefaultProfile;
import com.aliyuncs.profile.IClientProfile;
import com.aliyuncs.sts.model.v20150401.AssumeRoleWithServiceIdentityRequest;
import com.aliyuncs.sts.model.v20150401.AssumeRoleWithServiceIdentityResponse;

import java.io.Closeable;
import java.io.IOException;
import java.time.Instant;
import java.util.Base64;
import java.util.Map;
import java.util.Optional;

import org.apache.hadoop.fs.FileSystem;
import org.apache.iceberg.relocated.com.google.common.base.Preconditions;
import org.apache.iceberg.rest.util.AESUtil;
import org.apache.iceberg.rest.util.Base64Util;
import org.apache.iceberg.rest.util.DlfConstant;
import org.apache.iceberg.rest.util.TokenCacheManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.auth.credentials.AwsCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.AwsSessionCredentials;

/**
 * Assume role sts credentials provider.
 */
@SuppressWarnings("deprecation")
public class AssumeRoleStsCredentialsProvider
    implements AwsCredentialsProvider, Closeable {

  private static final Logger LOG = LoggerFactory.getLogger(AssumeRoleStsCredentialsProvider.class);
  public static final String DLF_NEXT_DEFAULT_ROLE = "AliyunDLFNextWorkFlowDefaultRole";

  /**
   * Built once in the constructor from the service key and decrypted secret, and shut down by
   * close.
   */
  private final DefaultAcsClient stsClient;
  private final String roleArn;
  private final String roleSessionName;
  /**
   * The token lifetime requested from STS. shouldRefresh also uses it, where durationSeconds * 500
   * gives half the lifetime in milliseconds.
   */
  private final Long durationSeconds;
  private final String uid;
  private final String regionId;

  // KMS configuration for decrypting encrypted secrets
  private final String kmsEndpoint;
  private final String kmsAccessKeyId;
  /**
   * The KMS settings are kept because getOssFileSystem uses them later to decrypt the OSS secret,
   * not only during construction.
   */
  private final String kmsAccessKeySecretEncrypted;

  // Cache related fields
  private final String tokenFsCachePath;
  /**
   * A hash of the cache path, or an empty string when the file cache is off; it is passed with
   * every OSS read and write.
   */
  private final String tokenFsCachePathHash;

  // OSS related fields for cache storage
  private final String ossEndpoint;
  private final String ossAccessKeyId;
  private final String ossAccessKeySecretEncrypted;

  // OSS FileSystem instance (lazy initialized and reused)
  private volatile FileSystem ossFileSystem;

  AssumeRoleStsCredentialsProvider(Map<String, String> properties) {
    Preconditions.checkNotNull(properties, "properties cannot be null");
    // Read properties from the map
    this.regionId = properties.getOrDefault("dlf.region", "cn-hangzhou");
    String endpoint = properties.getOrDefault("dlf.sts-endpoint", "sts.cn-hangzhou.aliyuncs.com");

    // Get credentials (auto-detect encryption based on parameter pairs)
    String accessKeyId = properties.get("dlf.service-access-key-id");
    String accessKeySecret = properties.get("dlf.service-access-key-secret");
    // When this is non-empty it takes precedence over the plain secret above, which is then
    // ignored, and all three KMS settings become required.
    String accessKeySecretEncrypted = properties.get("dlf.service-access-key-secret-encrypted");
    this.uid = properties.get("dlf.uid");
    // Validate accessKeyId first (no decryption needed)
    Preconditions.checkArgument(accessKeyId != null && !accessKeyId.isEmpty(),
        "assume role accessKeyId cannot be null or empty");

    this.kmsEndpoint = properties.get("dlf.kms-endpoint");
    this.kmsAccessKeyId = properties.get("dlf.kms-access-key-id");
    this.kmsAccessKeySecretEncrypted = properties.get("dlf.kms-access-key-secret-encrypted");

    // Decrypt access key secret for STS client (needed to create stsClient)
    if (accessKeySecretEncrypted != null && !accessKeySecretEncrypted.isEmpty()) {
      // Validate KMS parameters when using encrypted accessKeySecret
      Preconditions.checkArgument(kmsEndpoint != null && !kmsEndpoint.isEmpty(),
          "kms endpoint cannot be null or empty when using encrypted access key secret");
      Preconditions.checkArgument(kmsAccessKeyId != null && !kmsAccessKeyId.isEmpty(),
          "kms accessKeyId cannot be null or empty when using encrypted access key secret");
      Preconditions.checkArgument(
          kmsAccessKeySecretEncrypted != null && !kmsAccessKeySecretEncrypted.isEmpty(),
          "kms accessKeySecret encrypted cannot be null or empty when using encrypted access key secret");
      // The decrypted secret stays in this local variable and the STS profile built from it; no
      // field stores it.
      accessKeySecret = decryptWithKms(regionId, kmsEndpoint, kmsAccessKeyId, kmsAccessKeySecretEncrypted,
          accessKeySecretEncrypted);
      LOG.info("Successfully decrypted access key secret using KMS");
    } else {
      // Validate accessKeySecret when not using encrypted
      Preconditions.checkArgument(accessKeySecret != null && !accessKeySecret.isEmpty(),
          "assume role accessKeySecret cannot be null or empty");
    }
    // Checked after decryption, just before uid is placed into the role ARN. For uid 123 the ARN
    // is acs:ram::123:role/AliyunDLFNextWorkFlowDefaultRole.
    Preconditions.checkArgument(uid != null && !uid.isEmpty(), "uid cannot be null or empty");

    // Build role ARN
    this.roleArn = "acs:ram::" + uid + ":role/" + DLF_NEXT_DEFAULT_ROLE;
    // Build role session name
    String userPrincipalArn = regionId + "@RC@" + uid;
    // Example: region cn-hangzhou and uid 123 give the principal cn-hangzhou@RC@123, which is
    // URL-safe Base64 encoded without padding to form the session name.
    this.roleSessionName = encodeBase64WithoutPadding(userPrincipalArn);

    // Get duration and cache configuration
    long durationHours = Long.parseLong(
        properties.getOrDefault("dlf.token-duration-hours", DlfConstant.ASSUME_ROLE_DURATION_HOURS_DEFAULT));
    // Example: dlf.token-duration-hours = 2 gives 7200 seconds. A non-numeric value makes
    // Long.parseLong throw NumberFormatException out of the constructor.
    this.durationSeconds = durationHours * 3600L;

    this.tokenFsCachePath = properties.get("dlf.token-fs-cache-path");
    this.ossEndpoint = properties.get("dlf.oss-endpoint");
    this.ossAccessKeyId = properties.get("dlf.oss-access-key-id");
    this.ossAccessKeySecretEncrypted = properties.get("dlf.oss-access-key-secret-encrypted");

    // An empty path counts as unset. The hash is then empty, and the OSS read and write branches
    // below are skipped.
    if (tokenFsCachePath != null && !tokenFsCachePath.isEmpty()) {
      this.tokenFsCachePathHash = AESUtil.generateHash(tokenFsCachePath);
      LOG.info("OSS cache enabled for token storage at path: {}", tokenFsCachePath);
    } else {
      this.tokenFsCachePathHash = "";
      LOG.info("OSS cache disabled, will use in-memory cache only");
    }

    // Initialize STS client with decrypted credentials
    DefaultProfile.addEndpoint(regionId, "Sts", endpoint);
    // The STS endpoint was registered just above through a static call on DefaultProfile, which is
    // shared by the process. The client built from this profile sends STS requests there.
    IClientProfile profile = DefaultProfile.getProfile(regionId, accessKeyId, accessKeySecret);
    this.stsClient = new DefaultAcsClient(profile);

    LOG.info("AssumeRoleStsCredentialsProvider initialized with roleArn: {}", roleArn);
  }

  /**
   * Public factory; the constructor itself is package-private.
   */
  public static AssumeRoleStsCredentialsProvider create(Map<String, String> properties) {
    return new AssumeRoleStsCredentialsProvider(properties);
  }

  /**
   * No lock is taken here, and only the cache write in updateMetaToken is synchronized, so callers
   * that miss at the same moment each make their own STS call.
   */
  @Override
  public AwsCredentials resolveCredentials() {
    AwsSessionCredentials cachedCredentials = getCredentialsFromCache();
    if (cachedCredentials != null) {
      LOG.debug("Returning cached credentials for roleArn: {}", roleArn);
      return cachedCredentials;
    }

    LOG.info("Cache miss or expired, fetching new credentials for roleArn: {}", roleArn);
    // A failure here reaches the caller as the RuntimeException thrown by
    // updateSessionCredentials, never as a null result.
    AwsSessionCredentials newCredentials = updateSessionCredentials();
    LOG.info("Successfully cached new credentials for roleArn: {}", roleArn);
    return newCredentials;
  }

  private AwsSessionCredentials getCredentialsFromCache() {
    // First try to read from OSS cache if configured
    if (tokenFsCachePath != null && !tokenFsCachePath.isEmpty()) {
      // Exceptions while reading the file tier are logged and fall through to the in-memory tier.
      // A FileSystem that could not be built yields null and also falls through.
      try {
        AwsSessionCredentials ossCredentials = getMetaTokenFromOss();
        if (ossCredentials != null && !shouldRefresh(ossCredentials)) {
          LOG.debug("Found valid credentials in OSS cache for roleArn: {}", roleArn);
          // Also update the in-memory cache
          String cacheKey = TokenCacheManager.buildAssumeRoleTokenCacheKey(roleArn, roleSessionName);
          TokenCacheManager.getInstance().getCache().put(cacheKey, ossCredentials);
          return ossCredentials;
        }
      } catch (Exception e) {
        LOG.warn("Failed to read credentials from OSS cache, will try in-memory cache", e);
      }
    }

    // Fall back to in-memory cache
    Optional<AwsSessionCredentials> credentialsOpt = getMetaToken(roleArn, roleSessionName);
    if (credentialsOpt.isEmpty()) {
      LOG.debug("No cached credentials found for roleArn: {}", roleArn);
      return null;
    }

    AwsSessionCredentials credentials = credentialsOpt.get();
    // The same threshold applies to both tiers, so a token that is stale in one is also rejected
    // in the other.
    if (shouldRefresh(credentials)) {
      LOG.debug("Cached credentials expired or will expire soon for roleArn: {}", roleArn);
      return null;
    }

    // Log expiration time for debugging
    credentials.expirationTime().ifPresent(t -> LOG.debug("Using cached credentials with expiration time: {}", t));

    return credentials;
  }

  /**
   * Returns true when credentials are null, have no expiration, or expire within one hour, or within
   * half the token duration when that is shorter. For example, with the default two hours, 50
   * minutes left is 3,000,000 ms, which is below 3,600,000, so a refresh is due.
   */
  private boolean shouldRefresh(AwsSessionCredentials credentials) {
    if (credentials == null) {
      return true;
    }

    Optional<Instant> expirationOpt = credentials.expirationTime();
    if (expirationOpt.isEmpty()) {
      LOG.warn("Credentials have no expiration time");
      return true;
    }

    Instant expireTime = expirationOpt.get();
    if (expireTime == null) {
      return true;
    }

    // Check if credentials will expire within the safe threshold: one hour, or half a shorter token
    // duration, so that a fresh one-hour token is still used from the cache
    long threshold = Math.min(DlfConstant.TOKEN_EXPIRATION_SAFE_TIME_MILLIS, durationSeconds * 500L);
    // Negative once the token has expired, which is always below the threshold and so forces a
    // refresh.
    long timeUntilExpiration = expireTime.toEpochMilli() - System.currentTimeMillis();
    if (timeUntilExpiration < threshold) {
      LOG.debug("Credentials will expire in {} ms, which is less than safe threshold {} ms",
          timeUntilExpiration, threshold);
      return true;
    }

    return false;
  }

  private AwsSessionCredentials updateSessionCredentials() {
    try {
      // Any exception, including a ClientException from STS or an expiration string that fails to
      // parse, is logged and wrapped together with the role ARN and session name.
      AwsSessionCredentials credentials = getCredentialsWithServiceIdentity();
      credentials.expirationTime().ifPresent(t -> LOG.info("Fetched new STS credentials with expiration time: {}", t));

      // Update both in-memory and OSS cache
      updateMetaToken(roleArn, roleSessionName, credentials);
      return credentials;
    } catch (Exception e) {
      LOG.error("Failed to get credentials by assume role, roleArn: {}, sessionName: {}", roleArn,
          roleSessionName, e);
      throw new RuntimeException(
          "Failed to get credentials by assume role: " + roleArn + ", " + roleSessionName, e);
    }
  }

  /**
   * Maps the STS response onto the AWS credential type. The key id, secret and security token pass
   * through unchanged, and the expiration must parse as an ISO-8601 instant or Instant.parse
   * throws.
   */
  private AwsSessionCredentials getCredentialsWithServiceIdentity() throws ClientException {
    AssumeRoleWithServiceIdentityRequest request = new AssumeRoleWithServiceIdentityRequest();
    request.setRoleArn(roleArn);
    request.setAssumeRoleFor(uid);
    request.setRoleSessionName(roleSessionName);
    request.setDurationSeconds(durationSeconds);

    LOG.debug("Assuming role with service identity: roleArn={}, uid={}, sessionName={}",
        roleArn, uid, roleSessionName);

    // A blocking network call on the caller's thread; STS errors surface as ClientException.
    AssumeRoleWithServiceIdentityResponse response = stsClient.getAcsResponse(request);
    AssumeRoleWithServiceIdentityResponse.Credentials credentials = response.getCredentials();

    return AwsSessionCredentials.builder()
        .accessKeyId(credentials.getAccessKeyId())
        .secretAccessKey(credentials.getAccessKeySecret())
        .sessionToken(credentials.getSecurityToken())
        .expirationTime(Instant.parse(credentials.getExpiration()))
        .build();
  }

  /**
   * Reads only the in-memory tier. The parameters shadow the fields of the same name, and callers
   * pass those fields.
   */
  private Optional<AwsSessionCredentials> getMetaToken(String roleArn, String sessionName) {
    String cacheKey = TokenCacheManager.buildAssumeRoleTokenCacheKey(roleArn, sessionName);
    AwsSessionCredentials credentials = TokenCacheManager.getInstance().getCache().getIfPresent(cacheKey);
    if (credentials != null) {
      return Optional.of(credentials);
    }
    return Optional.empty();
  }

  /**
   * Returns null when the cache is off or the FileSystem is unavailable, and
   * getCredentialsFromCache treats that as a miss.
   */
  private AwsSessionCredentials getMetaTokenFromOss() {
    if (tokenFsCachePath == null || tokenFsCachePath.isEmpty()) {
      return null;
    }

    FileSystem fs = getOssFileSystem();
    if (fs == null) {
      return null;
    }

    return TokenCacheManager.getInstance().readCredentialsFromOss(fs, tokenFsCachePath, uid, tokenFsCachePathHash);
  }

  /**
   * The in-memory put happens first, so a failed file write only logs a warning and the fresh
   * token stays usable from memory. The method locks this instance, as getOssFileSystem and close
   * do.
   */
  private synchronized void updateMetaToken(String roleArn, String sessionName, AwsSessionCredentials credentials) {
    String cacheKey = TokenCacheManager.buildAssumeRoleTokenCacheKey(roleArn, sessionName);
    TokenCacheManager.getInstance().getCache().put(cacheKey, credentials);

    // Also write to OSS cache if configured
    if (tokenFsCachePath != null && !tokenFsCachePath.isEmpty()) {
      try {
        FileSystem fs = getOssFileSystem();
        if (fs != null) {
          TokenCacheManager.getInstance().writeCredentialsToOss(fs, tokenFsCachePath, uid, credentials,
              tokenFsCachePathHash);
          LOG.debug("Successfully updated credentials in OSS cache");
        }
      } catch (Exception e) {
        LOG.warn("Failed to write credentials to OSS cache", e);
      }
    }
  }

  /**
   * The FileSystem is built once and reused until close clears it. After a failed build the field
   * stays null, so the next call tries again. A missing or empty OSS endpoint means null is
   * returned every time.
   */
  private synchronized FileSystem getOssFileSystem() {
    if (ossFileSystem == null && ossEndpoint != null && !ossEndpoint.isEmpty()) {
      try {
        // Validate OSS credentials
        Preconditions.checkArgument(ossAccessKeyId != null && !ossAccessKeyId.isEmpty(),
            "OSS access key ID cannot be null or empty when OSS cache is enabled");
        Preconditions.checkArgument(ossAccessKeySecretEncrypted != null && !ossAccessKeySecretEncrypted.isEmpty(),
            "OSS access key secret encrypted cannot be null or empty when OSS cache is enabled");

        // Decrypt OSS access key secret
        String ossAccessKeySecret = decryptWithKms(regionId, kmsEndpoint, kmsAccessKeyId,
            kmsAccessKeySecretEncrypted, ossAccessKeySecretEncrypted);

        // The OSS secret is accepted only in KMS-encrypted form and is decrypted with the KMS
        // settings read in the constructor; the decrypted value exists only in this call.
        ossFileSystem = TokenCacheManager.buildOssFileSystem(ossEndpoint, ossAccessKeyId, ossAccessKeySecret,
            tokenFsCachePath);

        LOG.info("Successfully initialized OSS FileSystem for token cache");
      } catch (Exception e) {
        LOG.error("Failed to initialize OSS FileSystem", e);
        // Returning null makes both the read and the write path skip OSS instead of failing.
        return null;
      }
    }
    return ossFileSystem;
  }

  /**
   * Decrypts in two steps. First, AESUtil decrypts the KMS client's own secret locally with the
   * key from AESUtil.getKmsAesKey. Then KMS decrypts encryptedKey through an HTTPS POST to
   * kmsEndpoint, and the plaintext it returns goes through Base64Util.getFromBASE64 to give the
   * result. A new KMS client is created for each call and shut down in finally.
   */
  private static String decryptWithKms(
      String regionId, String kmsEndpoint, String kmsAccessKeyId, 
      String kmsAccessKeySecretEncrypted, String encryptedKey) {
    // Decrypt KMS access key secret
    String kmsAccessKeySecret = AESUtil.decrypt(kmsAccessKeySecretEncrypted, AESUtil.getKmsAesKey());

    // Create KMS client
    IClientProfile profile = DefaultProfile.getProfile(regionId, kmsAccessKeyId, kmsAccessKeySecret);
    DefaultAcsClient kmsClient = new DefaultAcsClient(profile);

    try {
      DecryptRequest decryptRequest = new DecryptRequest();
      decryptRequest.setSysProtocol(ProtocolType.HTTPS);
      decryptRequest.setAcceptFormat(FormatType.JSON);
      decryptRequest.setSysMethod(MethodType.POST);
      decryptRequest.setCiphertextBlob(encryptedKey);
      decryptRequest.setSysEndpoint(kmsEndpoint);

      DecryptResponse decryptResponse = kmsClient.getAcsResponse(decryptRequest);
      String decryptedPlaintext = decryptResponse.getPlaintext();

      return Base64Util.getFromBASE64(decryptedPlaintext);
    } catch (ClientException e) {
      LOG.error("Failed to decrypt using KMS", e);
      throw new RuntimeException("Failed to decrypt using KMS", e);
    } catch (Exception e) {
      LOG.error("Failed to decrypt", e);
      throw new RuntimeException("Failed to decrypt", e);
    } finally {
      kmsClient.shutdown();
    }
  }

  /**
   * Clears the field after closing, so a later getOssFileSystem call would build a new FileSystem.
   */
  @Override
  public synchronized void close() throws IOException {
    if (ossFileSystem != null) {
      ossFileSystem.close();
      ossFileSystem = null;
    }
    if (stsClient != null) {
      stsClient.shutdown();
    }
  }

  /**
   * Encodes the given string content to URL-safe Base64 format without padding.
   *
   * @param s the input string to be encoded, may be null.
   * @return the Base64 encoded string without padding, or null if the input is null.
   * @throws RuntimeException if encoding fails.
   */
  public static String encodeBase64WithoutPadding(String s) {
    if (s == null) {
      return null;
    }
    // The URL-safe alphabet uses '-' and '_' in place of '+' and '/', so the session name contains
    // only letters, digits, '-' and '_'.
    Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
    try {
      String encodeResult = encoder.encodeToString(s.getBytes());
      return encodeResult.replace("\n", "");
    } catch (Exception e) {
      throw new RuntimeException("Error encoding base64 string ", e);
    }
  }
}
