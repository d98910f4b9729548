/*
 * Signs one request and returns the headers to send: the date, the body hash and an optional token
 * header are gathered in name order, folded into a canonical request and a string to sign, and
 * signed with a chained HMAC key. The returned map holds those signed headers plus Authorization.
 * The same instant feeds both the x-dlf-date header and the scope date. For that reason, anyone
 * holding the received date, method, path, query, body and credentials can recompute the
 * signature, which the tests rely on.
 */
package org.apache.iceberg.rest.auth;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HexFormat;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.iceberg.rest.HTTPRequest;
import org.apache.iceberg.rest.RESTUtil;

import software.amazon.awssdk.auth.credentials.AwsCredentials;

/**
 * Region-scoped HMAC-SHA256 signing. The canonical request (method, path, sorted query, the signed
 * x-dlf-* headers and the body's SHA-256) is hashed into a string to sign with the date and the
 * scope date/region/dlf/dlf_request; the key is derived from the secret through the date, region
 * and service. The session token, when there is one, is sent and signed as x-dlf-security-token.
 */
public final class DLFDefaultSigner implements DLFRequestSigner {

  static final String ALGORITHM = "DLF-HMAC-SHA256";
  private static final String SERVICE = "dlf";
  private static final String TERMINATOR = "dlf_request";
  private static final DateTimeFormatter DATE_TIME =
      DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC);
  private static final DateTimeFormatter DATE =
      DateTimeFormatter.ofPattern("yyyyMMdd").withZone(ZoneOffset.UTC);

  private final String region;

  public DLFDefaultSigner(String region) {
    this.region = region;
  }

  @Override
  public Map<String, String> sign(HTTPRequest request, AwsCredentials credentials, Instant now) {
    String body = request.encodedBody();
    // The TreeMap keeps header names in lexical order, so the header lines and the SignedHeaders
    // list agree: x-dlf-content-sha256, then x-dlf-date, then x-dlf-security-token.
    TreeMap<String, String> signed = new TreeMap<>();
    signed.put("x-dlf-date", DATE_TIME.format(now));
    // A null body is hashed as the empty string, so a request without a body and one with an empty
    // body get the same hash.
    signed.put("x-dlf-content-sha256", hex(sha256(body == null ? "" : body)));
    String token = DLFRequestSigner.sessionToken(credentials);
    if (token != null) {
      signed.put("x-dlf-security-token", token);
    }

    // With a token, this gives "x-dlf-content-sha256;x-dlf-date;x-dlf-security-token"; without
    // one, the last name is absent.
    String signedHeaders = String.join(";", signed.keySet());
    // The header block holds one line per signed header, with trimmed values. With no query
    // parameters, the third part is an empty string, which still leaves an empty line between path
    // and headers.
    String canonicalRequest =
        String.join(
            "\n",
            request.method().name(),
            request.requestUri().getRawPath(),
            canonicalQuery(request.queryParameters()),
            signed.entrySet().stream().map(e -> e.getKey() + ":" + e.getValue().trim()).collect(Collectors.joining("\n")),
            signedHeaders,
            signed.get("x-dlf-content-sha256"));
    // For example, an instant on 2 Jan in region cn-shanghai gives
    // "yyyyMMdd/cn-shanghai/dlf/dlf_request", with that day's digits in place of the pattern.
    String scope = String.join("/", DATE.format(now), region, SERVICE, TERMINATOR);
    String stringToSign =
        String.join("\n", ALGORITHM, signed.get("x-dlf-date"), scope, hex(sha256(canonicalRequest)));

    // The first key is the UTF-8 bytes of "DLF" followed by the secret. Each later HMAC uses the
    // previous output as its key, so the final key depends on day, region, service and terminator,
    // in that order.
    byte[] key = hmac(("DLF" + credentials.secretAccessKey()).getBytes(StandardCharsets.UTF_8), DATE.format(now));
    key = hmac(key, region);
    key = hmac(key, SERVICE);
    key = hmac(key, TERMINATOR);
    String signature = hex(hmac(key, stringToSign));

    // The result is built as a new map, so the Authorization entry is added without touching the
    // map the signature was computed from.
    Map<String, String> headers = new TreeMap<>(signed);
    headers.put(
        "Authorization",
        ALGORITHM + " Credential=" + credentials.accessKeyId() + "/" + scope
            + ",SignedHeaders=" + signedHeaders + ",Signature=" + signature);
    return headers;
  }

  @Override
  public String identifier() {
    return "default";
  }

  private static String canonicalQuery(Map<String, String> query) {
    // Parameters are sorted by their raw names before both names and values go through
    // RESTUtil.encodeString and are joined with "&". An empty map gives an empty string.
    return new TreeMap<>(query).entrySet().stream()
        .map(e -> RESTUtil.encodeString(e.getKey()) + "=" + RESTUtil.encodeString(e.getValue()))
        .collect(Collectors.joining("&"));
  }

  private static byte[] sha256(String text) {
    try {
      return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
    } catch (GeneralSecurityException e) {
      // Lookup failures are rethrown unchecked, so sign declares no checked exception.
      throw new IllegalStateException(e);
    }
  }

  private static byte[] hmac(byte[] key, String data) {
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(key, "HmacSHA256"));
      return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  private static String hex(byte[] bytes) {
    // HexFormat.of() formats in lowercase, so hashes and the signature are lowercase hex.
    return HexFormat.of().formatHex(bytes);
  }
}
