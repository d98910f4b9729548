/*
 * Shared part of the STS and KMS stand-ins: Aliyun's RPC protocol as aliyun-java-sdk-core 4.7.3
 * sends it over HTTPS. Parameters come from the query string and a form body; the request must
 * name a known AccessKeyId, carry an unused SignatureNonce, the API version and a valid HMAC-SHA1
 * Signature (Base64 of HMAC-SHA1 with key "<secret>&" over
 * "<METHOD>&%2F&" + percentEncode(sorted, percent-encoded "name=value" pairs joined by "&")).
 * Answers and errors are JSON ({RequestId, HostId, Code, Message} on errors).
 */
package stubs.dlf;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

abstract class RpcServer extends LoopbackServer {
  private final Map<String, String> accessKeys;
  private final String version;
  private final Set<String> nonces = ConcurrentHashMap.newKeySet();

  RpcServer(Map<String, String> accessKeys, String version) {
    super(true);
    this.accessKeys = Map.copyOf(accessKeys);
    this.version = version;
  }

  /** The host:port the SDK is pointed at (dlf.sts-endpoint / dlf.kms-endpoint). */
  public String endpoint() {
    return "127.0.0.1:" + port();
  }

  /** The answer to an authenticated call, or an RpcError. */
  abstract Map<String, Object> answer(String action, Map<String, String> params);

  static final class RpcError extends RuntimeException {
    final int status;
    final String code;

    RpcError(int status, String code, String message) {
      super(message);
      this.status = status;
      this.code = code;
    }
  }

  static String required(Map<String, String> params, String name) {
    String value = params.get(name);
    if (value == null || value.isEmpty()) {
      throw new RpcError(400, "MissingParameter", "The input parameter \"" + name + "\" that is mandatory is not supplied.");
    }
    return value;
  }

  @Override
  void handle(HttpExchange exchange) throws IOException {
    String requestId = UUID.randomUUID().toString().toUpperCase();
    Map<String, Object> answer;
    int status = 200;
    try {
      Map<String, String> params = new TreeMap<>();
      parse(exchange.getRequestURI().getRawQuery(), params);
      parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
      String signature = params.remove("Signature");
      String secret = accessKeys.get(params.get("AccessKeyId"));
      if (secret == null) {
        throw new RpcError(404, "InvalidAccessKeyId.NotFound", "Specified access key is not found.");
      }
      String stringToSign = exchange.getRequestMethod() + "&" + encode("/") + "&" + encode(params.entrySet().stream()
          .map(e -> encode(e.getKey()) + "=" + encode(e.getValue())).collect(Collectors.joining("&")));
      if (!"HMAC-SHA1".equals(params.get("SignatureMethod")) || !hmacSha1(secret + "&", stringToSign).equals(signature)) {
        throw new RpcError(400, "SignatureDoesNotMatch",
            "Specified signature is not matched with our calculation. server string to sign is:" + stringToSign);
      }
      if (!nonces.add(required(params, "SignatureNonce"))) {
        throw new RpcError(400, "SignatureNonceUsed", "Specified signature nonce was used already.");
      }
      // Timestamp is never checked here, so a stale or missing timestamp passes, while the real
      // RPC APIs reject requests whose Timestamp is absent or too old.
      if (!version.equals(params.get("Version"))) {
        throw new RpcError(400, "InvalidVersion", "Specified parameter Version is not valid.");
      }
      answer = answer(required(params, "Action"), params);
    } catch (RpcError e) {
      status = e.status;
      answer = new TreeMap<>(Map.of("Code", e.code, "Message", e.getMessage(), "HostId", endpoint()));
    }
    answer.put("RequestId", requestId);
    // Replies are always JSON whatever the Format parameter says, while the real RPC APIs answer
    // in XML when Format is XML or left out.
    send(exchange, status, "application/json", JSON.writeValueAsString(answer));
  }

  private static void parse(String form, Map<String, String> params) throws UnsupportedEncodingException {
    if (form == null || form.isEmpty()) {
      return;
    }
    for (String pair : form.split("&")) {
      int eq = pair.indexOf('=');
      String name = eq < 0 ? pair : pair.substring(0, eq);
      params.put(URLDecoder.decode(name, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
    }
  }

  private static String encode(String value) {
    return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
  }

  private static String hmacSha1(String key, String data) {
    try {
      Mac mac = Mac.getInstance("HmacSHA1");
      mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
      return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }
}
