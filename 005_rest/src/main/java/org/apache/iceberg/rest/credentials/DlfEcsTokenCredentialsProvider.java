package org.apache.iceberg.rest.credentials;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;

import java.net.HttpURLConnection;
import java.time.Instant;
import java.util.Map;
import java.util.Optional;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.iceberg.rest.util.TokenCacheManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.auth.credentials.AwsCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.AwsSessionCredentials;

/**
 * Supplies session credentials fetched over HTTP from a metadata endpoint. They are shared through
 * the process-wide TokenCacheManager cache, so all providers with the same metadata URL reuse one
 * token.
 */
public class DlfEcsTokenCredentialsProvider implements AwsCredentialsProvider {
  private static final Logger LOG = LoggerFactory.getLogger(DlfEcsTokenCredentialsProvider.class);
  private final Map<String, String> properties;
  private String ecsMetadataURL;
  private String roleName;
  private final CloseableHttpClient httpClient;

  DlfEcsTokenCredentialsProvider(Map<String, String> properties) {
    this.properties = Preconditions.checkNotNull(properties, "properties cannot be null");
    this.ecsMetadataURL = properties.get("dlf.token-ecs-metadata-url");
    // An empty property is treated like a missing one and falls back to the built-in URL.
    if (ecsMetadataURL == null || ecsMetadataURL.isEmpty()) {
      ecsMetadataURL = "http://100.100.100.200/latest/meta-data/Ram/security-credentials/";
    }
    // If unset, the role name is fetched from the metadata URL on the first refresh and then kept
    // on this instance.
    this.roleName = properties.get("dlf.token-ecs-role-name");

    HttpClientBuilder clientBuilder = HttpClients.custom();
    this.httpClient = clientBuilder.build();
  }

  public static DlfEcsTokenCredentialsProvider create(Map<String, String> properties) {
    return new DlfEcsTokenCredentialsProvider(properties);
  }

  @Override
  public AwsCredentials resolveCredentials() {
    // A fetch happens on a cache miss and also when the cached token has under an hour left. The
    // fetch runs on the caller's thread.
    AwsSessionCredentials credentialsFromCache = getCredentialsFromCache();
    if (credentialsFromCache == null) {
      credentialsFromCache = updateSessionCredentials();
    }

    credentialsFromCache
        .expirationTime()
        .ifPresent(t -> LOG.debug("Using STS credentials with expiration time of " + t));

    return credentialsFromCache;
  }

  private String getRole(String url) {
    return getResponseBody(url);
  }

  private AwsSessionCredentials getCredentialsFromCache() {
    Optional<AwsSessionCredentials> credentials = getMetaToken(ecsMetadataURL);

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

  /**
   * The body must be JSON with AccessKeyId, AccessKeySecret, SecurityToken and an ISO-8601
   * Expiration. A missing field or an unparsable timestamp surfaces as a RuntimeException.
   */
  private AwsSessionCredentials getToken(String url) {
    String tokenStr = getResponseBody(url);
    try {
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
      LOG.error("Error parsing token", e);
      throw new RuntimeException(e);
    }
  }

  /**
   * Any non-200 status or I/O error is rethrown as a RuntimeException, with no retry.
   */
  private String getResponseBody(String url) {
    long startTime = System.currentTimeMillis();
    HttpGet request = new HttpGet(url);

    try (CloseableHttpResponse response = httpClient.execute(request)) {
      int statusCode = response.getStatusLine().getStatusCode();
      if (statusCode != HttpURLConnection.HTTP_OK) {
        throw new RuntimeException("Failed to fetch token, HTTP status: " + statusCode);
      }
      LOG.debug(
          "Get response success, url : {}, cost : {} ms",
          url,
          System.currentTimeMillis() - startTime);
      return EntityUtils.toString(response.getEntity());

    } catch (Exception e) {
      LOG.error("Error fetching response", e.getMessage());
      throw new RuntimeException(e);
    }
  }

  private AwsSessionCredentials updateSessionCredentials() {
    if (roleName == null) {
      roleName = getRole(ecsMetadataURL);
    }

    // Joins with exactly one slash, so both "base/" and "base" become "base/role".
    String tokenUrl =
        ecsMetadataURL.endsWith("/") ? ecsMetadataURL + roleName : ecsMetadataURL + "/" + roleName;
    AwsSessionCredentials credentials = getToken(tokenUrl);
    credentials
        .expirationTime()
        .ifPresent(t -> LOG.debug("Using STS credentials with expiration time of {}", t));

    // The cache key comes from the base metadata URL only, so the role name is not part of the
    // key.
    updateMetaToken(ecsMetadataURL, credentials);
    return credentials;
  }

  private Optional<AwsSessionCredentials> getMetaToken(String path) {
    String cacheKey = TokenCacheManager.buildEcsTokenCacheKey(path);
    // first, try get token from cache.
    AwsSessionCredentials credentials =
        (AwsSessionCredentials) TokenCacheManager.getInstance().getCache().getIfPresent(cacheKey);
    if (credentials != null) {
      return Optional.of(credentials);
    } else {
      return Optional.empty();
    }
  }

  /**
   * Being static synchronized, this serializes writes across all instances. Reads in getMetaToken
   * take no lock.
   */
  private static synchronized void updateMetaToken(String path, AwsSessionCredentials credentials) {
    String cacheKey = TokenCacheManager.buildEcsTokenCacheKey(path);
    TokenCacheManager.getInstance().getCache().put(cacheKey, credentials);
  }
}
