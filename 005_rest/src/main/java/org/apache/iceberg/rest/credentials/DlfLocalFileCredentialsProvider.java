package org.apache.iceberg.rest.credentials;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;

import java.io.File;
import java.time.Instant;
import java.util.Map;
import java.util.Optional;

import org.apache.iceberg.rest.util.FileReadUtils;
import org.apache.iceberg.rest.util.TokenCacheManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.auth.credentials.AwsCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.AwsSessionCredentials;

/**
 * Reads session credentials from the JSON file named by dlf.token-path. They are cached in the
 * shared TokenCacheManager cache under a key built from that path.
 */
public class DlfLocalFileCredentialsProvider implements AwsCredentialsProvider {
  private static final Logger LOG = LoggerFactory.getLogger(DlfLocalFileCredentialsProvider.class);
  private final String tokenFilePath;
  private final Map<String, String> properties;

  DlfLocalFileCredentialsProvider(Map<String, String> properties) {
    this.properties = Preconditions.checkNotNull(properties, "properties cannot be null");
    // The path is required, so a missing dlf.token-path fails at construction rather than on first
    // use.
    Preconditions.checkArgument(
        properties.get("dlf.token-path") != null,
        "tokenFilePath value cannot be null");
    this.tokenFilePath = properties.get("dlf.token-path");
  }

  public static DlfLocalFileCredentialsProvider create(Map<String, String> properties) {
    return new DlfLocalFileCredentialsProvider(properties);
  }

  @Override
  public AwsCredentials resolveCredentials() {
    AwsSessionCredentials credentialsFromCache = getCredentialsFromCache();
    if (credentialsFromCache == null) {
      credentialsFromCache = updateSessionCredentials();
    }

    credentialsFromCache
        .expirationTime()
        .ifPresent(t -> LOG.debug("Using STS credentials with expiration time of " + t));

    return credentialsFromCache;
  }

  /**
   * Makes up to 5 attempts, sleeping 1s, 2s, 3s, 4s and 5s after successive failures, so 15s in
   * total before giving up. The file may be absent or half-written while being replaced.
   */
  protected static AwsSessionCredentials readToken(String tokenFilePath) {
    int retry = 1;
    Exception lastException = null;
    while (retry <= 5) {
      try {
        String tokenStr = FileReadUtils.readFileUtf8(new File(tokenFilePath));
        ObjectMapper mapper = new ObjectMapper();
        JsonNode root = mapper.readTree(tokenStr);
        String accessKeyId = root.get("AccessKeyId").asText();
        String accessKeySecret = root.get("AccessKeySecret").asText();
        String securityToken = root.get("SecurityToken").asText();
        String expiration = root.get("Expiration").asText();
        return AwsSessionCredentials.builder()
            .accessKeyId(accessKeyId)
            .secretAccessKey(accessKeySecret)
            .sessionToken(securityToken)
            .expirationTime(Instant.parse(expiration))
            .build();
      } catch (Exception e) {
        lastException = e;
        try {
          Thread.sleep(retry * 1000L);
          retry++;
        } catch (InterruptedException e1) {
          // Restores the interrupt flag and aborts at once instead of continuing to retry.
          Thread.currentThread().interrupt();
          throw new RuntimeException(e1);
        }
      }
    }

    // lastException is set here, because the loop only ends after five failed attempts.
    throw new RuntimeException(lastException);
  }

  private AwsSessionCredentials getCredentialsFromCache() {
    Optional<AwsSessionCredentials> credentials = getMetaToken(tokenFilePath);

    if (credentials.isEmpty()) {
      return null;
    }

    if (credentials.get().expirationTime().isEmpty()) {
      return null;
    }

    Instant expireTime = credentials.get().expirationTime().get();
    if (expireTime == null) {
      return null;
    }

    // Add one hour to current time.
    Instant actualTokenExpiration = Instant.now().plusMillis(3600000);

    if (actualTokenExpiration.isAfter(expireTime)) {
      return null;
    }

    return credentials.get();
  }

  private AwsSessionCredentials updateSessionCredentials() {
    AwsSessionCredentials credentials = readToken(tokenFilePath);
    // Rejects credentials without an expiry before they reach the cache.
    credentials
        .expirationTime()
        .orElseThrow(
            () -> new IllegalStateException("Sourced credentials have no expiration value"));
    updateMetaToken(tokenFilePath, credentials);
    return credentials;
  }

  private Optional<AwsSessionCredentials> getMetaToken(String path) {
    String cacheKey = TokenCacheManager.buildLocalFileTokenCacheKey(path);
    // first, try get token from cache.
    AwsSessionCredentials credentials =
        (AwsSessionCredentials) TokenCacheManager.getInstance().getCache().getIfPresent(cacheKey);
    if (credentials != null) {
      return Optional.of(credentials);
    } else {
      return Optional.empty();
    }
  }

  private static synchronized void updateMetaToken(String path, AwsSessionCredentials credentials) {
    String cacheKey = TokenCacheManager.buildLocalFileTokenCacheKey(path);
    TokenCacheManager.getInstance().getCache().put(cacheKey, credentials);
  }
}
