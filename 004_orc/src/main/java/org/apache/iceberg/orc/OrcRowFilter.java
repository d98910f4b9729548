/*
 * Serializable predicate over a row's value array that also declares a required schema.
 */
package org.apache.iceberg.orc;

import java.io.Serializable;

import org.apache.iceberg.Schema;

public interface OrcRowFilter extends Serializable {

  Schema requiredSchema();

  boolean shouldKeep(Object[] values);

}
