/*
 * Builds a per-catalog auth session for Iceberg REST clients from catalog properties. It requires
 * a non-empty access key id and secret, reads optional region, corporation and STS token, passes
 * the credentials to an OdpsRequestSigner, and wraps that signer with the token in an
 * OdpsAuthSession. Each catalogSession call builds a fresh signer and session.
 */
package org.apache.iceberg.odps.auth;

import static org.apache.iceberg.odps.auth.OdpsAuthProperties.ACCESS_KEY_ID;
import static org.apache.iceberg.odps.auth.OdpsAuthProperties.ACCESS_KEY_SECRET;
import static org.apache.iceberg.odps.auth.OdpsAuthProperties.CORPORATION;
import static org.apache.iceberg.odps.auth.OdpsAuthProperties.CORPORATION_DEFAULT;
import static org.apache.iceberg.odps.auth.OdpsAuthProperties.REGION;
import static org.apache.iceberg.odps.auth.OdpsAuthProperties.STS_TOKEN;

import java.util.Map;

import org.apache.iceberg.relocated.com.google.common.base.Preconditions;
import org.apache.iceberg.rest.RESTClient;
import org.apache.iceberg.rest.auth.AuthManager;
import org.apache.iceberg.rest.auth.AuthSession;

/**
 * Auth manager that signs Iceberg REST requests for MaxCompute. Sets no Authorization header
 * directly; instead, returns an {@link OdpsAuthSession} backed by an {@link OdpsRequestSigner}.
 */
public final class OdpsAuthManager implements AuthManager {

  private final String name;

  public OdpsAuthManager(String name) {
    this.name = name;
  }

  @Override
  public AuthSession catalogSession(RESTClient sharedClient, Map<String, String> properties) {
    String accessId = properties.get(ACCESS_KEY_ID);
    String accessKey = properties.get(ACCESS_KEY_SECRET);
    // Throws IllegalArgumentException naming the missing key when either credential is null or
    // empty, before any signer exists.
    Preconditions.checkArgument(
        accessId != null && !accessId.isEmpty(), "Missing required property %s", ACCESS_KEY_ID);
    Preconditions.checkArgument(
        accessKey != null && !accessKey.isEmpty(), "Missing required property %s", ACCESS_KEY_SECRET);

    // Region and STS token may be null here; only corporation falls back to a default when its key
    // is absent.
    String region = properties.get(REGION);
    String corporation = properties.getOrDefault(CORPORATION, CORPORATION_DEFAULT);
    String stsToken = properties.get(STS_TOKEN);

    OdpsRequestSigner signer = new OdpsRequestSigner(accessId, accessKey, region, corporation);
    return new OdpsAuthSession(signer, stsToken);
  }

  @Override
  public void close() {
    // no resources
  }
}
