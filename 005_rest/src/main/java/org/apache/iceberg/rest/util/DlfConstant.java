package org.apache.iceberg.rest.util;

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

    public static final String REQUEST_ID_KEY = "x-request-id";
    public static final String DEFAULT_REQUEST_ID = "unknown";

    /**
     * 3600_000 ms is one hour.
     */
    public static final long TOKEN_EXPIRATION_SAFE_TIME_MILLIS = 3600_000L;

    /**
     * Local file path for OSS security token.
     */
    public static final String TOKEN_FILE_PATH = "dlf.token-path";

    /**
     * ECS metadata service URL for fetching the token.
     */
    public static final String DLF_TOKEN_ECS_METADATA_URL = "dlf.token-ecs-metadata-url";
    /**
     * Used when DLF_TOKEN_ECS_METADATA_URL is not set.
     */
    public static final String DLF_TOKEN_ECS_METADATA_URL_DEFAULT =
        "http://100.100.100.200/latest/meta-data/Ram/security-credentials/";
    public static final String DLF_TOKEN_ECS_ROLE_NAME = "dlf.token-ecs-role-name";
}
