/*
 * Builds DLF signing sessions for a REST catalog from property maps, and derives child sessions
 * for contexts and tables when they override auth-related keys. The properties captured by
 * catalogSession serve as the fallback base and fix the URI. Overrides are overlaid under rules
 * that keep one credential source, then reduced to a sorted auth-only view; that view decides
 * whether the parent can be reused and forms the cache key. Each new session validates static keys
 * and picks a signer from the configured or URI-derived algorithm. Child sessions live in a lazily
 * created cache that close tears down, after which any request for a new cached child session
 * fails.
 */
package org.apache.iceberg.rest.auth;

import java.time.Duration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.iceberg.CatalogProperties;
import org.apache.iceberg.aws.AwsProperties;
import org.apache.iceberg.catalog.SessionCatalog;
import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.relocated.com.google.common.base.Preconditions;
import org.apache.iceberg.rest.RESTClient;
import org.apache.iceberg.rest.RESTUtil;
import org.apache.iceberg.util.PropertyUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RESTDLFAuthManager implements AuthManager {

  private static final Logger LOG = LoggerFactory.getLogger(RESTDLFAuthManager.class);

  /**
   * Read from the catalog properties only to decide whether the openapi signer's retry warning
   * applies.
   */
  private static final String REST_MAX_RETRIES = "rest.client.max-retries";

  /**
   * Presence of any of these keys in a table or context override forces a look at the effective
   * settings. The signer key counts as an override but is normalized separately when settings are
   * compared.
   */
  private static final Set<String> AUTH_PROPERTY_KEYS =
      Set.of(
          DLFAuthProperties.SIGNER,
          "rest.signing-region",
          "rest.access-key-id",
          "rest.secret-access-key",
          "rest.session-token",
          "client.credentials-provider");
  /**
   * Any key with this prefix is an option of the configured credentials provider and is treated as
   * auth-related too.
   */
  private static final String CREDENTIALS_PROVIDER_PREFIX = "client.credentials-provider.";
  /**
   * Takes the region from the label before an optional product label and aliyuncs.com, dropping an
   * optional 'pre-' prefix and a '-vpc' or '-intranet' suffix. For example,
   * cn-hangzhou-vpc.dlf.aliyuncs.com yields cn-hangzhou.
   */
  private static final Pattern REGION_FROM_ALIYUN_HOST =
      Pattern.compile(
          "(?:^|\\.)(?:pre-)?([a-z]+-[a-z]+(?:-\\d+)?)(?:-vpc|-intranet)?\\.(?:[a-z0-9]+\\.)?aliyuncs\\.com$");
  private final String name;
  /**
   * Set by catalogSession and empty until then. It is the fallback base for child sessions and the
   * source of the fixed URI, the retry setting and the cache timeout.
   */
  private Map<String, String> catalogProperties = Map.of();
  /**
   * Created lazily under the manager's lock by cachedChildSession and detached by close.
   */
  private AuthSessionCache sessionCache;
  private volatile boolean closed;
  /**
   * Limits the retry-setting check to the first openapi session built with checking enabled.
   */
  private final AtomicBoolean retryConfigChecked = new AtomicBoolean();
  private volatile boolean retryWarningEmitted;

  public RESTDLFAuthManager(String name) {
    this.name = name;
  }

  @Override
  public AuthSession initSession(RESTClient initClient, Map<String, String> properties) {
    // Built without the retry check, so only the catalog session and child sessions can trigger
    // the warning.
    return newSession(properties, false);
  }

  @Override
  public AuthSession catalogSession(RESTClient sharedClient, Map<String, String> properties) {
    // Stored before the session is built because newSession reads catalogProperties for the retry
    // check.
    this.catalogProperties = properties;
    return newSession(properties, true);
  }

  @Override
  public AuthSession contextualSession(SessionCatalog.SessionContext context, AuthSession parent) {
    // When neither map has an auth-related key, the parent is reused as is, with no validation or
    // merging.
    if (!overridesAuthProperties(context.properties())
        && !overridesAuthProperties(context.credentials())) {
      return parent;
    }
    Map<String, String> base = sessionProperties(parent);
    // Credentials are overlaid on the context properties, so a key present in both takes the
    // credentials value.
    Map<String, String> overrides = mergeOverlay(context.properties(), context.credentials());
    Map<String, String> merged = childProperties(base, overrides);
    SortedMap<String, String> effective = authProperties(merged);
    // Overrides that resolve to the same effective settings reuse the parent, for example
    // repeating the parent's key id or spelling the signer in another case.
    if (effective.equals(authProperties(base))) {
      return parent;
    }
    // The session id is part of the key, so equal settings in different contexts still get
    // separate sessions.
    return cachedChildSession("context:" + context.sessionId() + ":" + cacheKey(effective), merged);
  }

  @Override
  public AuthSession tableSession(
      TableIdentifier table, Map<String, String> properties, AuthSession parent) {
    if (!overridesAuthProperties(properties)) {
      return parent;
    }
    Map<String, String> base = sessionProperties(parent);
    Map<String, String> merged = childProperties(base, properties);
    SortedMap<String, String> effective = authProperties(merged);
    if (effective.equals(authProperties(base))) {
      return parent;
    }
    // No table name is in the key, so tables whose overrides resolve to the same settings share
    // one cached session.
    return cachedChildSession("table:" + cacheKey(effective), merged);
  }

  @Override
  public void close() {
    AuthSessionCache cache;
    // The cache is detached under the lock so cachedChildSession sees closed at once, but it is
    // closed outside the lock.
    synchronized (this) {
      this.closed = true;
      cache = this.sessionCache;
      this.sessionCache = null;
    }
    if (cache != null) {
      cache.close();
    }
  }

  String name() {
    return name;
  }

  private DLFAuthSession newSession(Map<String, String> properties, boolean checkRetries) {
    // Partial static key sets are rejected before anything is built, so a bad override fails when
    // the session is created.
    checkStaticCredentialsComplete(properties);
    String uri = properties.get(CatalogProperties.URI);
    DLFRequestSigner signer = buildSigner(properties, uri);
    // compareAndSet lets only the first qualifying openapi session inspect catalogProperties; the
    // result is kept for retryWarningEmitted().
    if (checkRetries && signer instanceof DLFOpenApiSigner && retryConfigChecked.compareAndSet(false, true)) {
      this.retryWarningEmitted = warnIfRetriesEnabled(catalogProperties);
    }
    // The full property map is stored on the session, so later table or context overrides layer on
    // it rather than on the catalog defaults.
    return new DLFAuthSession(signer, new AwsProperties(properties), properties);
  }

  private Map<String, String> sessionProperties(AuthSession parent) {
    // A DLF parent carries its own properties, so a table session under a context session inherits
    // the context overrides. Any other parent, or one with no stored properties, falls back to the
    // catalog properties.
    if (parent instanceof DLFAuthSession) {
      Map<String, String> props = ((DLFAuthSession) parent).sessionProperties();
      if (!props.isEmpty()) {
        return props;
      }
    }
    return catalogProperties;
  }

  private Map<String, String> childProperties(
      Map<String, String> base, Map<String, String> overrides) {
    Map<String, String> merged = mergeOverlay(base, overrides);
    // The URI always comes from the catalog, so overrides can't change it or the algorithm derived
    // from it. With no catalog URI, any URI from base or overrides is dropped.
    String catalogUri = catalogProperties.get(CatalogProperties.URI);
    if (catalogUri != null) {
      merged.put(CatalogProperties.URI, catalogUri);
    } else {
      merged.remove(CatalogProperties.URI);
    }

    return merged;
  }

  /**
   * Only auth-related keys are checked: none may be null, and the four credential-source keys may
   * not be empty. An empty signer or region is allowed and falls back to URI-based resolution.
   */
  private static void validateAuthOverrides(Map<String, String> overrides) {
    for (Map.Entry<String, String> entry : overrides.entrySet()) {
      String key = entry.getKey();
      if (!AUTH_PROPERTY_KEYS.contains(key) && !key.startsWith(CREDENTIALS_PROVIDER_PREFIX)) {
        continue;
      }

      Preconditions.checkArgument(
          entry.getValue() != null, "Invalid auth override %s: null value", key);
      boolean sourceKey =
          key.equals("client.credentials-provider")
              || key.equals("rest.access-key-id")
              || key.equals("rest.secret-access-key")
              || key.equals("rest.session-token");
      Preconditions.checkArgument(
          !sourceKey || !entry.getValue().isEmpty(), "Invalid auth override %s: empty value", key);
    }
  }

  @SuppressWarnings("checkstyle:CyclomaticComplexity")
  private static Map<String, String> mergeOverlay(
      Map<String, String> base, Map<String, String> overrides) {
    // A new mutable map is always returned, so childProperties can edit the result without
    // touching base.
    Map<String, String> inherited = base == null ? Map.of() : base;
    Map<String, String> merged = new HashMap<>(inherited);
    if (overrides != null && !overrides.isEmpty()) {
      validateAuthOverrides(overrides);
      boolean overridesProviderClass = overrides.containsKey("client.credentials-provider");
      boolean overridesStaticKeys =
          overrides.containsKey("rest.access-key-id")
              || overrides.containsKey("rest.secret-access-key")
              || overrides.containsKey("rest.session-token");
      // Any new credential source removes all inherited static keys, so a new key id is never
      // paired with an inherited secret or token.
      if (overridesProviderClass || overridesStaticKeys) {
        merged.remove("rest.access-key-id");
        merged.remove("rest.secret-access-key");
        merged.remove("rest.session-token");
      }

      // drop the inherited provider and its options when the override switches credential source
      String inheritedClass = inherited.get("client.credentials-provider");
      String overrideClass = overrides.get("client.credentials-provider");
      // && binds tighter than ||. The provider is unseated when only static keys are overridden,
      // or when a different class replaces an inherited one. Example: inherited provider A with
      // option client.credentials-provider.role and override provider B removes both before B is
      // added; overriding with A again keeps the inherited options.
      boolean unseatsProvider =
          overridesStaticKeys && !overridesProviderClass
              || overrideClass != null && inheritedClass != null && !overrideClass.equals(inheritedClass);
      if (unseatsProvider) {
        merged
            .keySet()
            .removeIf(
                key ->
                    key.equals("client.credentials-provider")
                        || key.startsWith(CREDENTIALS_PROVIDER_PREFIX));
      }

      // Overrides go in last, so their own provider options survive even after the inherited ones
      // were removed.
      merged.putAll(overrides);
    }

    return merged;
  }

  /**
   * Form-encoding the sorted map gives the same string for the same settings regardless of the
   * input map's iteration order.
   */
  private static String cacheKey(SortedMap<String, String> authProperties) {
    return RESTUtil.encodeFormData(authProperties);
  }

  private static boolean overridesAuthProperties(Map<String, String> overrides) {
    if (overrides == null || overrides.isEmpty()) {
      return false;
    }

    for (String key : overrides.keySet()) {
      if (AUTH_PROPERTY_KEYS.contains(key) || key.startsWith(CREDENTIALS_PROVIDER_PREFIX)) {
        return true;
      }
    }

    return false;
  }

  /**
   * The raw signer value is left out and replaced by the normalized algorithm, so an explicit
   * 'OpenAPI' and one derived from a URI containing dlfnext compare equal. The URI itself is not
   * in the result.
   */
  private static SortedMap<String, String> authProperties(Map<String, String> properties) {
    TreeMap<String, String> relevant = new TreeMap<>();
    for (Map.Entry<String, String> entry : properties.entrySet()) {
      if (AUTH_PROPERTY_KEYS.contains(entry.getKey())
              && !DLFAuthProperties.SIGNER.equals(entry.getKey())
          || entry.getKey().startsWith(CREDENTIALS_PROVIDER_PREFIX)) {
        relevant.put(entry.getKey(), entry.getValue());
      }
    }

    relevant.put(DLFAuthProperties.SIGNER, signerAlgorithm(properties));
    return relevant;
  }

  private static String signerAlgorithm(Map<String, String> properties) {
    String algorithm = properties.get(DLFAuthProperties.SIGNER);
    if (algorithm == null || algorithm.isEmpty()) {
      // With no usable signer setting the URI decides, and a missing URI yields the default
      // algorithm.
      algorithm = parseSigningAlgoFromUri(properties.get(CatalogProperties.URI));
    }

    return algorithm.toLowerCase(Locale.ROOT);
  }

  /**
   * Allowed combinations are none, key id plus secret, or all three. A secret or token without a
   * key id, or a key id without a secret, is rejected.
   */
  private static void checkStaticCredentialsComplete(Map<String, String> properties) {
    String accessKeyId = properties.get("rest.access-key-id");
    String secretAccessKey = properties.get("rest.secret-access-key");
    String sessionToken = properties.get("rest.session-token");
    Preconditions.checkArgument(
        sessionToken == null || accessKeyId != null,
        "Invalid static credentials: %s is set but %s is missing",
        "rest.session-token",
        "rest.access-key-id");
    Preconditions.checkArgument(
        secretAccessKey == null || accessKeyId != null,
        "Invalid static credentials: %s is set but %s is missing",
        "rest.secret-access-key",
        "rest.access-key-id");
    Preconditions.checkArgument(
        accessKeyId == null || secretAccessKey != null,
        "Invalid static credentials: %s is set but %s is missing",
        "rest.access-key-id",
        "rest.secret-access-key");
  }

  private AuthSession cachedChildSession(String key, Map<String, String> properties) {
    synchronized (this) {
      // Checked under the same lock that close uses, so no session is added once the cache has
      // been detached.
      Preconditions.checkState(!closed, "Cannot create sessions: manager is closed");
      if (sessionCache == null) {
        // The timeout is read from the catalog properties only when the first child session
        // creates the cache.
        long timeoutMs =
            PropertyUtil.propertyAsLong(
                catalogProperties,
                "auth.session-timeout-ms",
                CatalogProperties.AUTH_SESSION_TIMEOUT_MS_DEFAULT);
        sessionCache = new AuthSessionCache(name, Duration.ofMillis(timeoutMs));
      }

      return sessionCache.cachedSession(key, k -> newSession(properties, true));
    }
  }

  boolean retryWarningEmitted() {
    return retryWarningEmitted;
  }

  @SuppressWarnings("CatchBlockLogException")
  private static boolean warnIfRetriesEnabled(Map<String, String> properties) {
    String maxRetries = properties.get(REST_MAX_RETRIES);
    boolean retriesEnabled;
    try {
      // An unset or unparsable value counts as retries enabled. Only values of 1 or less, after
      // trimming, silence the warning: '1' or '0' gives false, '3' gives true.
      retriesEnabled = maxRetries == null || Integer.parseInt(maxRetries.trim()) > 1;
    } catch (NumberFormatException e) {
      retriesEnabled = true;
    }

    if (retriesEnabled) {
      LOG.warn(
          "DLF openapi (ROA HMAC-SHA1) signer signs each request once with a one-shot"
              + " x-acs-signature-nonce, but '{}' is {}: in-process retries resend the"
              + " byte-identical request and the POP gateway's anti-replay rejects the reused"
              + " nonce (SignatureNonceUsed), turning transient errors into auth failures. Set"
              + " {}=1 to disable in-process retries.",
          REST_MAX_RETRIES,
          maxRetries == null ? "unset (default 5)" : "'" + maxRetries + "'",
          REST_MAX_RETRIES);
    }

    return retriesEnabled;
  }

  private static String resolveRegion(Map<String, String> properties, String uri) {
    // A non-empty explicit region wins; otherwise it comes from the catalog host, and if both fail
    // the session cannot be built.
    String configured = properties.get("rest.signing-region");
    if (configured != null && !configured.isEmpty()) {
      return configured;
    }

    String host = hostOf(uri);
    if (host != null) {
      Matcher matcher = REGION_FROM_ALIYUN_HOST.matcher(host);
      if (matcher.find()) {
        return matcher.group(1);
      }
    }

    throw new IllegalArgumentException(
        String.format(
            "Could not resolve region: set %s or use an *.aliyuncs.com catalog uri that"
                + " includes the region",
            "rest.signing-region"));
  }

  private static String hostOf(String uri) {
    if (uri == null || uri.isEmpty()) {
      return null;
    }

    String host = uri.toLowerCase(Locale.ROOT);
    int schemeEnd = host.indexOf("://");
    if (schemeEnd >= 0) {
      host = host.substring(schemeEnd + 3);
    }

    int pathStart = host.indexOf('/');
    if (pathStart >= 0) {
      host = host.substring(0, pathStart);
    }

    int portStart = host.indexOf(':');
    if (portStart >= 0) {
      host = host.substring(0, portStart);
    }

    return host;
  }

  private static DLFRequestSigner buildSigner(Map<String, String> properties, String uri) {
    String algorithm = signerAlgorithm(properties);
    switch (algorithm) {
      case "openapi":
        return new DLFOpenApiSigner();
      case "default":
        // Only the default signer needs a region, so a missing region fails only for that
        // algorithm.
        return new DLFDefaultSigner(resolveRegion(properties, uri));
      default:
        throw new IllegalArgumentException(
            String.format(
                "Unknown DLF signing algorithm '%s'. Supported: %s, %s",
                algorithm, "openapi", "default"));
    }
  }

  static String parseSigningAlgoFromUri(String uri) {
    // This is a case-insensitive substring test: any URI mentioning dlfnext selects openapi, and a
    // null URI selects default.
    if (uri != null && uri.toLowerCase(Locale.ROOT).contains("dlfnext")) {
      return "openapi";
    } else {
      return "default";
    }
  }
}
