package org.apache.iceberg.rest.util;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import software.amazon.awssdk.auth.credentials.AwsSessionCredentials;

/**
 * Unified Token Cache Manager for caching various types of tokens/credentials.
 *
 * <p>This singleton class provides a centralized cache mechanism for:
 * <ul>
 *   <li>ECS metadata token (fetched from Alibaba Cloud ECS metadata service)</li>
 *   <li>Local file token (loaded from local file path)</li>
 * </ul>
 */
public class TokenCacheManager {

    /** Cache key prefix for ECS metadata token. */
    public static final String ECS_TOKEN_CACHE_KEY_PREFIX = "ecs_token_";

    /** Cache key prefix for local file token. */
    public static final String LOCAL_FILE_TOKEN_CACHE_KEY_PREFIX = "local_file_token_";

    /** Singleton instance. */
    private static final TokenCacheManager INSTANCE = new TokenCacheManager();

    /**
     * Unified token cache, limited to 1000 entries.
     */
    private final Cache<String, AwsSessionCredentials> tokenCache =
        CacheBuilder.newBuilder()
            .maximumSize(1000)
            .build();

    private TokenCacheManager() {
        // Private constructor for singleton
    }

    /**
     * Get the singleton instance of TokenCacheManager.
     *
     * @return the singleton instance
     */
    public static TokenCacheManager getInstance() {
        // Created once when the class loads, so every caller shares the same cache.
        return INSTANCE;
    }

    /**
     * Get the unified token cache.
     *
     * @return the token cache
     */
    public Cache<String, AwsSessionCredentials> getCache() {
        // Returns the shared cache itself, not a copy, and any write is seen by every caller. No
        // time-based expiry is set, so entries leave only by size eviction past 1000 or by
        // explicit invalidation.
        return this.tokenCache;
    }

    /**
     * Build cache key for ECS metadata token.
     *
     * @param metadataUrl the ECS metadata service URL
     * @return the cache key
     */
    public static String buildEcsTokenCacheKey(String metadataUrl) {
        // The prefix keeps ECS entries apart from file entries even when the URL and path strings
        // are equal. A null URL becomes the key "ecs_token_null".
        return ECS_TOKEN_CACHE_KEY_PREFIX + metadataUrl;
    }

    /**
     * Build cache key for local file token.
     *
     * @param filePath the local file path
     * @return the cache key
     */
    public static String buildLocalFileTokenCacheKey(String filePath) {
        // Uses the same scheme with its own prefix, e.g. "/tmp/t" gives "local_file_token_/tmp/t".
        return LOCAL_FILE_TOKEN_CACHE_KEY_PREFIX + filePath;
    }
}
