/*
 * Checks what OrcRowFilterUtils.rowFilterFromTask returns. It must give the task's own filter
 * instance for the task, for a split of it and for a split of that split. It must give null for a
 * plain task and for its split. A further check confirms that re-splitting a split stays inside
 * its own byte range.
 */
package org.apache.iceberg.orc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.List;
import org.apache.iceberg.BaseFileScanTask;
import org.apache.iceberg.FileScanTask;
import org.apache.iceberg.orc.OrcRowFilterExample.FilterableTask;
import org.apache.iceberg.orc.OrcRowFilterExample.IdAbove;
import org.apache.iceberg.orc.OrcRowFilterExample.PlainTask;
import org.junit.jupiter.api.Test;

class OrcRowFilterUtilsTest {

  @Test
  void filterIsFoundOnTheTaskAndThroughSplitsOfIt() {
    OrcRowFilter filter = new IdAbove(1);
    FilterableTask task = new FilterableTask(1000, filter);
    FileScanTask split = task.split(256).iterator().next();
    assertSame(filter, OrcRowFilterUtils.rowFilterFromTask(task));
    assertSame(filter, OrcRowFilterUtils.rowFilterFromTask(split));
    // Splitting the [0, 256) split by 100 gives [0, 100) first. SplitScanTask.split passes on the
    // original file task, so the nested piece still wraps the FilterableTask directly, one level
    // deep.
    assertSame(filter, OrcRowFilterUtils.rowFilterFromTask(split.split(100).iterator().next()));
  }

  @Test
  void plainTaskAndItsSplitsHaveNoFilter() {
    PlainTask task = new PlainTask(1000);
    assertNull(OrcRowFilterUtils.rowFilterFromTask(task));
    assertNull(OrcRowFilterUtils.rowFilterFromTask(task.split(256).iterator().next()));
  }

  @Test
  void splitOfASplitCoversOnlyItsOwnRange() {
    FileScanTask split = new BaseFileScanTask.SplitScanTask(250, 90, new PlainTask(1000));
    List<String> ranges = new ArrayList<>();
    split.split(40).forEach(t -> ranges.add(t.start() + "+" + t.length()));
    // Offset 250 and len 90 end at 340. The pieces start at 250 (40 bytes), 290 (40 bytes) and
    // 330, where min(40, 340 - 330) gives 10.
    assertEquals(List.of("250+40", "290+40", "330+10"), ranges);
  }
}
