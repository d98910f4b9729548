/*
 * Finds the ORC row filter carried by a scan task, returning null when the task has none.
 */
package org.apache.iceberg.orc;

import org.apache.iceberg.BaseFileScanTask;
import org.apache.iceberg.FileScanTask;

public class OrcRowFilterUtils {

  private OrcRowFilterUtils() {
  }


  public static OrcRowFilter rowFilterFromTask(FileScanTask task) {
    // Split tasks wrap another task, so the filter is looked up on the underlying task instead.
    FileScanTask fileScanTask =
        task instanceof BaseFileScanTask.SplitScanTask ?
            ((BaseFileScanTask.SplitScanTask) task).underlyingFileScanTask() : task;

    if (fileScanTask instanceof OrcRowFilterableFileScanTask) {
      return ((OrcRowFilterableFileScanTask) fileScanTask).orcRowFilter();
    } else {
      return null;
    }
  }
}
