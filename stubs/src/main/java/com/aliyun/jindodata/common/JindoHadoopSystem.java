/*
 * Stands in for JindoSDK's Hadoop filesystem base class (com.aliyun.jindodata.common), which no
 * registry serves. Objects <scheme>://<bucket>/<key> are kept as local files
 * <root>/<scheme>/<bucket>/<key>; the root folder is the Hadoop setting "fs.jindo.local-root" (or,
 * when the conf lacks it, the system property of the same name). Statuses and listings carry the
 * <scheme>://<bucket>/... paths. Nothing is sent anywhere: endpoint and credential settings
 * (fs.oss.endpoint, fs.oss.accessKeyId, ...) are only kept in getConf().
 */
package com.aliyun.jindodata.common;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RawLocalFileSystem;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.util.Progressable;

/**
 * Each file operation qualifies its path, maps it under the local root with toLocal and passes it
 * to one RawLocalFileSystem, so initialize must run first to set that root and the URI.
 * getFileStatus and listStatus then rebuild each status under the store path with a replication of
 * 1.
 */
public abstract class JindoHadoopSystem extends FileSystem {
  public static final String LOCAL_ROOT = "fs.jindo.local-root";

  private final String scheme;
  private final RawLocalFileSystem local = new RawLocalFileSystem();
  private URI uri;
  private String root;
  private Path workingDir;

  protected JindoHadoopSystem(String scheme) {
    this.scheme = scheme;
  }

  /** The storage type behind a path: the scheme's store ("oss" or "s3"). */
  public static class SysType {
    private final String sysType;

    public SysType(String sysType) {
      this.sysType = sysType;
    }

    public String getSysType() {
      return sysType;
    }
  }

  public SysType getSysType(Path path) {
    String pathScheme = path.toUri().getScheme();
    return new SysType(pathScheme == null ? scheme : pathScheme);
  }

  @Override
  public void initialize(URI name, Configuration conf) throws IOException {
    super.initialize(name, conf);
    setConf(conf);
    String dir = conf.get(LOCAL_ROOT, System.getProperty(LOCAL_ROOT));
    if (dir == null || dir.isEmpty()) {
      throw new IOException("Set " + LOCAL_ROOT + " (Hadoop conf or system property) to the local folder holding "
          + scheme + ":// buckets");
    }
    this.uri = URI.create(scheme + "://" + (name.getAuthority() == null ? "" : name.getAuthority()));
    this.root = new File(dir, scheme).getAbsoluteFile().toURI().toString().replaceAll("/$", "");
    this.workingDir = new Path(uri.toString() + "/");
    local.initialize(URI.create("file:///"), conf);
  }

  @Override
  public String getScheme() {
    return scheme;
  }

  @Override
  public URI getUri() {
    return uri;
  }

  /** oss://bucket/a/b -> file:<root>/oss/bucket/a/b */
  private Path toLocal(Path path) {
    URI qualified = makeQualified(path).toUri();
    return new Path(root + "/" + qualified.getAuthority() + qualified.getPath());
  }

  /** A store-side status: the local file's length, kind and time under the store path. */
  private static FileStatus status(FileStatus localStatus, Path path) {
    return new FileStatus(localStatus.getLen(), localStatus.isDirectory(), 1, localStatus.getBlockSize(),
        localStatus.getModificationTime(), path);
  }

  @Override
  public FSDataInputStream open(Path path, int bufferSize) throws IOException {
    return local.open(toLocal(path), bufferSize);
  }

  @Override
  public FSDataOutputStream create(Path path, FsPermission permission, boolean overwrite, int bufferSize,
      short replication, long blockSize, Progressable progress) throws IOException {
    return local.create(toLocal(path), permission, overwrite, bufferSize, replication, blockSize, progress);
  }

  @Override
  public FSDataOutputStream append(Path path, int bufferSize, Progressable progress) throws IOException {
    return local.append(toLocal(path), bufferSize, progress);
  }

  @Override
  public boolean rename(Path src, Path dst) throws IOException {
    return local.rename(toLocal(src), toLocal(dst));
  }

  @Override
  public boolean delete(Path path, boolean recursive) throws IOException {
    return local.delete(toLocal(path), recursive);
  }

  @Override
  public FileStatus[] listStatus(Path path) throws IOException {
    Path dir = makeQualified(path);
    FileStatus self = getFileStatus(dir);
    if (!self.isDirectory()) {
      return new FileStatus[] {self};
    }
    FileStatus[] children = local.listStatus(toLocal(dir));
    FileStatus[] result = new FileStatus[children.length];
    for (int i = 0; i < children.length; i++) {
      result[i] = status(children[i], new Path(dir, children[i].getPath().getName()));
    }
    return result;
  }

  @Override
  public FileStatus getFileStatus(Path path) throws IOException {
    Path qualified = makeQualified(path);
    try {
      return status(local.getFileStatus(toLocal(qualified)), qualified);
    } catch (FileNotFoundException e) {
      throw new FileNotFoundException("No such object: " + qualified);
    }
  }

  @Override
  public void setWorkingDirectory(Path dir) {
    workingDir = makeQualified(dir);
  }

  @Override
  public Path getWorkingDirectory() {
    return workingDir;
  }

  @Override
  public boolean mkdirs(Path path, FsPermission permission) throws IOException {
    return local.mkdirs(toLocal(path), permission);
  }

  @Override
  public void close() throws IOException {
    try {
      local.close();
    } finally {
      super.close();
    }
  }
}
