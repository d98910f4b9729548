/*
 * Tests request signing both end to end and against independently computed values. Two tests run a
 * RESTCatalog with OdpsAuthManager against a LocalRestCatalog server and inspect the headers each
 * request brought. The others call OdpsAuthSession.authenticate directly on a request from the
 * request helper and recompute the expected signature with javax.crypto, so a wrong canonical
 * string or key chain shows up as a mismatch.
 */
package org.apache.iceberg.odps.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.apache.iceberg.catalog.Namespace;
import org.apache.iceberg.inmemory.InMemoryFileIO;
import org.apache.iceberg.rest.HTTPHeaders;
import org.apache.iceberg.rest.HTTPRequest;
import org.apache.iceberg.rest.ImmutableHTTPRequest;
import org.apache.iceberg.rest.RESTCatalog;
import org.junit.jupiter.api.Test;
import stubs.catalog.LocalRestCatalog;

class OdpsAuthTest {
  /**
   * A fixed RFC 1123 date keeps the SHA1 signature in the canonical test independent of the clock.
   */
  private static final String DATE = "Fri, 18 Dec 2026 03:00:00 GMT";

  /**
   * A mutable HashMap so a test can remove a property; the token property is set only when a token
   * is given.
   */
  private static Map<String, String> catalogProps(LocalRestCatalog server, String stsToken) {
    Map<String, String> props = new HashMap<>(Map.of("uri", server.uri(),
        "io-impl", InMemoryFileIO.class.getName(),
        "rest.auth.type", OdpsAuthManager.class.getName(),
        OdpsAuthProperties.ACCESS_KEY_ID, "id", OdpsAuthProperties.ACCESS_KEY_SECRET, "secret"));
    if (stsToken != null) {
      props.put(OdpsAuthProperties.STS_TOKEN, stsToken);
    }
    return props;
  }

  @Test
  void catalogRequestsArriveSigned() throws Exception {
    // Runs once with a token and once without, each against a new server.
    for (String token : new String[] {"sts-1", null}) {
      try (LocalRestCatalog server = LocalRestCatalog.start(0, Map.of());
          RESTCatalog catalog = new RESTCatalog()) {
        catalog.initialize("odps", catalogProps(server, token));
        catalog.createNamespace(Namespace.of("ns"));
        assertEquals(1, catalog.listNamespaces().size());
        assertEquals(3, server.requests().size());
        for (LocalRestCatalog.Request r : server.requests()) {
          // No region is configured, so the SHA1 form is used: 27 Base64 characters plus one =
          // encode a 20-byte digest.
          assertTrue(r.headers().get("authorization").matches("ODPS id:[A-Za-z0-9+/]{27}="), r.toString());
          assertNotNull(r.headers().get("date"));
          // Without a token the header is absent, so get returns null and equals the null token.
          assertEquals(token, r.headers().get(OdpsAuthProperties.STS_TOKEN_HEADER));
        }
      }
    }
  }

  @Test
  void missingAccessKeyIdIsRefused() throws Exception {
    try (LocalRestCatalog server = LocalRestCatalog.start(0, Map.of());
        RESTCatalog catalog = new RESTCatalog()) {
      Map<String, String> props = catalogProps(server, null);
      props.remove(OdpsAuthProperties.ACCESS_KEY_ID);
      IllegalArgumentException e =
          assertThrows(IllegalArgumentException.class, () -> catalog.initialize("odps", props));
      // The property check fails initialize before any request reaches the server.
      assertEquals("Missing required property odps.auth.access-key-id", e.getMessage());
      assertTrue(server.requests().isEmpty());
    }
  }

  private static HTTPRequest request(HTTPHeaders headers) {
    // Query parameters are given out of order and the base URI carries /api, so the canonical
    // string must sort the query and include the base path; nothing is sent, so the port is never
    // contacted.
    return ImmutableHTTPRequest.builder()
        .baseUri(URI.create("http://127.0.0.1:1/api"))
        .method(HTTPRequest.HTTPMethod.POST)
        .path("v1/namespaces")
        .queryParameters(Map.of("b", "2", "a", "1"))
        .headers(headers)
        .build();
  }

  @Test
  void canonicalRequestCoversContentDateOdpsHeadersAndQuery() throws Exception {
    // No region, so corporation goes unused; no token, so no token header. The headers mix case,
    // add one without the x-odps- prefix, and carry an old Authorization that must be replaced.
    HTTPRequest signed = new OdpsAuthSession(new OdpsRequestSigner("id", "secret", null, "aliyun"), null)
        .authenticate(request(HTTPHeaders.of(Map.of(
            "Content-Type", "application/json", "Content-MD5", "md5", "Date", DATE,
            "X-ODPS-B", "2", "x-odps-a", "1", "X-Other", "x", "Authorization", "Bearer old"))));
    // x-odps- names appear lowercased and sorted, X-Other is left out, and the query is sorted to
    // a=1&b=2.
    String canonical = "POST\nmd5\napplication/json\n" + DATE + "\nx-odps-a:1\nx-odps-b:2\n"
        + "/api/v1/namespaces?a=1&b=2";
    assertEquals("ODPS id:" + b64(hmac("HmacSHA1", "secret".getBytes(), canonical)),
        value(signed, "Authorization"));
    // The old Authorization was replaced rather than kept beside the new one, and the supplied
    // Date was reused rather than a second one added.
    assertEquals(1, signed.headers().entries("Authorization").size());
    assertEquals(1, signed.headers().entries("Date").size());
    assertFalse(signed.headers().contains(OdpsAuthProperties.STS_TOKEN_HEADER));
  }

  @Test
  void regionScopedFormAndAddedDate() throws Exception {
    // An empty corporation gives a scope ending /odps/_v4_request; with no headers the signer must
    // add Date.
    HTTPRequest signed = new OdpsAuthSession(new OdpsRequestSigner("id", "secret", "r1", ""), "tok")
        .authenticate(request(HTTPHeaders.EMPTY));
    String date = value(signed, "Date");
    assertTrue(date.endsWith(" GMT"), date);
    // The expected scope and key are rebuilt from the Date the signer sent, so the test does not
    // depend on the clock.
    String scope = DateTimeFormatter.ofPattern("yyyyMMdd")
        .format(ZonedDateTime.parse(date, DateTimeFormatter.RFC_1123_DATE_TIME)) + "/r1/odps/_v4_request";
    byte[] key = "secret".getBytes();
    for (String part : scope.split("/")) {
      key = hmac("HmacSHA256", key, part);
    }
    // Absent Content-MD5 and Content-Type leave empty lines, and no x-odps- lines appear.
    String canonical = "POST\n\n\n" + date + "\n/api/v1/namespaces?a=1&b=2";
    assertEquals("ODPS id/" + scope + ":" + b64(hmac("HmacSHA256", key, canonical)),
        value(signed, "Authorization"));
    assertEquals("tok", value(signed, OdpsAuthProperties.STS_TOKEN_HEADER));
  }

  private static String value(HTTPRequest request, String name) {
    return request.headers().entries(name).iterator().next().value();
  }

  private static byte[] hmac(String algorithm, byte[] key, String data) throws Exception {
    Mac mac = Mac.getInstance(algorithm);
    mac.init(new SecretKeySpec(key, algorithm));
    return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
  }

  private static String b64(byte[] bytes) {
    return Base64.getEncoder().encodeToString(bytes);
  }
}
