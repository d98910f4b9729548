/*
 * Scan task that also exposes an ORC row filter for its rows.
 */
package org.apache.iceberg.orc;

import org.apache.iceberg.FileScanTask;

public interface OrcRowFilterableFileScanTask extends FileScanTask {

  OrcRowFilter orcRowFilter();

}
