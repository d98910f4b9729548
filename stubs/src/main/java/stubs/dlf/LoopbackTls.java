/*
 * TLS for the STS and KMS stand-ins (aliyun-java-sdk-core calls them over HTTPS): a self-signed
 * certificate for IP 127.0.0.1 made at first use, and a trust store holding it plus the trust
 * store in force (javax.net.ssl.trustStore, else the JDK's cacerts). That store is written to a
 * temporary file and set as javax.net.ssl.trustStore / trustStorePassword / trustStoreType, which
 * the SDK's TrustManagerFactory.init(null) reads, so the servers must start before the clients.
 */
package stubs.dlf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Collections;
import java.util.TimeZone;
import java.util.UUID;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

final class LoopbackTls {
  private static SSLContext context;

  private LoopbackTls() {}

  /**
   * Unlike a real service certificate, this one is self-signed and generated once per process. It
   * is valid from one hour before to 30 days after its creation.
   */
  static synchronized SSLContext context() {
    if (context == null) {
      try {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        Certificate cert = selfSigned(keys);
        char[] password = UUID.randomUUID().toString().toCharArray();
        KeyStore serverStore = KeyStore.getInstance("PKCS12");
        serverStore.load(null, null);
        serverStore.setKeyEntry("loopback", keys.getPrivate(), password, new Certificate[] {cert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(serverStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        trust(cert);
        context = ssl;
      } catch (Exception e) {
        throw new IllegalStateException("Cannot set up TLS for the loopback servers", e);
      }
    }
    return context;
  }

  private static void trust(Certificate cert) throws Exception {
    String current = System.getProperty("javax.net.ssl.trustStore",
        System.getProperty("java.home") + "/lib/security/cacerts");
    String currentPassword = System.getProperty("javax.net.ssl.trustStorePassword");
    KeyStore store = KeyStore.getInstance(new File(current),
        currentPassword == null ? null : currentPassword.toCharArray());
    KeyStore trust = KeyStore.getInstance("PKCS12");
    trust.load(null, null);
    for (String alias : Collections.list(store.aliases())) {
      if (store.isCertificateEntry(alias)) {
        trust.setCertificateEntry(alias, store.getCertificate(alias));
      }
    }
    trust.setCertificateEntry("stubs-dlf-loopback", cert);
    File file = File.createTempFile("stubs-dlf-truststore", ".p12");
    file.deleteOnExit();
    String password = UUID.randomUUID().toString();
    try (OutputStream out = new FileOutputStream(file)) {
      trust.store(out, password.toCharArray());
    }
    // These properties apply to the whole JVM, so any later TLS client that builds its trust from
    // them trusts the loopback certificate alongside the copied entries. Private-key entries from
    // the original store are not copied.
    System.setProperty("javax.net.ssl.trustStore", file.getAbsolutePath());
    System.setProperty("javax.net.ssl.trustStorePassword", password);
    System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
  }

  /** An X.509 v3 certificate, CN and subjectAltName IP 127.0.0.1, signed SHA256withRSA by its own key. */
  private static Certificate selfSigned(KeyPair keys) throws Exception {
    byte[] sha256WithRsa = der(0x30, der(0x06, bytes(0x2A, 0x86, 0x48, 0x86, 0xF7, 0x0D, 0x01, 0x01, 0x0B)),
        der(0x05));
    byte[] name = der(0x30, der(0x31, der(0x30, der(0x06, bytes(0x55, 0x04, 0x03)),
        der(0x0C, "127.0.0.1".getBytes("US-ASCII")))));
    SimpleDateFormat utc = new SimpleDateFormat("yyMMddHHmmss'Z'");
    utc.setTimeZone(TimeZone.getTimeZone("UTC"));
    long now = System.currentTimeMillis();
    byte[] validity = der(0x30, der(0x17, utc.format(new Date(now - 3_600_000L)).getBytes("US-ASCII")),
        der(0x17, utc.format(new Date(now + 30L * 86_400_000L)).getBytes("US-ASCII")));
    byte[] altNames = der(0x30, der(0x87, bytes(127, 0, 0, 1)), der(0x82, "localhost".getBytes("US-ASCII")));
    byte[] extensions = der(0xA3, der(0x30, der(0x30, der(0x06, bytes(0x55, 0x1D, 0x11)), der(0x04, altNames))));
    byte[] tbs = der(0x30, der(0xA0, der(0x02, bytes(2))),
        der(0x02, new BigInteger(64, new SecureRandom()).add(BigInteger.ONE).toByteArray()),
        sha256WithRsa, name, validity, name, keys.getPublic().getEncoded(), extensions);
    Signature signer = Signature.getInstance("SHA256withRSA");
    signer.initSign(keys.getPrivate());
    signer.update(tbs);
    byte[] signature = signer.sign();
    byte[] bitString = new byte[signature.length + 1];
    System.arraycopy(signature, 0, bitString, 1, signature.length);
    byte[] cert = der(0x30, tbs, sha256WithRsa, der(0x03, bitString));
    return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cert));
  }

  private static byte[] bytes(int... values) {
    byte[] result = new byte[values.length];
    for (int i = 0; i < values.length; i++) {
      result[i] = (byte) values[i];
    }
    return result;
  }

  /** A DER tag-length-value with the parts concatenated as its value. */
  private static byte[] der(int tag, byte[]... parts) {
    ByteArrayOutputStream value = new ByteArrayOutputStream();
    for (byte[] part : parts) {
      value.writeBytes(part);
    }
    int length = value.size();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(tag);
    if (length < 0x80) {
      out.write(length);
    } else {
      int octets = length < 0x100 ? 1 : length < 0x10000 ? 2 : 3;
      out.write(0x80 | octets);
      for (int i = octets - 1; i >= 0; i--) {
        out.write(length >> (8 * i));
      }
    }
    out.writeBytes(value.toByteArray());
    return out.toByteArray();
  }
}
