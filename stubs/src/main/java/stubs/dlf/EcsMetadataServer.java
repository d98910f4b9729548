/*
 * Stands in for the ECS instance metadata service's RAM role credentials on 127.0.0.1 over HTTP:
 * GET <url()> answers the instance's role name; GET <url()><role> answers fresh temporary keys
 * {AccessKeyId "STS.<random>", AccessKeySecret, SecurityToken, Expiration (now + 6 h, ISO-8601 UTC),
 * LastUpdated, Code "Success"}; any other path, e.g. another role, is 404.
 *
 * Use: try (EcsMetadataServer ecs = EcsMetadataServer.start("MyRole")) { ecs.url(); ecs.requests(); }
 */
package stubs.dlf;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;

public final class EcsMetadataServer extends LoopbackServer {
  private static final String BASE = "/latest/meta-data/Ram/security-credentials/";
  private final String roleName;
  private final SecureRandom random = new SecureRandom();

  private EcsMetadataServer(String roleName) {
    super(false);
    this.roleName = roleName;
  }

  public static EcsMetadataServer start(String roleName) {
    EcsMetadataServer server = new EcsMetadataServer(roleName);
    return server.listen(server);
  }

  /** The metadata URL (dlf.token-ecs-metadata-url), ending in "/". */
  public String url() {
    return "http://127.0.0.1:" + port() + BASE;
  }

  @Override
  void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    if (!"GET".equals(exchange.getRequestMethod())) {
      send(exchange, 405, "text/plain", "Method Not Allowed");
    } else if (path.equals(BASE) || path.equals(BASE.substring(0, BASE.length() - 1))) {
      send(exchange, 200, "text/plain", roleName);
    } else if (path.equals(BASE + roleName)) {
      Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
      Map<String, String> token = new LinkedHashMap<>();
      token.put("AccessKeyId", "STS." + randomHex(12));
      token.put("AccessKeySecret", randomHex(20));
      token.put("Expiration", now.plus(6, ChronoUnit.HOURS).toString());
      token.put("SecurityToken", Base64.getEncoder().encodeToString(
          (roleName + "|" + now + "|" + randomHex(8)).getBytes(StandardCharsets.UTF_8)));
      token.put("LastUpdated", now.toString());
      token.put("Code", "Success");
      send(exchange, 200, "application/json", JSON.writeValueAsString(token));
    } else {
      send(exchange, 404, "text/plain", "Not Found: " + path);
    }
  }

  private String randomHex(int bytes) {
    byte[] value = new byte[bytes];
    random.nextBytes(value);
    return HexFormat.of().formatHex(value);
  }
}
