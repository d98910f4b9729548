/*
 * Holds the auth-type name of the DLF manager class and the property key that selects its signing
 * algorithm.
 */
package org.apache.iceberg.rest.auth;

public final class DLFAuthProperties {

  private DLFAuthProperties() {}

  public static final String AUTH_TYPE_DLF = RESTDLFAuthManager.class.getName();

  public static final String SIGNER = "rest.auth.dlf.signer";
}
