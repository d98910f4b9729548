/*
 * Checks that AESUtil.getKmsAesKey returns the system property's value and, with neither property
 * nor environment variable set, throws an error naming the property; the earlier property value is
 * restored afterwards.
 */
package org.apache.iceberg.rest.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TestDlfUtil {

  @Test
  void kmsAesKeyComesOnlyFromTheSetting() {
    String old = System.getProperty(AESUtil.KMS_AES_KEY_PROPERTY);
    try {
      System.setProperty(AESUtil.KMS_AES_KEY_PROPERTY, "k1");
      assertEquals("k1", AESUtil.getKmsAesKey());
      System.clearProperty(AESUtil.KMS_AES_KEY_PROPERTY);
      // The environment can't be changed from Java, so the failure case runs only when the
      // variable is absent.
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
}
