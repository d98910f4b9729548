package org.apache.iceberg.connect.data;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.EOFException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.apache.datasketches.memory.Memory;
import org.apache.datasketches.theta.Sketch;
import org.apache.datasketches.theta.Sketches;
import org.apache.datasketches.theta.UpdateSketch;
import org.apache.datasketches.thetacommon.ThetaUtil;
import org.apache.iceberg.BlobMetadata;
import org.apache.iceberg.Schema;
import org.apache.iceberg.StatisticsFile;
import org.apache.iceberg.Table;
import org.apache.iceberg.exceptions.NotFoundException;
import org.apache.iceberg.io.FileIO;
import org.apache.iceberg.puffin.Puffin;
import org.apache.iceberg.puffin.PuffinReader;
import org.apache.iceberg.relocated.com.google.common.base.Preconditions;
import org.apache.iceberg.relocated.com.google.common.collect.ImmutableList;
import org.apache.iceberg.relocated.com.google.common.collect.ImmutableMap;
import org.apache.iceberg.relocated.com.google.common.collect.ImmutableSet;
import org.apache.iceberg.relocated.com.google.common.collect.Maps;
import org.apache.iceberg.relocated.com.google.common.collect.Sets;
import org.apache.iceberg.types.Type;
import org.apache.iceberg.types.Types;
import org.apache.iceberg.util.ByteBuffers;
import org.apache.iceberg.util.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the baseline theta sketches of a base snapshot's statistics file, one sketch per column.
 */
public class NdvBaseline {

    private static final Logger LOG = LoggerFactory.getLogger(NdvBaseline.class);
    /**
     * Compact, so one immutable empty sketch can be shared by every column that starts without a
     * baseline.
     */
    private static final Sketch EMPTY = UpdateSketch.builder().build().compact();

    public enum Reason {
        NO_BLOB("no blob"),
        TYPE_CHANGED("type changed");

        private final String label;

        Reason(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /** Outcome of {@link #load}. */
    public enum Kind {
        /** Sketches by field id are loaded. */
        LOADED,
        /** No usable baseline. */
        NO_BASELINE,
        /** Load fails. */
        FAILED,
        /** Worker stopped. */
        STOPPED
    }

    private final Kind kind;
    private final Map<Integer, Sketch> sketches;
    private final Set<Integer> undeserializable;
    private final Throwable failure;

    private NdvBaseline(Kind kind, Map<Integer, Sketch> sketches, Set<Integer> undeserializable, Throwable failure) {
        this.kind = kind;
        this.sketches = sketches;
        this.undeserializable = undeserializable;
        this.failure = failure;
    }

    /**
     * Classify columns present in the base schema that get no sketch from the base statistics file.
     *
     * @param base base statistics file, or {@code null}
     * @param baseSchema schema of resolved base snapshot
     * @param schema current schema
     * @param columns current primitive columns, in field id order
     * @return {@link Reason#NO_BLOB} when no blob, {@link Reason#TYPE_CHANGED} when type changed
     */
    public static Map<Integer, Reason> columnsWithoutBaseline(
            StatisticsFile base, Schema baseSchema, Schema schema, List<Types.NestedField> columns) {
        // Insertion order keeps the result in the order of columns, which is field id order.
        Map<Integer, Reason> result = Maps.newLinkedHashMap();
        if (base == null) {
            return result;
        }

        // Only the statistics file's own blob list is used here; the Puffin file is not opened.
        Set<Integer> withBlob = Sets.newHashSet();
        for (BlobMetadata blob : base.blobMetadata()) {
            Integer fieldId = thetaFieldId(blob.type(), blob.fields());
            if (fieldId != null) {
                withBlob.add(fieldId);
            }
        }

        for (Types.NestedField column : columns) {
            int fieldId = column.fieldId();
            Types.NestedField inBase = baseSchema.findField(fieldId);

            // An added column gets no entry here, and load gives it EMPTY.
            if (inBase == null) {
                // column added after the base snapshot starts from an empty sketch
                continue;
            }

            Type type = schema.findType(fieldId);
            // A type change wins over a missing blob, so a column with both is reported as
            // TYPE_CHANGED.
            if (!inBase.type().equals(type)) {
                result.put(fieldId, Reason.TYPE_CHANGED);
            } else if (!withBlob.contains(fieldId)) {
                result.put(fieldId, Reason.NO_BLOB);
            }
        }
        return result;
    }

    /**
     * Load baseline theta sketches from base snapshot's statistics file.
     *
     * @param table table
     * @param base base statistics file, or {@code null}
     * @param baseSchema schema of resolved base snapshot, or {@code null}
     * @param schema current schema
     * @param columns current primitive columns, in field id order
     * @param stopped task stopped or not
     */
    public static NdvBaseline load(
            Table table,
            StatisticsFile base,
            Schema baseSchema,
            Schema schema,
            List<Types.NestedField> columns,
            BooleanSupplier stopped) {
        return load(LOG, table, base, baseSchema, schema, columns, stopped);
    }

    static NdvBaseline load(
            Logger logger,
            Table table,
            StatisticsFile base,
            Schema baseSchema,
            Schema schema,
            List<Types.NestedField> columns,
            BooleanSupplier stopped) {
        Map<Integer, Sketch> sketches = Maps.newLinkedHashMap();

        // Without a base file, every column starts empty and nothing is read, so baseSchema may be
        // null here.
        if (base == null) {
            columns.forEach(column -> sketches.put(column.fieldId(), EMPTY));
            return new NdvBaseline(Kind.LOADED, sketches, ImmutableSet.of(), null);
        }
        // From here on, baseSchema is required.
        Preconditions.checkArgument(baseSchema != null, "Invalid base schema: null");

        Map<Integer, Reason> withoutBaseline = columnsWithoutBaseline(base, baseSchema, schema, columns);

        Set<Integer> fromBlobs = Sets.newHashSet();
        // Columns to read are those in the base schema with an unchanged type and a theta blob
        // listed in the metadata.
        for (Types.NestedField column : columns) {
                int fieldId = column.fieldId();
            if (withoutBaseline.containsKey(fieldId) || baseSchema.findField(fieldId) == null) {
                continue;
            }
            fromBlobs.add(fieldId);
        }

        Map<Integer, byte[]> blobs = ImmutableMap.of();
        if (!fromBlobs.isEmpty()) {
            // Stopping is checked only before the file is opened; a read already under way is not
            // cut short.
            if (isStopped(stopped)) {
                return new NdvBaseline(Kind.STOPPED, ImmutableMap.of(), ImmutableSet.of(), null);
            }
            try {
                blobs = readBlobs(table.io(), base, fromBlobs);
            } catch (IOException | RuntimeException e) {
                // Any read failure ends the whole load with no sketches; failure() decides the
                // kind.
                return failure(table, base, e, stopped);
            }
        }

        // Columns in withoutBaseline get no entry in sketches at all, unlike added columns, which
        // get EMPTY.
        Set<Integer> undeserializable = Sets.newLinkedHashSet();
        for (Types.NestedField column : columns) {
            int fieldId = column.fieldId();
            if (withoutBaseline.containsKey(fieldId)) {
                continue;
            }
            if (!fromBlobs.contains(fieldId)) {
                sketches.put(fieldId, EMPTY);
                continue;
            }
            try {
                byte[] data = blobs.get(fieldId);
                // The metadata can list a blob that the Puffin footer lacks; the resulting
                // exception is caught below like a bad sketch.
                Preconditions.checkState(data != null, "No theta sketch blob of field id %s", fieldId);
                sketches.put(
                        fieldId,
                        Sketches.wrapSketch(Memory.wrap(data), ThetaUtil.DEFAULT_UPDATE_SEED));
            } catch (RuntimeException e) {
                // the column is reported as undeserializable instead of failing the load
                undeserializable.add(fieldId);
                logger.warn(
                        "Column {} (field id {}) of table {} gets no NDV blob: its blob in base statistics file {} cannot be read as a theta sketch",
                        column.name(),
                        fieldId,
                        table.name(),
                        base.path(),
                        e);
            }
        }

        return new NdvBaseline(Kind.LOADED, sketches, undeserializable, null);
    }

    /**
     * Only a theta blob over exactly one field counts. For example, fields [3] gives 3, while [3,
     * 4] or null gives null.
     */
    static Integer thetaFieldId(String type, List<Integer> fields) {
        if ("apache-datasketches-theta-v1".equals(type) && fields != null && fields.size() == 1) {
            return fields.get(0);
        }
        return null;
    }

    private static Map<Integer, byte[]> readBlobs(FileIO io, StatisticsFile base, Set<Integer> fieldIds)
        throws IOException {
        Map<Integer, byte[]> blobs = Maps.newHashMap();
        try (PuffinReader reader = Puffin.read(io.newInputFile(base.path()))
                .withFileSize(base.fileSizeInBytes())
                .withFooterSize(base.fileFooterSizeInBytes())
                .build()) {
            Map<Integer, org.apache.iceberg.puffin.BlobMetadata> selected = Maps.newHashMap();
            for (org.apache.iceberg.puffin.BlobMetadata blob : reader.fileMetadata().blobs()) {
                Integer fieldId = thetaFieldId(blob.type(), blob.inputFields());
                // The first matching blob in footer order wins for each field id; later duplicates
                // are ignored.
                if (fieldId != null && fieldIds.contains(fieldId)) {
                    // keep the first blob of each field id
                    selected.putIfAbsent(fieldId, blob);
                }
            }
            for (Pair<org.apache.iceberg.puffin.BlobMetadata, ByteBuffer> blob
                    : reader.readAll(ImmutableList.copyOf(selected.values()))) {
                // thetaFieldId guaranteed exactly one input field, so get(0) is that blob's field
                // id.
                blobs.put(blob.first().inputFields().get(0), ByteBuffers.toByteArray(blob.second()));
            }
        }

        return blobs;
    }

    /**
     * Classifies a failed read of the base statistics file:
     * <ul>
     *   <li>{@link Kind#STOPPED} when the worker is stopping.
     *   <li>{@link Kind#NO_BASELINE} when the file is corrupt.
     *   <li>When the file is not found or deleted, the table is refreshed: {@link Kind#NO_BASELINE} if the file is
     *   still recorded in the table, {@link Kind#FAILED} otherwise.
     *   <li>Otherwise {@link Kind#FAILED}.
     * </ul>
     */
    private static NdvBaseline failure(
            Table table, StatisticsFile base, Exception failure, BooleanSupplier stopped) {
        // Stopping is checked first, so a failure caused by the stop reports STOPPED rather than
        // FAILED or NO_BASELINE.
        if (isStopped(stopped)) {
            return new NdvBaseline(Kind.STOPPED, ImmutableMap.of(), ImmutableSet.of(), failure);
        }

        Kind kind;
        // Corruption is tested before not-found, so a truncated file never triggers a table
        // refresh.
        if (isCorrupt(failure)) {
            // failed parsing footer means corrupt file.
            kind = Kind.NO_BASELINE;
        } else if (failure instanceof NotFoundException || isDeleted(table.io(), base, failure)) {
            try {
                // reload table metadata
                table.refresh();
                // If the table still records this file, the file is gone while still referenced,
                // so the column is loaded without a baseline. If it is no longer recorded, the
                // metadata changed underneath and the load fails.
                kind = isRecorded(table, base) ? Kind.NO_BASELINE : Kind.FAILED;
            } catch (RuntimeException e) {
                // The refresh error is kept on the original failure rather than replacing it.
                failure.addSuppressed(e);
                kind = Kind.FAILED;
            }
        } else {
            kind = Kind.FAILED;
        }

        return new NdvBaseline(kind, ImmutableMap.of(), ImmutableSet.of(), failure);
    }

    private static boolean isDeleted(FileIO io, StatisticsFile base, Exception failure) {
        try {
            // An error from exists() is suppressed onto the original failure, and the file then
            // counts as not deleted.
            return !io.newInputFile(base.path()).exists();
        } catch (RuntimeException e) {
            failure.addSuppressed(e);
            return false;
        }
    }

    private static boolean isRecorded(Table table, StatisticsFile base) {
        // Both the snapshot id and the path must match, so a file rewritten under another path
        // does not count.
        return table.statisticsFiles().stream()
                .anyMatch(file -> file.snapshotId() == base.snapshotId() && base.path().equals(file.path()));
    }

    /** Whether the failure shows a truncated or unparsable statistics file. */
    static boolean isCorrupt(Exception failure) {
        // Only one level of UncheckedIOException is unwrapped. EOF and JSON errors always count as
        // corruption. Because && binds tighter than ||, the Puffin check applies only to
        // IllegalStateException and IllegalArgumentException.
        Throwable cause = failure instanceof UncheckedIOException ? failure.getCause() : failure;
        return cause instanceof EOFException
                || cause instanceof JsonProcessingException
                || (cause instanceof IllegalStateException || cause instanceof IllegalArgumentException)
                && thrownByPuffin(cause);
    }

    private static boolean thrownByPuffin(Throwable failure) {
        // Relocated Guava, JsonUtil and JDK frames are skipped so that a Preconditions check
        // inside Puffin is attributed to Puffin. The first other frame decides. For example,
        // [relocated Preconditions, org.apache.iceberg.puffin.X] gives true, while [relocated
        // Preconditions, org.apache.iceberg.connect.Y] gives false.
        for (StackTraceElement frame : failure.getStackTrace()) {
            String className = frame.getClassName();
            if (className.startsWith("org.apache.iceberg.relocated.")
                    || className.startsWith("org.apache.iceberg.util.JsonUtil")
                    || className.startsWith("java.")
                    || className.startsWith("jdk.")) {
                continue;
            }
            return className.startsWith("org.apache.iceberg.puffin.");
        }
        return false;
    }

    private static boolean isStopped(BooleanSupplier stopped) {
        // The interrupt flag is only read, not cleared.
        return stopped.getAsBoolean() || Thread.currentThread().isInterrupted();
    }

    public Kind kind() {
        return kind;
    }

    /**
     * Empty unless kind is LOADED. Columns that are TYPE_CHANGED, NO_BLOB or undeserializable have
     * no entry.
     */
    public Map<Integer, Sketch> sketches() {
        return sketches;
    }

    public Set<Integer> undeserializable() {
        return undeserializable;
    }

    public Throwable failure() {
        return failure;
    }
}
