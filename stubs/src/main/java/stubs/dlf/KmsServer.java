/*
 * Stands in for Aliyun KMS's Decrypt (API 2016-01-20) on 127.0.0.1 over HTTPS (see RpcServer for
 * the checks, LoopbackTls for the trust store). The server holds a random AES-256 key made at
 * start; encrypt(plaintext) gives a CiphertextBlob (Base64 of IV + AES-GCM ciphertext) that
 * Decrypt turns back into {Plaintext, KeyId, KeyVersionId}. A blob made by another server or
 * altered fails with 400 Rejected.InvalidCiphertext.
 *
 * Use: try (KmsServer kms = KmsServer.start(Map.of("ak", "secret"))) { kms.endpoint(); kms.encrypt("x"); }
 */
package stubs.dlf;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class KmsServer extends RpcServer {
  private final String keyId = UUID.randomUUID().toString();
  private final String keyVersionId = UUID.randomUUID().toString();
  private final SecureRandom random = new SecureRandom();
  private final SecretKey key;

  private KmsServer(Map<String, String> accessKeys) {
    super(accessKeys, "2016-01-20");
    try {
      KeyGenerator generator = KeyGenerator.getInstance("AES");
      generator.init(256);
      key = generator.generateKey();
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Serves callers signing with one of the given AccessKeyId -> AccessKeySecret pairs. */
  public static KmsServer start(Map<String, String> accessKeys) {
    KmsServer server = new KmsServer(accessKeys);
    return server.listen(server);
  }

  /** A CiphertextBlob under this server's key that its Decrypt returns as the plaintext. */
  public String encrypt(String plaintext) {
    try {
      byte[] iv = new byte[12];
      random.nextBytes(iv);
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
      byte[] sealed = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
      return Base64.getEncoder().encodeToString(ByteBuffer.allocate(12 + sealed.length).put(iv).put(sealed).array());
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  Map<String, Object> answer(String action, Map<String, String> params) {
    if (!"Decrypt".equals(action)) {
      throw new RpcError(404, "InvalidAction.NotFound", "Specified api is not found, please check your url and method.");
    }
    String plaintext;
    try {
      byte[] blob = Base64.getDecoder().decode(required(params, "CiphertextBlob"));
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, blob, 0, 12));
      plaintext = new String(cipher.doFinal(blob, 12, blob.length - 12), StandardCharsets.UTF_8);
    } catch (GeneralSecurityException | IllegalArgumentException e) {
      throw new RpcError(400, "Rejected.InvalidCiphertext", "The CiphertextBlob is invalid: " + e.getMessage());
    }
    Map<String, Object> answer = new HashMap<>();
    answer.put("Plaintext", plaintext);
    answer.put("KeyId", keyId);
    answer.put("KeyVersionId", keyVersionId);
    return answer;
  }
}
