package org.apache.iceberg.rest.credentials;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.time.Instant;
import java.util.Map;

import org.apache.iceberg.relocated.com.google.common.base.Preconditions;
import org.apache.iceberg.rest.util.FileReadUtils;
import org.apache.iceberg.rest.util.TokenCacheManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.auth.credentials.AwsSessionCredentials;

/**
 * A credentials provider that reads STS credentials from a local file. The file should contain
 * AccessKeyId, AccessKeySecret, SecurityToken, and Expiration fields in JSON format.
 * Reads session credentials from the JSON file named by dlf.token-path. They are cached in the
 * shared TokenCacheManager cache under a key built from that path.
 */
public class DlfLocalFileCredentialsProvider extends AbstractCachedCredentialsProvider {
  private static final Logger LOG = LoggerFactory.getLogger(DlfLocalFileCredentialsProvider.class);
  private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
  private final String tokenFilePath;

  /**
   * Only the "dlf.token-path" entry is read; a missing or null value fails fast with
   * IllegalArgumentException.
   */
  DlfLocalFileCredentialsProvider(Map<String, String> properties) {
    Preconditions.checkNotNull(properties, "properties cannot be null");
    // The path is required, so a missing dlf.token-path fails at construction rather than on first
    // use.
    Preconditions.checkArgument(
        properties.get("dlf.token-path") != null, "tokenFilePath value cannot be null");
    this.tokenFilePath = properties.get("dlf.token-path");
  }

  public static DlfLocalFileCredentialsProvider create(Map<String, String> properties) {
    return new DlfLocalFileCredentialsProvider(properties);
  }

  @Override
  protected String getCacheKey() {
    // The cache key depends only on the token file path.
    return TokenCacheManager.buildLocalFileTokenCacheKey(tokenFilePath);
  }

  @Override
  protected AwsSessionCredentials fetchNewCredentials() {
    // readToken always sets an expiration or throws, so the check below fails only if the builder
    // drops it.
    AwsSessionCredentials credentials = readToken(tokenFilePath);
    // Rejects credentials without an expiry before they reach the cache.
    credentials
        .expirationTime()
        .orElseThrow(() -> new IllegalStateException("Sourced credentials have no expiration value"));
    return credentials;
  }

  /**
   * Retries the whole read-and-parse up to 5 times. A missing JSON field gives a
   * NullPointerException, which is retried like an I/O error. Expiration must be an ISO-8601
   * instant that Instant.parse accepts.
   * The file may be absent or half-written while being replaced.
   */
  protected static AwsSessionCredentials readToken(String tokenFilePath) {
    int retry = 1;
    Exception lastException = null;
    while (retry <= 5) {
      try {
        String tokenStr = FileReadUtils.readFileUtf8(new File(tokenFilePath));
        JsonNode root = OBJECT_MAPPER.readTree(tokenStr);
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
          // Back-off grows 1s, 2s, 3s, 4s, 5s, and it also runs after the fifth failure, so the
          // worst case waits 15s before throwing.
          Thread.sleep(retry * 1000L);
          retry++;
        } catch (InterruptedException e1) {
          // Restore the interrupt flag before giving up so callers can still see it.
          Thread.currentThread().interrupt();
          throw new RuntimeException(e1);
        }
      }
    }
    // Reached only after five failed attempts; wraps the last failure.
    throw new RuntimeException(lastException);
  }
}
