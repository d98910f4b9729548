package org.apache.iceberg.rest.util;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.auth.credentials.AwsSessionCredentials;

/**
 * Centralized cache manager for auth-related credentials.
 *
 * <p>This class provides a singleton holding the credential cache for ECS tokens, local file tokens
 * and Assume Role credentials:
 * <ul>
 *   <li>ECS metadata token (fetched from Alibaba Cloud ECS metadata service)</li>
 *   <li>Local file token (loaded from local file path)</li>
 *   <li>Assume Role token (from STS, also kept in an encrypted file on a Hadoop filesystem)</li>
 * </ul>
 *
 * <p>The cache uses Guava's {@link com.google.common.cache.Cache} with the following configuration:
 * <ul>
 *   <li>Expire after write: 1 hour</li>
 *   <li>Maximum size: 1000 entries</li>
 * </ul>
 */
public class TokenCacheManager {
    private static final Logger LOG = LoggerFactory.getLogger(TokenCacheManager.class);

    // Cache key prefixes
    public static final String ECS_TOKEN_CACHE_KEY_PREFIX = "ecs_token_";
    public static final String LOCAL_FILE_TOKEN_CACHE_KEY_PREFIX = "local_file_token_";
    public static final String ASSUME_ROLE_TOKEN_CACHE_KEY_PREFIX = "assume_role_token_";

    // Cache configuration
    private static final long CACHE_EXPIRE_AFTER_WRITE_HOURS = 1L;
    /**
     * Expiry after write is independent of each credential's own expirationTime, so an entry can
     * outlive its credential and callers must still check it. Past 1000 entries Guava evicts.
     */
    private static final int CACHE_MAXIMUM_SIZE = 1000;

    // Singleton instance
    private static final TokenCacheManager INSTANCE = new TokenCacheManager();

    // Unified credentials cache: key -> AwsSessionCredentials
    private final Cache<String, AwsSessionCredentials> tokenCache;
    private final ObjectMapper objectMapper;

    /**
     * Eager static initialization makes the singleton thread-safe without locking.
     */
    private TokenCacheManager() {
        this.objectMapper = new ObjectMapper();
        this.tokenCache = CacheBuilder.newBuilder()
                .expireAfterWrite(CACHE_EXPIRE_AFTER_WRITE_HOURS, TimeUnit.HOURS)
                .maximumSize(CACHE_MAXIMUM_SIZE)
                .build();
    }

    /**
     * Get the singleton instance of TokenCacheManager.
     *
     * @return the TokenCacheManager instance
     */
    public static TokenCacheManager getInstance() {
        // Created once when the class loads, so every caller shares the same cache.
        return INSTANCE;
    }

    /**
     * Get the credentials cache.
     *
     * @return the Guava Cache for credentials
     */
    public Cache<String, AwsSessionCredentials> getCache() {
        // Returns the shared cache itself, not a copy, and any write is seen by every caller.
        return tokenCache;
    }

    /**
     * Build cache key for ECS metadata service tokens.
     *
     * @param path the metadata service path
     * @return the cache key
     */
    public static String buildEcsTokenCacheKey(String path) {
        // The prefix keeps ECS entries apart from file entries even when the URL and path strings
        // are equal. A null URL becomes the key "ecs_token_null".
        return ECS_TOKEN_CACHE_KEY_PREFIX + path;
    }

    /**
     * Build cache key for local file tokens.
     *
     * @param filePath the token file path
     * @return the cache key
     */
    public static String buildLocalFileTokenCacheKey(String filePath) {
        // Uses the same scheme with its own prefix, e.g. "/tmp/t" gives "local_file_token_/tmp/t".
        return LOCAL_FILE_TOKEN_CACHE_KEY_PREFIX + filePath;
    }

    /**
     * Build cache key for Assume Role tokens.
     *
     * @param roleArn the role ARN
     * @param sessionName the session name
     * @return the cache key
     */
    public static String buildAssumeRoleTokenCacheKey(String roleArn, String sessionName) {
        // Role ARN A and session s give assume_role_token_A_s. The prefixes keep the three
        // credential sources in separate key spaces.
        return ASSUME_ROLE_TOKEN_CACHE_KEY_PREFIX + roleArn + "_" + sessionName;
    }

    /**
     * Read credentials from OSS cache.
     *
     * @param fs FileSystem instance for OSS access
     * @param tokenFsCachePath OSS path for credential cache
     * @param uid user ID
     * @param secretKey encryption key
     * @return AwsSessionCredentials if found in cache, null otherwise
     */
    public AwsSessionCredentials readCredentialsFromOss(
            FileSystem fs,
            String tokenFsCachePath,
            String uid,
            String secretKey) {
        // Never throws. Every failure below returns null, which callers see as a cache miss.
        if (tokenFsCachePath == null || tokenFsCachePath.isEmpty()) {
            LOG.debug("tokenFsCachePath is empty, will not read from OSS");
            return null;
        }

        String filePath = tokenFsCachePath + "/" + uid + "-iceberg.json";

        try {
            String tokenStrEncrypted = OssUtil.readObjectString(fs, filePath);
            // Decryption needs the same secretKey that writeCredentialsToOss used. A mismatch ends
            // in the generic catch.
            String tokenStr = AESUtil.decrypt(tokenStrEncrypted, secretKey);

            TypeReference<Map<String, String>> typeRef = new TypeReference<Map<String, String>>() {};
            Map<String, String> tokenMap = objectMapper.readValue(tokenStr, typeRef);

            String accessKeyId = tokenMap.get("accessKeyId");
            String secretAccessKey = tokenMap.get("secretAccessKey");
            String sessionToken = tokenMap.get("sessionToken");
            String expirationStr = tokenMap.get("expiration");

            // All four fields are required. A partial file is logged and ignored.
            if (accessKeyId != null && secretAccessKey != null && sessionToken != null && expirationStr != null) {
                // Expects the ISO-8601 form that Instant.toString writes. A bad value throws and
                // is caught below.
                Instant expiration = Instant.parse(expirationStr);
                return AwsSessionCredentials.builder()
                        .accessKeyId(accessKeyId)
                        .secretAccessKey(secretAccessKey)
                        .sessionToken(sessionToken)
                        .expirationTime(expiration)
                        .build();
            }

            LOG.warn("Invalid token format in OSS cache: {}", filePath);
            return null;

        } catch (FileNotFoundException e) {
            // This catch comes before the generic one, so an absent file logs only at debug level.
            LOG.debug("No cached credentials found in OSS: {}", filePath);
            return null;
        } catch (Exception e) {
            LOG.error("Failed to read credentials from OSS: {}", filePath, e);
            return null;
        }
    }

    /**
     * Write credentials to OSS cache.
     *
     * @param fs FileSystem instance for OSS access
     * @param tokenFsCachePath OSS path for credential cache
     * @param uid user ID
     * @param credentials credentials to write
     * @param secretKey encryption key
     */
    public void writeCredentialsToOss(
            FileSystem fs,
            String tokenFsCachePath,
            String uid,
            AwsSessionCredentials credentials,
            String secretKey) {
        if (tokenFsCachePath == null || tokenFsCachePath.isEmpty()) {
            LOG.debug("tokenFsCachePath is empty, will not write to OSS");
            return;
        }

        String filePath = tokenFsCachePath + "/" + uid + "-iceberg.json";

        try {
            // Credentials without an expiry are stored as expiring 3600 seconds (one hour) from
            // now.
            String expiration = credentials.expirationTime()
                    .map(Instant::toString)
                    .orElseGet(() -> Instant.now().plusSeconds(3600).toString());

            // Map.of rejects null values, so a credential missing any field throws here and
            // nothing is written. These field names must match those read in
            // readCredentialsFromOss.
            Map<String, String> tokenMap = Map.of(
                    "accessKeyId", credentials.accessKeyId(),
                    "secretAccessKey", credentials.secretAccessKey(),
                    "sessionToken", credentials.sessionToken(),
                    "expiration", expiration
            );

            String tokenStr = objectMapper.writeValueAsString(tokenMap);
            String tokenStrEncrypted = AESUtil.encrypt(tokenStr, secretKey);
            // Replaces the previous file for this uid.
            OssUtil.putObjectString(fs, filePath, tokenStrEncrypted);

            LOG.debug("Successfully wrote credentials to OSS: {}", filePath);

        } catch (Exception e) {
            // Write failures are only logged. Caching is best-effort and never fails the caller.
            LOG.error("Failed to write credentials to OSS: {}", filePath, e);
        }
    }

    /**
     * Build FileSystem for OSS access.
     *
     * @param ossEndpoint OSS endpoint
     * @param ossAccessKeyId OSS access key ID
     * @param ossAccessKeySecret OSS access key secret
     * @param tokenFsCachePath OSS path for credential cache
     * @return FileSystem instance
     * @throws IOException if filesystem creation fails
     */
    public static FileSystem buildOssFileSystem(
            String ossEndpoint,
            String ossAccessKeyId,
            String ossAccessKeySecret,
            String tokenFsCachePath) throws IOException {
        // A fresh Configuration carries no surrounding settings, so only the values set here
        // apply.
        Configuration conf = new Configuration();
        conf.set("fs.oss.impl", "com.aliyun.jindodata.oss.JindoOssFileSystem");
        conf.set("fs.AbstractFileSystem.oss.impl", "com.aliyun.jindodata.oss.OSS");
        conf.set("fs.oss.credentials.provider", "com.aliyun.jindodata.oss.auth.SimpleCredentialsProvider");
        conf.set("fs.oss.accessKeyId", ossAccessKeyId);
        conf.set("fs.oss.accessKeySecret", ossAccessKeySecret);
        conf.set("fs.oss.endpoint", ossEndpoint);

        // The scheme and authority of the cache path choose which filesystem is opened.
        URI fsUri = new Path(tokenFsCachePath).toUri();
        // newInstance bypasses Hadoop's FileSystem cache and returns a private instance holding
        // these credentials. The caller is responsible for closing it.
        return FileSystem.newInstance(fsUri, conf);
    }
}
