/*
 * Wraps an OdpsRequestSigner as the AuthSession that the Iceberg REST client calls for each
 * request: authenticate gathers the signer's headers, adds the token, and returns a copy of the
 * request whose headers are the originals minus those names, followed by the new ones.
 */
package org.apache.iceberg.odps.auth;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.apache.iceberg.rest.HTTPHeaders;
import org.apache.iceberg.rest.HTTPRequest;
import org.apache.iceberg.rest.ImmutableHTTPHeaders;
import org.apache.iceberg.rest.ImmutableHTTPRequest;
import org.apache.iceberg.rest.auth.AuthSession;

/**
 * Signs each request with an {@link OdpsRequestSigner}; the signed headers replace same-named ones.
 * Adds the STS token header when a token is given.
 */
public final class OdpsAuthSession implements AuthSession {
  private final OdpsRequestSigner signer;
  /**
   * Null means no token header is added.
   */
  private final String stsToken;

  public OdpsAuthSession(OdpsRequestSigner signer, String stsToken) {
    this.signer = signer;
    this.stsToken = stsToken;
  }

  @Override
  public HTTPRequest authenticate(HTTPRequest request) {
    // Copied so the token can be added without touching the signer's map, in the signer's order.
    Map<String, String> added = new LinkedHashMap<>(signer.sign(request));
    if (stsToken != null) {
      added.put(OdpsAuthProperties.STS_TOKEN_HEADER, stsToken);
    }
    // Names compare lowercased, so an incoming authorization header is dropped when Authorization
    // is added; a Date already present survives, since the signer adds Date only when none exists.
    Set<String> names = added.keySet().stream().map(String::toLowerCase).collect(Collectors.toSet());
    ImmutableHTTPHeaders.Builder headers = ImmutableHTTPHeaders.builder();
    request.headers().entries().stream()
        .filter(h -> !names.contains(h.name().toLowerCase()))
        .forEach(headers::addEntries);
    added.forEach((name, value) -> headers.addEntries(HTTPHeaders.HTTPHeader.of(name, value)));
    return ImmutableHTTPRequest.copyOf(request).withHeaders(headers.build());
  }

  @Override
  public void close() {
    // no resources
  }
}
