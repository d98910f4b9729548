package org.apache.iceberg;

import java.util.ArrayList;
import java.util.List;
import org.apache.iceberg.expressions.Expression;

/** Holds the split task that OrcRowFilterUtils unwraps; a split keeps the file task it was cut from. */
public class BaseFileScanTask {

  private BaseFileScanTask() {
  }

  public static class SplitScanTask implements FileScanTask {
    private final long offset;
    private final long len;
    private final FileScanTask fileScanTask;

    public SplitScanTask(long offset, long len, FileScanTask fileScanTask) {
      this.offset = offset;
      this.len = len;
      this.fileScanTask = fileScanTask;
    }

    public FileScanTask underlyingFileScanTask() {
      return fileScanTask;
    }

    @Override
    public long start() {
      return offset;
    }

    @Override
    public long length() {
      return len;
    }

    @Override
    public DataFile file() {
      return fileScanTask.file();
    }

    @Override
    public List<DeleteFile> deletes() {
      return fileScanTask.deletes();
    }

    @Override
    public Expression residual() {
      return fileScanTask.residual();
    }

    @Override
    public PartitionSpec spec() {
      return fileScanTask.spec();
    }

    @Override
    public Schema schema() {
      return fileScanTask.schema();
    }

    /** Cuts this range into pieces of at most splitSize, each wrapping the original file task. */
    @Override
    public Iterable<FileScanTask> split(long splitSize) {
      List<FileScanTask> splits = new ArrayList<>();
      for (long pos = offset; pos < offset + len; pos += splitSize) {
        splits.add(new SplitScanTask(pos, Math.min(splitSize, offset + len - pos), fileScanTask));
      }
      return splits;
    }
  }
}
