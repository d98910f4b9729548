/*
 * Computes the Authorization header, and a Date header when missing, for Iceberg REST requests.
 * sign fixes the date, builds the canonical string through canonicalString, and signs it either
 * with HMAC-SHA1 under the raw secret or, when a region is set, with HMAC-SHA256 under a key
 * chained through the scope parts. The canonical string uses the exact Date text that goes out, so
 * a server rebuilding it from the received headers gets the same bytes.
 */
package org.apache.iceberg.odps.auth;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.apache.iceberg.rest.HTTPHeaders;
import org.apache.iceberg.rest.HTTPRequest;

/**
 * Signs Iceberg REST requests with the MaxCompute scheme: {@code Authorization: ODPS
 * <accessId>:<signature>}, an HMAC-SHA1 over the canonical request (method, Content-MD5,
 * Content-Type, Date, the {@code x-odps-} headers sorted by name, then the resource path with its
 * sorted query). With a region, the region-scoped form {@code ODPS <accessId>/<scope>:<signature>}:
 * scope {@code <yyyyMMdd>/<region>/odps/<corporation>_v4_request}, signed with HMAC-SHA256 under a
 * key derived from the secret through each scope part.
 */
public final class OdpsRequestSigner {
  static final String AUTHORIZATION = "Authorization";
  static final String DATE = "Date";
  private static final String ODPS_PREFIX = "x-odps-";
  private static final DateTimeFormatter SCOPE_DATE = DateTimeFormatter.ofPattern("yyyyMMdd");

  private final String accessId;
  private final String accessKey;
  private final String region;
  /**
   * Used only in the region-scoped form; an empty value gives a scope ending in /odps/_v4_request.
   */
  private final String corporation;

  public OdpsRequestSigner(String accessId, String accessKey, String region, String corporation) {
    this.accessId = accessId;
    this.accessKey = accessKey;
    this.region = region;
    this.corporation = corporation;
  }

  /** The headers the signed request carries: Date when the request has none, and Authorization. */
  public Map<String, String> sign(HTTPRequest request) {
    Map<String, String> signed = new LinkedHashMap<>();
    String date = header(request.headers(), DATE);
    ZonedDateTime time;
    // header returns an empty string when Date is absent; then the current UTC time is formatted
    // in RFC 1123 form and sent. A Date that is present must parse in that form, or parse throws.
    if (date.isEmpty()) {
      time = ZonedDateTime.now(ZoneOffset.UTC);
      date = DateTimeFormatter.RFC_1123_DATE_TIME.format(time);
      signed.put(DATE, date);
    } else {
      time = ZonedDateTime.parse(date, DateTimeFormatter.RFC_1123_DATE_TIME);
    }

    String canonical = canonicalString(request, date);
    String authorization;
    if (region == null || region.isEmpty()) {
      // A SHA1 digest is 20 bytes, which Base64 encodes to 28 characters ending in one =.
      authorization = accessId + ":" + base64(hmac("HmacSHA1", utf8(accessKey), canonical));
    } else {
      // Converting to UTC makes the scope day the UTC day of the instant, whatever offset the Date
      // header carried.
      String scope = SCOPE_DATE.format(time.withZoneSameInstant(ZoneOffset.UTC)) + "/" + region
          + "/odps/" + corporation + "_v4_request";
      byte[] key = utf8(accessKey);
      // For a region without a slash the scope splits into four parts, date, region, odps and the
      // corporation suffix, and each HMAC output becomes the key for the next part.
      for (String part : scope.split("/")) {
        key = hmac("HmacSHA256", key, part);
      }
      authorization = accessId + "/" + scope + ":" + base64(hmac("HmacSHA256", key, canonical));
    }
    signed.put(AUTHORIZATION, "ODPS " + authorization);
    return signed;
  }

  /**
   * Method, Content-MD5, Content-Type and date each take one line, empty when the header is
   * absent. x-odps- headers follow as lowercased name:value lines sorted by the TreeMap, so two
   * differing only in case leave one entry. Then comes the raw path, keeping percent escapes, and
   * the query sorted by key, where a null value leaves the key alone.
   */
  String canonicalString(HTTPRequest request, String date) {
    HTTPHeaders headers = request.headers();
    StringBuilder builder = new StringBuilder()
        .append(request.method().name()).append('\n')
        .append(header(headers, "Content-MD5")).append('\n')
        .append(header(headers, "Content-Type")).append('\n')
        .append(date).append('\n');
    Map<String, String> odpsHeaders = new TreeMap<>();
    for (HTTPHeaders.HTTPHeader h : headers.entries()) {
      String name = h.name().toLowerCase();
      if (name.startsWith(ODPS_PREFIX)) {
        odpsHeaders.put(name, h.value());
      }
    }
    odpsHeaders.forEach((name, value) -> builder.append(name).append(':').append(value).append('\n'));

    builder.append(request.requestUri().getRawPath());
    Map<String, String> query = new TreeMap<>(request.queryParameters());
    if (!query.isEmpty()) {
      builder.append('?').append(query.entrySet().stream()
          .map(e -> e.getValue() == null ? e.getKey() : e.getKey() + "=" + e.getValue())
          .collect(Collectors.joining("&")));
    }
    return builder.toString();
  }

  /**
   * Takes the first entry when a header repeats.
   */
  private static String header(HTTPHeaders headers, String name) {
    Set<HTTPHeaders.HTTPHeader> found = headers.entries(name);
    return found.isEmpty() ? "" : found.iterator().next().value();
  }

  private static byte[] utf8(String value) {
    return value.getBytes(StandardCharsets.UTF_8);
  }

  private static String base64(byte[] bytes) {
    return Base64.getEncoder().encodeToString(bytes);
  }

  private static byte[] hmac(String algorithm, byte[] key, String data) {
    try {
      // A new Mac per call, since a Mac holds state between init and doFinal; a missing algorithm
      // surfaces as an unchecked exception.
      Mac mac = Mac.getInstance(algorithm);
      mac.init(new SecretKeySpec(key, algorithm));
      return mac.doFinal(utf8(data));
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException("Cannot sign with " + algorithm, e);
    }
  }
}
