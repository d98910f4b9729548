/*
 * Signs one request in the ROA style with the com.aliyuncs composer and HMAC-SHA1 signer, both
 * held as static instances shared by every DLFOpenApiSigner. It starts from the composer's fresh
 * sign parameters, then adds Date from the given instant, the request's Accept and Content-Type,
 * an MD5 of any body and an optional token. Next it composes and signs the string, and finally
 * adds Authorization to the returned map.
 */
package org.apache.iceberg.rest.auth;

import com.aliyuncs.auth.HmacSHA1Signer;
import com.aliyuncs.auth.RoaSignatureComposer;
import com.aliyuncs.auth.Signer;
import com.aliyuncs.http.FormatType;
import com.aliyuncs.http.MethodType;
import com.aliyuncs.utils.ParameterHelper;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.iceberg.rest.HTTPHeaders;
import org.apache.iceberg.rest.HTTPRequest;

import software.amazon.awssdk.auth.credentials.AwsCredentials;

/**
 * ROA HMAC-SHA1 signing, composed by the Aliyun SDK core: Date, Accept, Content-Type,
 * Content-MD5 of the body and the x-acs-* headers (with a fresh x-acs-signature-nonce per call)
 * are signed with the request path and sorted query into "Authorization: acs key:signature".
 */
public final class DLFOpenApiSigner implements DLFRequestSigner {

  private static final RoaSignatureComposer COMPOSER = new RoaSignatureComposer();
  private static final Signer SIGNER = new HmacSHA1Signer();

  @Override
  public Map<String, String> sign(HTTPRequest request, AwsCredentials credentials, Instant now) {
    // The composer gets a new empty map on each call, so no signing parameters carry over between
    // requests. Copying its result into a HashMap keeps the later puts on a map this method owns.
    Map<String, String> headers =
        new HashMap<>(COMPOSER.refreshSignParameters(new HashMap<>(), SIGNER, credentials.accessKeyId(), FormatType.JSON));
    headers.put("Date", ParameterHelper.getRFC2616Date(Date.from(now)));
    copyHeader(request.headers(), "Accept", headers);
    copyHeader(request.headers(), "Content-Type", headers);
    String body = request.encodedBody();
    // With no body, no Content-MD5 is set. The test verifier then puts an empty line in its place.
    if (body != null) {
      headers.put("Content-MD5", ParameterHelper.md5Sum(body.getBytes(StandardCharsets.UTF_8)));
    }
    String token = DLFRequestSigner.sessionToken(credentials);
    if (token != null) {
      headers.put("x-acs-security-token", token);
    }

    // The string to sign covers the method, the raw path, the query parameters and the headers
    // gathered so far. Authorization, added afterwards, is not itself signed.
    String stringToSign =
        COMPOSER.composeStringToSign(
            MethodType.valueOf(request.method().name()),
            request.requestUri().getRawPath(),
            SIGNER,
            request.queryParameters(),
            headers,
            new HashMap<>());
    String signature = SIGNER.signString(stringToSign, credentials.secretAccessKey());
    headers.put("Authorization", COMPOSER.getAuthorization(SIGNER, credentials.accessKeyId(), signature));
    return headers;
  }

  @Override
  public String identifier() {
    return "openapi";
  }

  private static void copyHeader(HTTPHeaders from, String name, Map<String, String> to) {
    // Only the first value of a repeated header is copied. A header absent from the request is
    // left out, not sent empty.
    from.entries(name).stream().findFirst().ifPresent(header -> to.put(name, header.value()));
  }
}
