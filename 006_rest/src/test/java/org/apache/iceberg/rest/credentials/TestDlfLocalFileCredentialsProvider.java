/*
 * Tests the provider that reads session credentials from a local JSON token file, built through
 * AwsProperties. Each test writes the file into a temporary directory, resolves credentials, then
 * rewrites or omits the file to check when it is read again, kept cached, or reported missing.
 */
package org.apache.iceberg.rest.credentials;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import org.apache.iceberg.aws.AwsProperties;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.AwsSessionCredentials;

class TestDlfLocalFileCredentialsProvider {
  @TempDir
  Path dir;

  /**
   * The secret and session token are the id with an "s-" or "t-" prefix, so id "first" gives
   * "s-first" and "t-first"; the expiry is now plus validFor.
   */
  private static void writeToken(Path file, String id, Duration validFor) throws Exception {
    Files.writeString(file, String.format(
        "{\"AccessKeyId\":\"%s\",\"AccessKeySecret\":\"s-%s\",\"SecurityToken\":\"t-%s\",\"Expiration\":\"%s\"}",
        id, id, id, Instant.now().plus(validFor)));
  }

  private static AwsCredentialsProvider provider(Path file) {
    return new AwsProperties(Map.of(
        "client.credentials-provider", DlfLocalFileCredentialsProvider.class.getName(),
        "client.credentials-provider.dlf.token-path", file.toString())).restCredentialsProvider();
  }

  @Test
  void tokenFileIsReadOnceWhileFarFromExpiry() throws Exception {
    Path file = dir.resolve("token.json");
    writeToken(file, "first", Duration.ofHours(6));
    AwsSessionCredentials creds = (AwsSessionCredentials) provider(file).resolveCredentials();
    assertEquals("first", creds.accessKeyId());
    assertEquals("s-first", creds.secretAccessKey());
    assertEquals("t-first", creds.sessionToken());
    writeToken(file, "second", Duration.ofHours(6));
    // A new provider over the rewritten file still returns "first", so the token, six hours from
    // expiry, is expected to stay cached beyond one provider instance.
    assertEquals("first", provider(file).resolveCredentials().accessKeyId());
  }

  @Test
  void tokenWithinTheSafetyHourIsReadAgain() throws Exception {
    Path file = dir.resolve("short.json");
    writeToken(file, "first", Duration.ofMinutes(30));
    AwsCredentialsProvider provider = provider(file);
    assertEquals("first", provider.resolveCredentials().accessKeyId());
    writeToken(file, "second", Duration.ofMinutes(30));
    // With 30 minutes left the token lies inside the last hour before expiry, so the same provider
    // is expected to read the file again.
    assertEquals("second", provider.resolveCredentials().accessKeyId());
  }

  @Test
  void missingTokenFileFailsAfterRetries() {
    AwsCredentialsProvider provider = provider(dir.resolve("absent.json"));
    long start = System.nanoTime();
    RuntimeException e = assertThrows(RuntimeException.class, provider::resolveCredentials);
    assertInstanceOf(NoSuchFileException.class, e.getCause());
    // toSeconds truncates, so the retries before the failure must take at least 15 and under 16
    // seconds.
    assertEquals(15, Duration.ofNanos(System.nanoTime() - start).toSeconds());
    assertThrows(IllegalArgumentException.class, () -> DlfLocalFileCredentialsProvider.create(Map.of()));
  }
}
