/*
 * Contract for DLF signing schemes: sign returns the headers to put on a request for given
 * credentials and time, and sessionToken yields a token only for session credentials and null for
 * plain key pairs.
 */
package org.apache.iceberg.rest.auth;

import java.time.Instant;
import java.util.Map;

import org.apache.iceberg.rest.HTTPRequest;

import software.amazon.awssdk.auth.credentials.AwsCredentials;
import software.amazon.awssdk.auth.credentials.AwsSessionCredentials;

public interface DLFRequestSigner {

  Map<String, String> sign(HTTPRequest request, AwsCredentials credentials, Instant now);

  String identifier();

  static String sessionToken(AwsCredentials credentials) {
    return credentials instanceof AwsSessionCredentials
        ? ((AwsSessionCredentials) credentials).sessionToken()
        : null;
  }
}
