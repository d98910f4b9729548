/*
 * Stands in for Aliyun STS's AssumeRoleWithServiceIdentity (API 2015-04-01) on 127.0.0.1 over
 * HTTPS (see RpcServer for the checks, LoopbackTls for the trust store). It issues fresh temporary
 * keys for the requested role: AccessKeyId "STS.<random>", a random secret, a SecurityToken naming
 * the role, session and account, Expiration = now + DurationSeconds (default 3600), ISO-8601 UTC.
 * The role must belong to the account it is assumed for (RoleArn acs:ram::<AssumeRoleFor>:role/...).
 *
 * Use: try (StsServer sts = StsServer.start(Map.of("ak", "secret"))) { sts.endpoint(); sts.requests(); }
 */
package stubs.dlf;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

public final class StsServer extends RpcServer {
  private final SecureRandom random = new SecureRandom();

  private StsServer(Map<String, String> accessKeys) {
    super(accessKeys, "2015-04-01");
  }

  /** Serves callers signing with one of the given AccessKeyId -> AccessKeySecret pairs. */
  public static StsServer start(Map<String, String> accessKeys) {
    StsServer server = new StsServer(accessKeys);
    return server.listen(server);
  }

  @Override
  Map<String, Object> answer(String action, Map<String, String> params) {
    if (!"AssumeRoleWithServiceIdentity".equals(action)) {
      throw new RpcError(404, "InvalidAction.NotFound", "Specified api is not found, please check your url and method.");
    }
    String roleArn = required(params, "RoleArn");
    String account = required(params, "AssumeRoleFor");
    String session = required(params, "RoleSessionName");
    if (!roleArn.startsWith("acs:ram::" + account + ":role/")) {
      throw new RpcError(400, "InvalidParameter.RoleArn", "The role " + roleArn + " is not in account " + account + ".");
    }
    long seconds = Long.parseLong(params.getOrDefault("DurationSeconds", "3600"));
    String expiration = Instant.now().plusSeconds(seconds).truncatedTo(ChronoUnit.SECONDS).toString();
    Map<String, Object> credentials = new HashMap<>();
    credentials.put("AccessKeyId", "STS." + randomHex(12));
    credentials.put("AccessKeySecret", randomHex(20));
    credentials.put("SecurityToken", Base64.getEncoder().encodeToString(
        (roleArn + "/" + session + "|" + account + "|" + expiration + "|" + randomHex(8)).getBytes(StandardCharsets.UTF_8)));
    credentials.put("Expiration", expiration);
    String roleName = roleArn.substring(roleArn.lastIndexOf('/') + 1);
    Map<String, Object> answer = new HashMap<>();
    answer.put("Credentials", credentials);
    answer.put("AssumedRoleUser", Map.of("Arn", "acs:ram::" + account + ":assumed-role/" + roleName + "/" + session,
        "AssumedRoleId", randomHex(8) + ":" + session));
    return answer;
  }

  private String randomHex(int bytes) {
    byte[] value = new byte[bytes];
    random.nextBytes(value);
    return HexFormat.of().formatHex(value);
  }
}
