/*
 * Holds the catalog-property keys read by OdpsAuthManager plus a default corporation, in a class
 * that cannot be instantiated.
 */
package org.apache.iceberg.odps.auth;

/** Catalog-properties keys understood by {@link OdpsAuthManager}. */
public final class OdpsAuthProperties {
  public static final String ACCESS_KEY_ID = "odps.auth.access-key-id";
  public static final String ACCESS_KEY_SECRET = "odps.auth.access-key-secret";
  public static final String REGION = "odps.auth.region";
  public static final String CORPORATION = "odps.auth.corporation";
  public static final String CORPORATION_DEFAULT = "aliyun";
  public static final String STS_TOKEN = "odps.auth.sts-token";
  /**
   * Unlike the odps.auth.* keys above, this value is not a catalog-properties key.
   */
  public static final String STS_TOKEN_HEADER = "authorization-sts-token";

  private OdpsAuthProperties() {}
}
