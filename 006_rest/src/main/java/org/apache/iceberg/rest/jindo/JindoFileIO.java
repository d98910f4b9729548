/*
 * Routes Iceberg file reads, writes, listings and deletes for oss and s3 locations to Jindo file
 * systems. initialize stores the catalog properties, copies them merged with the storage
 * credential config into the Hadoop Configuration, and then builds the per-instance hadoopOptions
 * map from fs.* credential keys and an optional dlf.oss-endpoint. Every path operation asks
 * getOrCreateFileSystem, which looks in a static cache shared by all instances. The cache key is a
 * snapshot of hadoopOptions plus the path's scheme and authority, and a miss creates and
 * initializes a new file system. Credentials reach hadoopOptions only inside initialize, so
 * setCredentials has to be called before it.
 */
package org.apache.iceberg.rest.jindo;

import com.aliyun.jindodata.common.JindoHadoopSystem;
import com.aliyun.jindodata.oss.JindoOssFileSystem;
import com.aliyun.jindodata.s3.JindoS3FileSystem;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalNotification;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileAlreadyExistsException;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.LocatedFileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RemoteIterator;
import org.apache.iceberg.DataFile;
import org.apache.iceberg.DeleteFile;
import org.apache.iceberg.ManifestFile;
import org.apache.iceberg.exceptions.AlreadyExistsException;
import org.apache.iceberg.exceptions.NotFoundException;
import org.apache.iceberg.exceptions.RuntimeIOException;
import org.apache.iceberg.hadoop.HadoopInputFile;
import org.apache.iceberg.hadoop.HadoopOutputFile;
import org.apache.iceberg.io.BulkDeletionFailureException;
import org.apache.iceberg.io.FileInfo;
import org.apache.iceberg.io.InputFile;
import org.apache.iceberg.io.OutputFile;
import org.apache.iceberg.io.PositionOutputStream;
import org.apache.iceberg.io.SeekableInputStream;
import org.apache.iceberg.io.StorageCredential;
import org.apache.iceberg.relocated.com.google.common.base.Preconditions;
import org.apache.iceberg.relocated.com.google.common.collect.ImmutableList;
import org.apache.iceberg.relocated.com.google.common.collect.ImmutableMap;
import org.apache.iceberg.relocated.com.google.common.collect.Lists;
import org.apache.iceberg.relocated.com.google.common.collect.Maps;
import org.apache.iceberg.relocated.com.google.common.collect.Streams;
import org.apache.iceberg.rest.io.SupportsHadoopFileSystem;
import org.apache.iceberg.rest.util.AuthUtil;
import org.apache.iceberg.rest.util.BulkDeleteExecutor;
import org.apache.iceberg.rest.util.SerializableConfSupplier;
import org.apache.iceberg.util.Pair;
import org.apache.iceberg.util.SerializableMap;
import org.apache.iceberg.util.SerializableSupplier;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Jindo FileSystem based implementation of FileIO for OSS and S3 storages.
 *
 * <p>Hadoop options are built from the storage credential config ({@code fs.*} keys). If {@code
 * dlf.oss-endpoint} is set, it overrides {@code fs.oss.endpoint} and must point to an Aliyun OSS
 * endpoint (host suffix {@code .aliyuncs.com}).
 */
public class JindoFileIO implements DlfInnerFileIO, SupportsHadoopFileSystem {
  private static final Logger LOG = LoggerFactory.getLogger(JindoFileIO.class);
  /**
   * Configuration key passed together with conf() to BulkDeleteExecutor when deleteFiles runs.
   */
  private static final String DELETE_FILE_PARALLELISM = "iceberg.hadoop.delete-file-parallelism";
  private static final String DELETE_FILE_POOL_NAME = "iceberg-hadoopfileio-delete";
  /**
   * User-facing property for specifying the OSS endpoint used by the Jindo FileIO. When set, it
   * supersedes {@link #FS_OSS_ENDPOINT_KEY}.
   */
  private static final String DLF_OSS_ENDPOINT_KEY = "dlf.oss-endpoint";

  /**
   * Hadoop option that a non-empty, accepted dlf.oss-endpoint is written into inside
   * hadoopOptions.
   */
  private static final String FS_OSS_ENDPOINT_KEY = "fs.oss.endpoint";

  /**
   * Volatile because getConf creates it lazily with double-checked locking, so a write made under
   * the lock is seen by threads reading outside it. It stays null until setConf, serializeConfWith
   * or the first getConf.
   */
  private volatile SerializableSupplier<Configuration> hadoopConf;
  /**
   * Catalog properties from initialize, empty until then; in properties() they win over credential
   * config on equal keys.
   */
  private SerializableMap<String, String> properties = SerializableMap.copyOf(ImmutableMap.of());
  /**
   * Replaced by setCredentials; its configs are merged by storageCredentialConfig, with later
   * credentials winning on duplicate keys.
   */
  private List<StorageCredential> storageCredentials = Lists.newArrayList();

  /**
   * Only credential keys starting with one of these prefixes are copied into hadoopOptions.
   */
  private static final String[] CONFIG_PREFIXES = {"fs."};

  /** Maps lower-cased credential keys to the exact case expected by the Hadoop config. */
  private static final Map<String, String> CASE_SENSITIVE_KEYS =
      new HashMap<String, String>() {
        {
          // Keyed by the lower-cased form, so a credential key in any case, such as
          // FS.OSS.ACCESSKEYID, is rewritten to fs.oss.accessKeyId before it is stored.
          put("fs.oss.accessKeyId".toLowerCase(), "fs.oss.accessKeyId");
          put("fs.oss.accessKeySecret".toLowerCase(), "fs.oss.accessKeySecret");
          put("fs.oss.securityToken".toLowerCase(), "fs.oss.securityToken");
        }
      };

  // Cached file systems expire after this long without access.
  private static final long FS_CACHE_EXPIRE_MINUTES = 60L;
  /**
   * Caps the cache shared by every instance at 100 file systems; past that, entries are evicted
   * and closed by the removal listener.
   */
  private static final int FS_CACHE_MAX_SIZE = 100;

  /** Cache of file systems; evicted entries are closed. */
  private static final Cache<CacheKey, Pair<JindoHadoopSystem, String>> CACHE =
      CacheBuilder.newBuilder()
          .expireAfterAccess(FS_CACHE_EXPIRE_MINUTES, TimeUnit.MINUTES)
          .maximumSize(FS_CACHE_MAX_SIZE)
          .removalListener(
              (RemovalNotification<CacheKey, Pair<JindoHadoopSystem, String>> notification) -> {
                // Guava calls this listener for expiry, size eviction and replacement alike, and
                // the file system is closed in each case.
                if (notification.getValue() != null) {
                  try {
                    notification.getValue().first().close();
                    LOG.info(
                        "Closed evicted JindoFileSystem: scheme={}, authority={}",
                        notification.getKey().scheme,
                        notification.getKey().authority);
                  } catch (IOException e) {
                    // The close failure is only logged, so an eviction never makes the cache call
                    // that triggered it fail.
                    LOG.warn("Failed to close evicted JindoFileSystem", e);
                  }
                }
              })
          .build();

  /**
   * Options laid over a copy of conf() when a file system is created; a copy of this map is also
   * part of the cache key, so different option values lead to different cached file systems.
   */
  private final Map<String, String> hadoopOptions;

  /**
   * Leaves hadoopConf null, so getConf builds a default Configuration on first use.
   */
  public JindoFileIO() {
    this((SerializableSupplier<Configuration>) null);
  }

  public JindoFileIO(Configuration hadoopConf) {
    this(new SerializableConfSupplier(hadoopConf));
  }

  /**
   * Seeds hadoopOptions with the Jindo OSS implementation classes, a read position buffer size and
   * a simple credentials provider; a credential config carrying the same fs.* key replaces these
   * values during initialize.
   */
  public JindoFileIO(SerializableSupplier<Configuration> hadoopConf) {
    this.hadoopConf = hadoopConf;

    hadoopOptions = new ConcurrentHashMap<>();
    hadoopOptions.put("fs.oss.impl", "com.aliyun.jindodata.oss.JindoOssFileSystem");
    hadoopOptions.put("fs.AbstractFileSystem.oss.impl", "com.aliyun.jindodata.oss.OSS");
    hadoopOptions.put("fs.oss.read.position.buffer.size", "8388608");
    hadoopOptions.put(
        "fs.oss.credentials.provider",
        "com.aliyun.jindodata.oss.auth.SimpleCredentialsProvider");
  }

  /**
   * Same as getConf; used by deleteFiles and by file system creation.
   */
  public Configuration conf() {
    return getConf();
  }

  /**
   * Initialize File IO from catalog properties and storage credentials. The properties returned by
   * {@link #properties()}, which include both catalog properties and storage credential
   * configuration, are copied into the Hadoop configuration.
   *
   * <p>{@code dlf.oss-endpoint} is the user-facing key for the OSS endpoint. It is mapped to the
   * Hadoop {@code fs.oss.endpoint} option internally and takes precedence over any {@code
   * fs.oss.endpoint} found in the storage credential config.
   *
   * @param props catalog properties and credential configuration
   */
  @Override
  public void initialize(Map<String, String> props) {
    // The order matters: properties are stored first so properties() can merge them, then copied
    // into the conf so buildStorageHadoopOptions sees dlf.oss-endpoint and already-set keys, and
    // only then are the options built.
    this.properties = SerializableMap.copyOf(props);
    // Every merged key is set on the Configuration, not only fs.* ones, so the credential fs.*
    // keys are present in the conf before the options are built.
    properties().forEach(getConf()::set);
    buildStorageHadoopOptions();
  }

  @Override
  public InputFile newInputFile(String path) {
    // path() drops user info for the file system lookup, while the original string stays the file
    // location.
    JindoHadoopSystem fs = getFileSystem(path(path));
    return HadoopInputFile.fromLocation(path, fs);
  }

  /**
   * The caller-supplied length is handed to HadoopInputFile together with the looked-up file
   * system.
   */
  public InputFile newInputFile(String path, long length) {
    JindoHadoopSystem fs = getFileSystem(path(path));
    return HadoopInputFile.fromLocation(path, length, fs);
  }

  public InputFile newInputFile(DataFile file) {
    // Files with key metadata are refused with IllegalArgumentException; the length comes from
    // fileSizeInBytes.
    Preconditions.checkArgument(
        file.keyMetadata() == null,
        "Cannot decrypt data file: %s (use EncryptingFileIO)",
        file.location());
    JindoHadoopSystem fs = getFileSystem(path(file.location()));
    return HadoopInputFile.fromLocation(file.location(), file.fileSizeInBytes(), fs);
  }

  public InputFile newInputFile(DeleteFile file) {
    Preconditions.checkArgument(
        file.keyMetadata() == null,
        "Cannot decrypt delete file: %s (use EncryptingFileIO)",
        file.location());
    JindoHadoopSystem fs = getFileSystem(path(file.location()));
    return HadoopInputFile.fromLocation(file.location(), file.fileSizeInBytes(), fs);
  }

  public InputFile newInputFile(ManifestFile manifest) {
    LOG.debug("Loading manifest file: {}", manifest.path());
    // Manifests with key metadata are refused; the length comes from manifest.length().
    Preconditions.checkArgument(
        manifest.keyMetadata() == null,
        "Cannot decrypt manifest: %s (use EncryptingFileIO)",
        manifest.path());
    JindoHadoopSystem fs = getFileSystem(path(manifest.path()));
    return HadoopInputFile.fromLocation(manifest.path(), manifest.length(), fs);
  }

  @Override
  public OutputFile newOutputFile(String path) {
    JindoHadoopSystem fs = getFileSystem(path(path));
    // The output Path is built from the raw string, not from the normalized path used to choose
    // the file system.
    return HadoopOutputFile.fromPath(new Path(path), fs);
  }

  @Override
  public void deleteFile(String path) {
    Path toDelete = new Path(path);
    JindoHadoopSystem fs = getFileSystem(path(path));
    try {
      // The boolean returned by delete is not checked, so only an IOException is reported as a
      // failure.
      fs.delete(toDelete, false /* not recursive */);
    } catch (IOException e) {
      throw new RuntimeIOException(e, "Failed to delete file: %s", path);
    }
  }

  /**
   * Get the properties used to initialize this FileIO instance. Returns both catalog properties and
   * storage credential configuration properties.
   */
  public Map<String, String> properties() {
    Map<String, String> credentialProps = storageCredentialConfig();

    // Merge credential properties with existing properties (catalog properties take precedence)
    Map<String, String> mergedProps = Maps.newHashMap(credentialProps);
    // Example: credential fs.oss.endpoint=a and catalog fs.oss.endpoint=b merge to b. A new copy
    // is built on every call, so credentials set later show up here.
    mergedProps.putAll(properties); // Catalog properties override credential properties

    return SerializableMap.copyOf(mergedProps);
  }

  public void setConf(Configuration conf) {
    this.hadoopConf = new SerializableConfSupplier(conf);
  }

  public Configuration getConf() {
    // Double-checked locking: the second null test under the lock stops two threads from each
    // installing a default Configuration.
    if (hadoopConf == null) {
      synchronized (this) {
        if (hadoopConf == null) {
          this.hadoopConf = new SerializableConfSupplier(new Configuration());
        }
      }
    }
    return hadoopConf.get();
  }

  public void serializeConfWith(
      Function<Configuration, SerializableSupplier<Configuration>> confSerializer) {
    // Calls getConf first, so a default Configuration is created if none exists before it is
    // wrapped.
    this.hadoopConf = confSerializer.apply(getConf());
  }

  @Override
  public Iterable<FileInfo> listPrefix(String prefix) {
    Path prefixToList = new Path(prefix);
    JindoHadoopSystem fs = getFileSystem(path(prefix));

    // Lazy: listFiles runs each time iterator() is called on the returned Iterable, so every
    // iteration lists the prefix again and sees current contents.
    return () -> {
      try {
        // Recursive listing returns files from all subdirectories under the prefix, but no
        // directory entries.
        return Streams.stream(new AdaptingIterator<LocatedFileStatus>(fs.listFiles(prefixToList, true)))
            .map(
                fileStatus ->
                    new FileInfo(
                        fileStatus.getPath().toString(),
                        fileStatus.getLen(),
                        fileStatus.getModificationTime()))
            .iterator();
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    };
  }

  @Override
  public void deletePrefix(String prefix) {
    Path prefixToDelete = new Path(prefix);
    JindoHadoopSystem fs = getFileSystem(path(prefix));

    try {
      // Recursive, so everything under the prefix is removed in one call.
      fs.delete(prefixToDelete, true /* recursive */);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  @Override
  public void deleteFiles(Iterable<String> pathsToDelete) throws BulkDeletionFailureException {
    // Atomic because the failure callback may run on the delete pool's threads.
    AtomicInteger failureCount = new AtomicInteger(0);
    BulkDeleteExecutor.runBulkDelete(DELETE_FILE_POOL_NAME, conf(), DELETE_FILE_PARALLELISM,
            pathsToDelete,
            this::deleteFile,
            (f, e) -> {
              LOG.error("Failure during bulk delete on file: {} ", f, e);
              failureCount.incrementAndGet();
            }
    );

    // Raised only after every path has been tried, and it carries the failure count rather than
    // the failed paths.
    if (failureCount.get() != 0) {
      throw new BulkDeletionFailureException(failureCount.get());
    }
  }

  private void buildStorageHadoopOptions() {
    Map<String, String> storageProps = storageCredentialConfig();
    // Keys come from the merged credential config, so if two credentials share a key the later
    // one's value is the one processed here.
    for (String key : storageProps.keySet()) {
      for (String prefix : CONFIG_PREFIXES) {
        if (key.startsWith(prefix)) {
          String value = storageProps.get(key);
          // The key variable is replaced, so the conf check and the stored option use the
          // canonical case.
          if (CASE_SENSITIVE_KEYS.containsKey(key.toLowerCase())) {
            key = CASE_SENSITIVE_KEYS.get(key.toLowerCase());
          }
          // Because initialize copied every merged property into the conf, this lookup is non-null
          // for every credential key. For keys outside the overwrite list, the stored value is the
          // conf value, which is the catalog value when the catalog sets the same key.
          if (getConf().get(key) != null && !isNeedOverwrite(key)) {
            LOG.info(
                "Ignoring storage property entry for {} as it is already set to {}",
                key,
                AuthUtil.maskValue(key, getConf().get(key)));
            // The conf value, not the credential value, becomes the option here.
            hadoopOptions.put(key, getConf().get(key));
          } else {
            hadoopOptions.put(key, value);
          }
          LOG.info(
              "Adding config entry for {} as {} to Hadoop config",
              key,
              AuthUtil.maskValue(key, hadoopOptions.get(key)));
        }
      }
    }

    // dlf.oss-endpoint explicitly set by the client takes priority over any fs.oss.endpoint
    // from the credentials.
    String userOssEndpoint = getConf().get(DLF_OSS_ENDPOINT_KEY);
    // An empty value counts as unset and leaves fs.oss.endpoint as the credentials gave it.
    if (userOssEndpoint != null && !userOssEndpoint.isEmpty()) {
      // Only Aliyun OSS hosts are accepted, so credentials are not sent to arbitrary hosts.
      if (!isAllowedOssEndpoint(userOssEndpoint)) {
        throw new IllegalArgumentException(
            DLF_OSS_ENDPOINT_KEY + " must point to an Aliyun OSS endpoint "
                + "(host ending in .aliyuncs.com), got: " + userOssEndpoint);
      }
      LOG.info(
          "User explicitly set {} = {}, overriding {}",
          DLF_OSS_ENDPOINT_KEY,
          userOssEndpoint,
          FS_OSS_ENDPOINT_KEY);
      // Written after the loop, so it replaces any fs.oss.endpoint that came from the credentials.
      hadoopOptions.put(FS_OSS_ENDPOINT_KEY, userOssEndpoint);
    }
  }

  /**
   * Returns {@code true} if {@code endpoint} (optionally with an http:// or https:// scheme prefix)
   * points to a host ending with {@code .aliyuncs.com}.
   */
  private static boolean isAllowedOssEndpoint(String endpoint) {
    try {
      // Prepend a scheme if the user supplied a bare host, so we can parse the URI host.
      String withScheme =
          (endpoint.startsWith("http://") || endpoint.startsWith("https://"))
              ? endpoint
              : "https://" + endpoint;
      // URI.create throws IllegalArgumentException on bad syntax, and getHost is null when no host
      // can be parsed; both give false.
      String host = URI.create(withScheme).getHost();
      return host != null && host.toLowerCase().endsWith(".aliyuncs.com");
    } catch (IllegalArgumentException e) {
      // Malformed endpoint string: treat as not allowed.
      return false;
    }
  }

  /**
   * Matching ignores case, so these four keys always take the credential value even when the conf
   * already holds one.
   */
  private boolean isNeedOverwrite(String key) {
    // Credentials and endpoint from storage props always replace those in the config,
    // regardless of key case.
    return "fs.oss.accessKeyId".equalsIgnoreCase(key)
        || "fs.oss.accessKeySecret".equalsIgnoreCase(key)
        || "fs.oss.securityToken".equalsIgnoreCase(key)
        || "fs.oss.endpoint".equalsIgnoreCase(key);
  }

  @Override
  public void setCredentials(List<StorageCredential> credentials) {
    // A null list is refused; null entries inside it are kept and later skipped by
    // storageCredentialConfig.
    Preconditions.checkArgument(credentials != null, "Invalid storage credentials: null");
    // copy credentials in case the provided list is immutable
    this.storageCredentials = Lists.newArrayList(credentials);
  }

  /**
   * Returns an immutable snapshot, so callers cannot change the stored list.
   */
  public List<StorageCredential> credentials() {
    if (storageCredentials == null) {
      return ImmutableList.of();
    }
    try {
      // ImmutableList.copyOf rejects null elements, so one null entry makes this method return an
      // empty list instead of the other credentials.
      return ImmutableList.copyOf(storageCredentials);
    } catch (NullPointerException e) {
      return ImmutableList.of();
    }
  }

  private Map<String, String> storageCredentialConfig() {
    // storageCredentials may be null or contain null entries (e.g. after deserialization),
    // so handle both cases without throwing.
    if (storageCredentials == null) {
      return ImmutableMap.of();
    }
    // Create a defensive copy, then filter out null entries
    List<StorageCredential> credentialsCopy;
    try {
      // Copying first means the stream below works on a snapshot even if setCredentials swaps the
      // list meanwhile.
      credentialsCopy = Lists.newArrayList(storageCredentials);
    } catch (NullPointerException e) {
      return ImmutableMap.of();
    }
    // Null credentials are skipped; on a duplicate key the merge function keeps the later
    // credential's value.
    return credentialsCopy.stream()
        .filter(Objects::nonNull)
        .map(StorageCredential::config)
        .flatMap(map -> map.entrySet().stream())
        .collect(
            Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (existing, replacement) -> replacement));
  }

  @Override
  public SeekableInputStream newInStream(String file) {
    Path path = new Path(file);
    try {
      // Uses the raw path without path(), so the cache key includes any user info in the
      // authority.
      return new DlfSeekableInputStream(getFileSystem(path).open(path));
    } catch (FileNotFoundException e) {
      throw new NotFoundException(e, "Failed to open input stream for file: %s", path);
    } catch (IOException e) {
      throw new RuntimeIOException(e, "Failed to open input stream for file: %s", path);
    }
  }

  @Override
  public PositionOutputStream newOutStream(String file, boolean overwrite) {
    Path path = new Path(file);
    try {
      // With overwrite false and an existing file, Hadoop's FileAlreadyExistsException is turned
      // into Iceberg's AlreadyExistsException.
      return new DlfPositionOutputStream(getFileSystem(path).create(path, overwrite));
    } catch (FileAlreadyExistsException e) {
      throw new AlreadyExistsException(e, "Path already exists: %s", path);
    } catch (IOException e) {
      throw new RuntimeIOException(e, "Failed to create file: %s", path);
    }
  }

  /**
   * Lets a Hadoop RemoteIterator feed Streams.stream by turning its IOExceptions into
   * UncheckedIOException.
   */
  private static class AdaptingIterator<E> implements Iterator<E>, RemoteIterator<E> {
    private final RemoteIterator<E> delegate;

    AdaptingIterator(RemoteIterator<E> delegate) {
      this.delegate = delegate;
    }

    @Override
    public boolean hasNext() {
      try {
        return delegate.hasNext();
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }

    @Override
    public E next() {
      try {
        return delegate.next();
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
  }

  /** FileSystem cache key combining hadoop options, scheme and authority. */
  private static class CacheKey {
    /**
     * A private copy taken at lookup; equals compares contents, so instances with equal options,
     * scheme and authority share one file system.
     */
    private final Map<String, String> options;
    private final String scheme;
    private final String authority;

    private CacheKey(Map<String, String> options, String scheme, String authority) {
      this.options = options;
      this.scheme = scheme;
      this.authority = authority;
    }

    @SuppressWarnings("checkstyle:NeedBraces")
    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      CacheKey cacheKey = (CacheKey) o;
      return Objects.equals(options, cacheKey.options)
          && Objects.equals(scheme, cacheKey.scheme)
          && Objects.equals(authority, cacheKey.authority);
    }

    @Override
    public int hashCode() {
      return Objects.hash(options, scheme, authority);
    }
  }

  @Override
  public JindoHadoopSystem getFileSystem(Path path) {
    // The system type kept in the cached pair is dropped here.
    return getFileSystemPair(path).first();
  }

  /** Returns the cached file system for the path together with its system type. */
  private Pair<JindoHadoopSystem, String> getFileSystemPair(Path path) {
    return getOrCreateFileSystem(path);
  }

  /** Get the hadoop FileSystem from the cache, creating it if absent. */
  private Pair<JindoHadoopSystem, String> getOrCreateFileSystem(Path path) {
    final String scheme = path.toUri().getScheme();
    final String authority = path.toUri().getAuthority();

    Supplier<Pair<JindoHadoopSystem, String>> supplier =
        () -> {
          // A fresh copy, so the options never change the Configuration shared through conf().
          Configuration conf = new Configuration(conf());
          hadoopOptions.forEach(conf::set);
          URI fsUri = path.toUri();
          if (scheme == null && authority == null) {
            // With neither scheme nor authority, the file system URI falls back to the configured
            // default file system.
            fsUri = FileSystem.getDefaultUri(conf);
          } else if (scheme != null && authority == null) {
            URI defaultUri = FileSystem.getDefaultUri(conf);
            if (scheme.equals(defaultUri.getScheme())
                && defaultUri.getAuthority() != null) { // use default authority if available
              fsUri = defaultUri;
            }
          }
          JindoHadoopSystem fileSystem;
          // The choice uses the path's own scheme, so anything other than oss or s3, including no
          // scheme, is rejected.
          if ("oss".equals(scheme)) {
            fileSystem = new JindoOssFileSystem();
          } else if ("s3".equals(scheme)) {
            fileSystem = new JindoS3FileSystem();
          } else {
            throw new RuntimeException("Unsupported scheme for Jindo FileSystem: " + scheme);
          }
          try {
            fileSystem.initialize(fsUri, conf);
          } catch (IOException e) {
            throw new UncheckedIOException(e);
          }
          return Pair.of(fileSystem, fileSystem.getSysType(path).getSysType());
        };
    try {
      // A new HashMap copy keeps later changes to hadoopOptions from altering a key already in the
      // cache; errors from the supplier, such as an unsupported scheme, come back wrapped.
      return CACHE.get(new CacheKey(new HashMap<>(hadoopOptions), scheme, authority), supplier::get);
    } catch (Exception e) {
      throw new UncheckedIOException(new IOException("Failed to create FileSystem", e));
    }
  }

  protected Path path(String pathString) {
    Path path = new Path(pathString);
    URI uri = path.toUri();
    String scheme = uri.getScheme();
    // Paths carrying user info are rebuilt from the scheme, the bucket and the URI path, leaving the
    // user info out.
    if ("oss".equals(scheme) && uri.getUserInfo() != null) {
      path = new Path("oss://" + uri.getHost() + uri.getPath());
    }
    if ("s3".equals(scheme) && uri.getUserInfo() != null) {
      path = new Path("s3://" + uri.getHost() + uri.getPath());
    }
    // Rebuilding from toUri returns a new Path whichever branch ran.
    return new Path(path.toUri());
  }

  /**
   * Thin adapter giving Iceberg a SeekableInputStream whose position, seek and reads go straight
   * to the Hadoop stream.
   */
  private static class DlfSeekableInputStream extends SeekableInputStream {
    private final FSDataInputStream stream;

    DlfSeekableInputStream(FSDataInputStream stream) {
      this.stream = stream;
    }

    public void close() throws IOException {
      stream.close();
    }

    public long getPos() throws IOException {
      return stream.getPos();
    }

    public void seek(long newPos) throws IOException {
      stream.seek(newPos);
    }

    public int read() throws IOException {
      return stream.read();
    }

    public int read(byte[] b, int off, int len) throws IOException {
      return stream.read(b, off, len);
    }
  }

  /**
   * Thin adapter exposing the Hadoop output stream's position and writes as an Iceberg
   * PositionOutputStream.
   */
  private static class DlfPositionOutputStream extends PositionOutputStream {
    private final FSDataOutputStream stream;

    DlfPositionOutputStream(FSDataOutputStream stream) {
      this.stream = stream;
    }

    public long getPos() throws IOException {
      return stream.getPos();
    }

    public void write(int b) throws IOException {
      stream.write(b);
    }

    public void write(byte[] b) throws IOException {
      stream.write(b);
    }

    public void write(byte[] b, int off, int len) throws IOException {
      stream.write(b, off, len);
    }

    public void flush() throws IOException {
      stream.flush();
    }

    public void close() throws IOException {
      stream.close();
    }
  }

}
