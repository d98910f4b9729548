package org.apache.iceberg.rest.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import org.junit.jupiter.api.Test;

class TestDlfUtil {

  @Test
  void aesRoundTripNeedsTheSameKey() {
    String key = AESUtil.generateHash("file:/tmp/cache");
    assertEquals(key, AESUtil.generateHash("file:/tmp/cache"));
    assertNotEquals(key, AESUtil.generateHash("file:/tmp/other"));
    String cipher = AESUtil.encrypt("{\"accessKeyId\":\"a\"}", key);
    assertFalse(cipher.contains("accessKeyId"));
    assertNotEquals(cipher, AESUtil.encrypt("{\"accessKeyId\":\"a\"}", key));
    assertEquals("{\"accessKeyId\":\"a\"}", AESUtil.decrypt(cipher, key));
    assertThrows(IllegalStateException.class, () -> AESUtil.decrypt(cipher, AESUtil.generateHash("x")));
  }

  @Test
  void kmsAesKeyComesFromTheSetting() {
    String old = System.getProperty(AESUtil.KMS_AES_KEY_PROPERTY);
    try {
      System.setProperty(AESUtil.KMS_AES_KEY_PROPERTY, "k1");
      assertEquals("k1", AESUtil.getKmsAesKey());
      System.clearProperty(AESUtil.KMS_AES_KEY_PROPERTY);
      if (System.getenv(AESUtil.KMS_AES_KEY_ENV) == null) {
        IllegalStateException e = assertThrows(IllegalStateException.class, AESUtil::getKmsAesKey);
        assertTrue(e.getMessage().contains(AESUtil.KMS_AES_KEY_PROPERTY));
      }
    } finally {
      if (old != null) {
        System.setProperty(AESUtil.KMS_AES_KEY_PROPERTY, old);
      }
    }
  }

  @Test
  void secretsAreMaskedWhateverTheirCase() {
    Map<String, String> masked = AuthUtil.maskMap(Map.of(
        "fs.oss.accessKeyId", "id", "FS.OSS.ACCESSKEYSECRET", "secret", "fs.oss.securitytoken", "token"));
    assertEquals(Map.of("fs.oss.accessKeyId", "id", "FS.OSS.ACCESSKEYSECRET", "******",
        "fs.oss.securitytoken", "******"), masked);
    assertEquals("v", AuthUtil.maskValue(null, "v"));
  }
}
