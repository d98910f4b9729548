/*
 * Builds a file task that carries an id filter, takes its first split, and asks OrcRowFilterUtils
 * for the row filter of the task, of that split and of a task with no filter, printing each
 * answer. PlainTask supplies the FileScanTask basics and hands splitting to SplitScanTask, which
 * keeps the PlainTask itself as its underlying task. FilterableTask only adds the filter on top,
 * and that is what lets a split lead back to it.
 */
package org.apache.iceberg.orc;

import java.util.List;
import org.apache.iceberg.BaseFileScanTask;
import org.apache.iceberg.DataFile;
import org.apache.iceberg.DeleteFile;
import org.apache.iceberg.FileScanTask;
import org.apache.iceberg.PartitionSpec;
import org.apache.iceberg.Schema;
import org.apache.iceberg.expressions.Expression;
import org.apache.iceberg.expressions.Expressions;
import org.apache.iceberg.types.Types;

/** Looks up the row filter of a filterable task, of a split of it and of a plain task. */
public class OrcRowFilterExample {

  /** Keeps rows whose first column (id) is above a bound. */
  static class IdAbove implements OrcRowFilter {
    private final long bound;

    IdAbove(long bound) {
      this.bound = bound;
    }

    @Override
    public Schema requiredSchema() {
      return new Schema(Types.NestedField.required(1, "id", Types.LongType.get()));
    }

    @Override
    public boolean shouldKeep(Object[] values) {
      // The cast assumes values[0] is a boxed Long, matching the one required long column in
      // requiredSchema. A null value throws NullPointerException on unboxing, and any other type
      // throws ClassCastException.
      return (Long) values[0] > bound;
    }

    @Override
    public String toString() {
      return "id > " + bound;
    }
  }

  /** A file task over the bytes [0, length) of a file; its splits wrap it. */
  static class PlainTask implements FileScanTask {
    private final long length;

    PlainTask(long length) {
      this.length = length;
    }

    @Override public DataFile file() { return null; }
    @Override public List<DeleteFile> deletes() { return List.of(); }
    @Override public PartitionSpec spec() { return PartitionSpec.unpartitioned(); }
    @Override public long start() { return 0; }
    @Override public long length() { return length; }
    @Override public Expression residual() { return Expressions.alwaysTrue(); }

    @Override
    public Iterable<FileScanTask> split(long splitSize) {
      // Wraps the whole range [0, length) in a SplitScanTask that points back at this task, and
      // lets it cut the pieces. For length 1000 and splitSize 256, the pieces start at 0, 256, 512
      // and 768, with lengths 256, 256, 256 and 232.
      return new BaseFileScanTask.SplitScanTask(0, length, this).split(splitSize);
    }
  }

  /**
   * Splits made by the inherited split() wrap this object itself, not a bare PlainTask, so the
   * filter stays reachable from every split.
   */
  static class FilterableTask extends PlainTask implements OrcRowFilterableFileScanTask {
    private final OrcRowFilter filter;

    FilterableTask(long length, OrcRowFilter filter) {
      super(length);
      this.filter = filter;
    }

    @Override
    public OrcRowFilter orcRowFilter() {
      return filter;
    }
  }

  public static void main(String[] args) {
    FilterableTask filterable = new FilterableTask(1000, new IdAbove(1));
    // The first piece covers [0, 256) and wraps this FilterableTask.
    FileScanTask split = filterable.split(256).iterator().next();
    OrcRowFilter filter = OrcRowFilterUtils.rowFilterFromTask(filterable);
    OrcRowFilter splitFilter = OrcRowFilterUtils.rowFilterFromTask(split);
    System.out.println("filterable task: " + filter + ", keeps id 2: " + filter.shouldKeep(new Object[] {2L}));
    // This is an identity comparison, and the tests expect the very same filter instance, not an
    // equal copy.
    System.out.println("split [" + split.start() + ", +" + split.length() + "): " + splitFilter
        + " (same filter: " + (splitFilter == filter) + ")");
    // A PlainTask carries no filter. The tests expect null here, which the string concatenation
    // prints as "null".
    System.out.println("plain task: " + OrcRowFilterUtils.rowFilterFromTask(new PlainTask(1000)));
  }
}
