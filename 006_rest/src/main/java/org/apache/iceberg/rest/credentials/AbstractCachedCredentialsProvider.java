/*
 * Lazily supplies session credentials through a process-wide cache, keyed by a string that each
 * subclass provides. resolveCredentials checks the cache first. On a miss it checks again under
 * the instance lock, then calls fetchNewCredentials and stores the result. Subclasses implement
 * only getCacheKey and fetchNewCredentials. An entry with no expiration, or one inside the
 * TOKEN_EXPIRATION_SAFE_TIME_MILLIS margin, counts as absent and triggers a new fetch.
 */
package org.apache.iceberg.rest.credentials;

import java.time.Instant;

import org.apache.iceberg.rest.util.DlfConstant;
import org.apache.iceberg.rest.util.TokenCacheManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.auth.credentials.AwsCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.AwsSessionCredentials;

/**
 * Abstract class for caching the credentials.
 */
public abstract class AbstractCachedCredentialsProvider implements AwsCredentialsProvider {

  private static final Logger LOG = LoggerFactory.getLogger(AbstractCachedCredentialsProvider.class);

  @Override
  public AwsCredentials resolveCredentials() {
    // Double-checked locking for thread-safe lazy initialization
    AwsSessionCredentials cached = getFromCache();
    if (cached == null) {
      synchronized (this) {
        // The cache is read again inside the lock so that a thread that waited behind another
        // thread's fetch uses the token just cached instead of fetching again. The lock belongs to
        // one instance, so separate instances that share a key can still fetch in parallel.
        cached = getFromCache();
        if (cached == null) {
          cached = fetchAndCache();
        }
      }
    }

    cached.expirationTime().ifPresent(t -> LOG.debug("Using credentials expiring at {}", t));
    return cached;
  }

  /**
   * Retrieves cached credentials if they are present and not expired.
   */
  protected AwsSessionCredentials getFromCache() {
    String cacheKey = getCacheKey();
    AwsSessionCredentials credentials = TokenCacheManager.getInstance().getCache().getIfPresent(cacheKey);

    if (credentials == null) {
      return null;
    }

    // Credentials without an expiration are never served from the cache, so each call that finds
    // them fetches again.
    if (credentials.expirationTime().isEmpty()) {
      return null;
    }

    Instant expireTime = credentials.expirationTime().get();
    Instant now = Instant.now();
    // Treat credentials expiring within one hour as stale
    if (now.plusMillis(DlfConstant.TOKEN_EXPIRATION_SAFE_TIME_MILLIS).isAfter(expireTime)) {
      return null;
    }

    return credentials;
  }

  /**
   * Updates the cache with new credentials.
   */
  protected void updateCache(AwsSessionCredentials credentials) {
    String cacheKey = getCacheKey();
    TokenCacheManager.getInstance().getCache().put(cacheKey, credentials);
  }

  protected abstract String getCacheKey();

  protected abstract AwsSessionCredentials fetchNewCredentials();

  private AwsSessionCredentials fetchAndCache() {
    // If fetchNewCredentials throws, nothing is written to the cache and the exception reaches the
    // caller of resolveCredentials.
    AwsSessionCredentials credentials = fetchNewCredentials();
    updateCache(credentials);
    return credentials;
  }
}
