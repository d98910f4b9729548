package org.apache.iceberg.rest.util;

/**
 * The fs.oss.* keys share names with the filesystem settings applied in
 * TokenCacheManager.buildOssFileSystem. The dlf.* keys are properties of this module.
 */
public class DlfConstant {

    public static final String OSS_ACCESS_KEY_ID = "fs.oss.accessKeyId";
    /**
     * AuthUtil masks values stored under this key and under the security token key, matching them
     * without regard to case.
     */
    public static final String OSS_ACCESS_KEY_SECRET = "fs.oss.accessKeySecret";
    public static final String OSS_SECURITY_TOKEN = "fs.oss.securityToken";
    public static final String TOKEN_EXPIRATION = "fs.oss.token.expiration";
    public static final String TOKEN_NAMESPACE = "fs.oss.token.table.namespace";
    public static final String TOKEN_TABLE_NAME = "fs.oss.token.table.name";

    // Request ID constants
    public static final String REQUEST_ID_KEY = "x-request-id";
    public static final String DEFAULT_REQUEST_ID = "unknown";

    // Token refresh safety window: consider token expired if less than 1 hour remaining.
    /**
     * 3600_000 ms is one hour.
     */
    public static final long TOKEN_EXPIRATION_SAFE_TIME_MILLIS = 3600 * 1000L;

    /**
     * Local file path for OSS security token.
     */
    public static final String TOKEN_FILE_PATH = "dlf.token-path";
    /**
     * ECS metadata service URL for fetching the token.
     */
    public static final String DLF_TOKEN_ECS_METADATA_URL = "dlf.token-ecs-metadata-url";
    /**
     * Default ECS metadata service URL.
     * Used when DLF_TOKEN_ECS_METADATA_URL is not set.
     * Fetches IAM role credentials from Alibaba Cloud ECS metadata service.
     */
    public static final String DLF_TOKEN_ECS_METADATA_URL_DEFAULT =
            "http://100.100.100.200/latest/meta-data/Ram/security-credentials/";
    public static final String DLF_TOKEN_ECS_ROLE_NAME = "dlf.token-ecs-role-name";

    public static final String STS_ENDPOINT = "dlf.sts-endpoint";
    public static final String STS_ENDPOINT_DEFAULT = "sts.cn-hangzhou.aliyuncs.com";
    public static final String ASSUME_ROLE_REGION_ID = "dlf.region";
    public static final String ASSUME_ROLE_REGION_ID_DEFAULT = "cn-hangzhou";
    public static final String SERVICE_ACCESS_KEY_ID = "dlf.service-access-key-id";
    public static final String SERVICE_ACCESS_KEY_SECRET = "dlf.service-access-key-secret";

    public static final String SERVICE_ACCESS_KEY_SECRET_ENCRYPTED = "dlf.service-access-key-secret-encrypted";

    public static final String ASSUME_ROLE_DURATION_HOURS = "dlf.token-duration-hours";
    /**
     * Held as a string because configuration values are strings. With the one-hour safety window,
     * a two-hour token counts as expired after about one hour of use.
     */
    public static final String ASSUME_ROLE_DURATION_HOURS_DEFAULT = "2";
    public static final String UID = "dlf.uid";

    // KMS for encryption
    public static final String KMS_ENDPOINT = "dlf.kms-endpoint";
    public static final String KMS_ACCESS_KEY_ID = "dlf.kms-access-key-id";
    public static final String KMS_ACCESS_KEY_SECRET_ENCRYPTED = "dlf.kms-access-key-secret-encrypted";

    /**
     * TokenCacheManager skips the OSS credential cache whenever its path argument is null or
     * empty.
     */
    public static final String DLF_TOKEN_FS_CACHE_PATH = "dlf.token-fs-cache-path";
    public static final String OSS_ENDPOINT = "dlf.oss-endpoint";
    /**
     * These credentials open the filesystem that holds the cache. They are separate from the
     * credentials being cached.
     */
    public static final String OSS_ACCESS_KEY_ID_FOR_CACHE = "dlf.oss-access-key-id";
    public static final String OSS_ACCESS_KEY_SECRET_ENCRYPTED = "dlf.oss-access-key-secret-encrypted";


}
