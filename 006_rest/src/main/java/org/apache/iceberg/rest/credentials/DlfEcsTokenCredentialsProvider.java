/*
 * Obtains session credentials with up to two HTTP GETs. If no role name was configured, the body
 * returned by the metadata URL itself is taken as the role name. The metadata URL joined with that
 * role name then returns a JSON document whose four fields become the credentials. Caching,
 * locking and staleness checks come from the abstract base; this class provides only the cache key
 * and the fetch.
 */
package org.apache.iceberg.rest.credentials;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Closeable;
import java.io.IOException;
import java.time.Instant;
import java.util.Map;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.iceberg.relocated.com.google.common.base.Preconditions;
import org.apache.iceberg.rest.util.DlfConstant;
import org.apache.iceberg.rest.util.TokenCacheManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.auth.credentials.AwsSessionCredentials;

/**
 * ECS token credentials provider.
 * Supplies session credentials fetched over HTTP from a metadata endpoint. They are shared through
 * the process-wide TokenCacheManager cache, so all providers with the same metadata URL reuse one
 * token.
 * A fetch happens on a cache miss and also when the cached token has under an hour left. The
 * fetch runs on the caller's thread.
 */
@SuppressWarnings({"deprecation", "UnusedVariable"})
public class DlfEcsTokenCredentialsProvider extends AbstractCachedCredentialsProvider
    implements Closeable {

  private static final Logger LOG = LoggerFactory.getLogger(DlfEcsTokenCredentialsProvider.class);
  private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

  private final String ecsMetadataURL;

  // resolved from the metadata service when not configured
  private volatile String roleName;
  private final CloseableHttpClient httpClient;

  DlfEcsTokenCredentialsProvider(Map<String, String> properties) {
    Preconditions.checkNotNull(properties, "properties cannot be null");
    String url = properties.get("dlf.token-ecs-metadata-url");
    // A missing or empty property falls back to the default URL, which also determines the cache
    // key.
    this.ecsMetadataURL = (url == null || url.isEmpty()) ?
        DlfConstant.DLF_TOKEN_ECS_METADATA_URL_DEFAULT :
        url;
    this.roleName = properties.get("dlf.token-ecs-role-name");

    this.httpClient = HttpClients.custom().build();
  }

  public static DlfEcsTokenCredentialsProvider create(Map<String, String> properties) {
    return new DlfEcsTokenCredentialsProvider(properties);
  }

  @Override
  protected String getCacheKey() {
    return TokenCacheManager.buildEcsTokenCacheKey(ecsMetadataURL);
  }

  @Override
  protected AwsSessionCredentials fetchNewCredentials() {
    // The role name is looked up once and kept for later fetches. The whole response body, not
    // trimmed, is used as the name.
    if (roleName == null) {
      roleName = getResponseBody(ecsMetadataURL);
    }
    // A slash is added only when the URL lacks one, so URLs with and without a trailing '/' give
    // the same token URL.
    String tokenUrl = ecsMetadataURL.endsWith("/") ? ecsMetadataURL + roleName : ecsMetadataURL + "/" + roleName;
    return getToken(tokenUrl);
  }

  private AwsSessionCredentials getToken(String url) {
    String tokenStr = getResponseBody(url);
    try {
      // A missing field makes root.get return null, so asText throws. That error, a malformed
      // body, or an Expiration that Instant.parse rejects is rethrown as a RuntimeException, and
      // nothing gets cached.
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
      LOG.error("Error parsing token", e);
      throw new RuntimeException(e);
    }
  }

  private String getResponseBody(String url) {
    long startTime = System.currentTimeMillis();
    HttpGet request = new HttpGet(url);
    // Try-with-resources closes each response and so releases its connection back to the shared
    // client. Any status other than 200 and any I/O failure both surface as a RuntimeException.
    try (CloseableHttpResponse response = httpClient.execute(request)) {
      int statusCode = response.getStatusLine().getStatusCode();
      if (statusCode != 200) {
        throw new RuntimeException("Failed to fetch token, HTTP status: " + statusCode);
      }
      LOG.debug("Get response success, url : {}, cost : {} ms", url, System.currentTimeMillis() - startTime);
      return EntityUtils.toString(response.getEntity());
    } catch (Exception e) {
      LOG.error("Error fetching response", e);
      throw new RuntimeException(e);
    }
  }

  @Override
  public void close() throws IOException {
    // Closes only the HTTP client; tokens already in the shared cache remain available to other
    // providers.
    if (httpClient != null) {
      httpClient.close();
    }
  }
}
