/*
 * Starts one local REST catalog server for the whole class and checks DLF signing from the
 * receiving side. For openapi, it rebuilds the HMAC-SHA1 string from the received headers. For
 * default, it re-signs the received method and path with DLFDefaultSigner at the received date.
 * Other tests call RESTDLFAuthManager directly: they check how signer and region are chosen from
 * the uri or properties, which settings are rejected, and when a table override gets its own
 * session. Every configuration includes static credentials with a session token.
 */
package org.apache.iceberg.rest.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.apache.iceberg.catalog.Namespace;
import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.rest.HTTPRequest;
import org.apache.iceberg.rest.ImmutableHTTPRequest;
import org.apache.iceberg.rest.RESTCatalog;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import software.amazon.awssdk.auth.credentials.AwsSessionCredentials;
import stubs.catalog.LocalRestCatalog;

/** Catalog requests signed by RESTDLFAuthManager, checked as the receiving server would. */
class TestDLFSigning {
  /**
   * The session token is what makes both signers add a security-token header, which the tests
   * assert.
   */
  private static final Map<String, String> STATIC_CREDENTIALS =
      Map.of("rest.access-key-id", "ak", "rest.secret-access-key", "sk", "rest.session-token", "tok");
  private static LocalRestCatalog server;

  @BeforeAll
  static void start() {
    // One server serves all tests, so requests accumulate and each test reads the latest one at
    // index size() - 1.
    server = LocalRestCatalog.start(0, Map.of());
  }

  @AfterAll
  static void stop() {
    server.close();
  }

  private static RESTCatalog catalog(String signer) {
    Map<String, String> props = new HashMap<>(STATIC_CREDENTIALS);
    props.put("uri", server.uri());
    props.put("rest.auth.type", DLFAuthProperties.AUTH_TYPE_DLF);
    props.put(DLFAuthProperties.SIGNER, signer);
    props.put("rest.signing-region", "cn-shanghai");
    props.put("rest.client.max-retries", "1");
    RESTCatalog catalog = new RESTCatalog();
    catalog.initialize("dlf", props);
    return catalog;
  }

  @Test
  void openApiSignatureVerifiesAtTheServer() throws Exception {
    try (RESTCatalog catalog = catalog("openapi")) {
      catalog.createNamespace(Namespace.of("openapi_ns"));
      // The request is captured right after each call, before the next call replaces it as the
      // latest.
      LocalRestCatalog.Request first = server.requests().get(server.requests().size() - 1);
      catalog.namespaceExists(Namespace.of("openapi_ns"));
      LocalRestCatalog.Request second = server.requests().get(server.requests().size() - 1);

      for (LocalRestCatalog.Request request : List.of(first, second)) {
        Map<String, String> h = request.headers();
        assertEquals("tok", h.get("x-acs-security-token"));
        // Rebuilds the ROA string from the headers the server stored under lowercase names. It
        // starts with the method, then accept, content-md5, content-type and date on their own
        // lines, each empty when absent. Next come the x-acs- headers in sorted name order as
        // name:value, and last the path.
        StringBuilder toSign = new StringBuilder(request.method()).append('\n');
        for (String name : List.of("accept", "content-md5", "content-type", "date")) {
          toSign.append(h.getOrDefault(name, "")).append('\n');
        }
        new TreeMap<>(h).forEach((k, v) -> {
          if (k.startsWith("x-acs-")) {
            toSign.append(k).append(':').append(v).append('\n');
          }
        });
        toSign.append(request.path());
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec("sk".getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        // The expected value is the Base64 of the HMAC-SHA1 over that string, keyed with the
        // secret "sk".
        String expected = Base64.getEncoder().encodeToString(mac.doFinal(toSign.toString().getBytes(StandardCharsets.UTF_8)));
        assertEquals("acs ak:" + expected, h.get("authorization"));
      }
      assertTrue(first.headers().containsKey("content-md5"), "POST body is covered");
      // Different nonces on consecutive calls show the signer makes a new one for each request.
      assertNotEquals(first.headers().get("x-acs-signature-nonce"), second.headers().get("x-acs-signature-nonce"));
    }
  }

  @Test
  void defaultSignatureVerifiesAtTheServer() throws Exception {
    try (RESTCatalog catalog = catalog("default")) {
      catalog.createNamespace(Namespace.of("default_ns"));
      catalog.namespaceExists(Namespace.of("default_ns"));
      LocalRestCatalog.Request request = server.requests().get(server.requests().size() - 1);
      Map<String, String> h = request.headers();
      assertEquals("tok", h.get("x-dlf-security-token"));
      // The signed timestamp is parsed back into an Instant, so the re-sign uses the same date at
      // whole-second precision.
      Instant signedAt =
          DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC).parse(h.get("x-dlf-date"), Instant::from);
      // The server re-signs what it received: method, path and the signed headers.
      HTTPRequest received = ImmutableHTTPRequest.builder()
          .baseUri(URI.create(server.uri()))
          .method(HTTPRequest.HTTPMethod.valueOf(request.method()))
          .path(request.path().substring(1))
          .build();
      // The rebuilt request has no query and no body, so it reproduces the signature only if the
      // signed request had neither.
      Map<String, String> expected = new DLFDefaultSigner("cn-shanghai")
          .sign(received, AwsSessionCredentials.create("ak", "sk", "tok"), signedAt);
      assertEquals(expected.get("Authorization"), h.get("authorization"));
      // The credential scope is the key id, the yyyyMMdd day (the first 8 characters of
      // x-dlf-date), the region, dlf and dlf_request.
      assertTrue(h.get("authorization").startsWith("DLF-HMAC-SHA256 Credential=ak/"
          + h.get("x-dlf-date").substring(0, 8) + "/cn-shanghai/dlf/dlf_request,"));
    }
  }

  private static HTTPRequest request(String path) {
    return ImmutableHTTPRequest.builder()
        .baseUri(URI.create("http://127.0.0.1:1"))
        .method(HTTPRequest.HTTPMethod.GET)
        .path(path)
        .build();
  }

  private static String authorization(Map<String, String> props) {
    Map<String, String> all = new HashMap<>(STATIC_CREDENTIALS);
    all.putAll(props);
    try (RESTDLFAuthManager manager = new RESTDLFAuthManager("dlf")) {
      // Authenticates a GET to v1/config and returns the first Authorization value the catalog
      // session added.
      return manager.catalogSession(null, all).authenticate(request("v1/config")).headers()
          .entries("Authorization").iterator().next().value();
    }
  }

  @Test
  void signerAndRegionFollowTheUri() {
    // The assertions set out these rules. A dlf vpc host gives default signing, with the region
    // read from the host. A dlfnext host gives openapi. An explicit signing region works for a
    // plain uri. A plain uri with no region throws. The signer "sigv4" is rejected, and so are
    // credentials with only an access key id.
    assertTrue(authorization(Map.of("uri", "https://dlf.cn-hangzhou-vpc.aliyuncs.com")).contains("/cn-hangzhou/dlf/"));
    assertTrue(authorization(Map.of("uri", "https://dlfnext.cn-beijing.aliyuncs.com")).startsWith("acs ak:"));
    assertTrue(authorization(Map.of("uri", "http://127.0.0.1:1", "rest.signing-region", "eu-central-1"))
        .contains("/eu-central-1/dlf/"));
    IllegalArgumentException noRegion =
        assertThrows(IllegalArgumentException.class, () -> authorization(Map.of("uri", "http://127.0.0.1:1")));
    assertTrue(noRegion.getMessage().contains("Could not resolve region"));
    assertThrows(IllegalArgumentException.class,
        () -> authorization(Map.of("uri", "http://127.0.0.1:1", DLFAuthProperties.SIGNER, "sigv4")));
    try (RESTDLFAuthManager manager = new RESTDLFAuthManager("dlf")) {
      assertThrows(IllegalArgumentException.class,
          () -> manager.catalogSession(null, Map.of("uri", "http://127.0.0.1:1", "rest.access-key-id", "ak")));
    }
  }

  @Test
  void tableOverridesGetOwnSessionOnlyWhenSigningChanges() {
    Map<String, String> props = new HashMap<>(STATIC_CREDENTIALS);
    props.put("uri", "http://127.0.0.1:1");
    props.put("rest.signing-region", "cn-shanghai");
    try (RESTDLFAuthManager manager = new RESTDLFAuthManager("dlf")) {
      AuthSession parent = manager.catalogSession(null, props);
      TableIdentifier table = TableIdentifier.of("ns", "t");
      // "DEFAULT" in upper case still returns the parent, so the signer name matches regardless of
      // case.
      assertSame(parent, manager.tableSession(table, Map.of(DLFAuthProperties.SIGNER, "DEFAULT"), parent));
      AuthSession openApi = manager.tableSession(table, Map.of(DLFAuthProperties.SIGNER, "openapi"), parent);
      assertNotSame(parent, openApi);
      // A repeated override for the same table returns the cached child, not a new session.
      assertSame(openApi, manager.tableSession(table, Map.of(DLFAuthProperties.SIGNER, "openapi"), parent));
      assertTrue(openApi.authenticate(request("v1/x")).headers().entries("Authorization").iterator().next()
          .value().startsWith("acs ak:"));
      // openapi children warn that retries replay the one-shot nonce unless rest.client.max-retries is 1
      assertTrue(manager.retryWarningEmitted());
    }
  }
}
