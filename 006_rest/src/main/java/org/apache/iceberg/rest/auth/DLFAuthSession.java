/*
 * Wraps a request signer and an AWS credentials provider into an auth session. Each authenticate
 * call resolves fresh credentials, signs the request at the current time, and replaces any
 * same-named headers with the signed ones. The session keeps a read-only copy of the properties it
 * was built from, so the manager can derive child sessions from it. Closing the session closes the
 * provider when the provider is closable.
 */
package org.apache.iceberg.rest.auth;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.iceberg.aws.AwsProperties;
import org.apache.iceberg.io.CloseableGroup;
import org.apache.iceberg.relocated.com.google.common.base.Preconditions;
import org.apache.iceberg.rest.HTTPHeaders;
import org.apache.iceberg.rest.HTTPRequest;
import org.apache.iceberg.rest.ImmutableHTTPHeaders;
import org.apache.iceberg.rest.ImmutableHTTPRequest;

import software.amazon.awssdk.auth.credentials.AwsCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;

public final class DLFAuthSession implements AuthSession {

  private final DLFRequestSigner signer;
  private final AwsCredentialsProvider credentialsProvider;
  private final CloseableGroup closeableGroup;
  private final Map<String, String> sessionProperties;

  public DLFAuthSession(DLFRequestSigner signer, AwsProperties awsProperties) {
    this(signer, awsProperties.restCredentialsProvider(), Collections.emptyMap());
  }

  DLFAuthSession(
      DLFRequestSigner signer,
      AwsProperties awsProperties,
      Map<String, String> sessionProperties) {
    this(signer, awsProperties.restCredentialsProvider(), sessionProperties);
  }

  DLFAuthSession(DLFRequestSigner signer, AwsCredentialsProvider credentialsProvider) {
    this(signer, credentialsProvider, Collections.emptyMap());
  }

  DLFAuthSession(
      DLFRequestSigner signer,
      AwsCredentialsProvider credentialsProvider,
      Map<String, String> sessionProperties) {
    this.signer = Preconditions.checkNotNull(signer, "signer");
    this.credentialsProvider =
        Preconditions.checkNotNull(credentialsProvider, "credentialsProvider");
    // The map is copied, so later changes to the caller's map don't alter what the manager reads
    // back through sessionProperties(). An empty map makes the manager fall back to its catalog
    // properties.
    this.sessionProperties =
        Collections.unmodifiableMap(
            new HashMap<>(Preconditions.checkNotNull(sessionProperties, "sessionProperties")));

    this.closeableGroup = new CloseableGroup();
    closeableGroup.setSuppressCloseFailure(true);

    // Only a closable provider is registered; for any other provider, closing the session leaves
    // the provider untouched.
    if (this.credentialsProvider instanceof AutoCloseable) {
      closeableGroup.addCloseable((AutoCloseable) this.credentialsProvider);
    }
  }

  Map<String, String> sessionProperties() {
    return sessionProperties;
  }

  @Override
  public HTTPRequest authenticate(HTTPRequest request) {
    // Credentials are resolved on every call and never stored here, so a provider that refreshes
    // or rotates them is picked up on the next request.
    AwsCredentials credentials = credentialsProvider.resolveCredentials();
    Map<String, String> signed = signer.sign(request, credentials, Instant.now());
    return mergeHeaders(request, signed);
  }

  @Override
  public void close() {
    try {
      closeableGroup.close();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /**
   * Signed headers win over existing ones with matching names, compared case-insensitively. With
   * an existing 'date' header and a signed 'Date', only the signed value survives; other headers
   * keep their order and the signed ones follow them.
   */
  private static HTTPRequest mergeHeaders(HTTPRequest request, Map<String, String> signed) {
    Set<String> signedNames = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    signedNames.addAll(signed.keySet());

    ImmutableHTTPHeaders.Builder builder = ImmutableHTTPHeaders.builder();
    for (HTTPHeaders.HTTPHeader existing : request.headers().entries()) {
      if (!signedNames.contains(existing.name())) {
        builder.addEntry(existing);
      }
    }
    for (Map.Entry<String, String> entry : signed.entrySet()) {
      builder.addEntry(HTTPHeaders.HTTPHeader.of(entry.getKey(), entry.getValue()));
    }
    HTTPHeaders newHeaders = builder.build();

    return ImmutableHTTPRequest.builder().from(request).headers(newHeaders).build();
  }
}
