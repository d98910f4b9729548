package org.apache.iceberg.connect.data;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongSupplier;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.relocated.com.google.common.collect.ImmutableSet;
import org.apache.iceberg.relocated.com.google.common.collect.Lists;
import org.apache.iceberg.relocated.com.google.common.collect.Maps;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Tracks statistics-related states of tables. */
public class StatisticsHealth {
  private static final Logger LOG = LoggerFactory.getLogger(StatisticsHealth.class);

  /** Statistics-related states a table can be in. */
  public enum Flag {
    GAP_OVER_LIMIT("gapOverLimit") {
      @Override
      boolean isSet(Flags flags) {
        return flags.gapOverLimit();
      }
    },

    MISSING_BASELINE("missingBaseline") {
      @Override
      boolean isSet(Flags flags) {
        return flags.missingBaseline();
      }
    },

    STALE("stale") {
      @Override
      boolean isSet(Flags flags) {
        return flags.stale();
      }
    };

    private final String label;

    Flag(String label) {
      this.label = label;
    }

    String label() {
      return label;
    }

    abstract boolean isSet(Flags flags);
  }

  /** The statistics-related states of a table. */
  public static final class Flags {
    public static final Flags NONE = new Flags(false, false, false);

    private final boolean gapOverLimit;
    private final boolean missingBaseline;
    private final boolean stale;

    public Flags(boolean gapOverLimit, boolean missingBaseline, boolean stale) {
      this.gapOverLimit = gapOverLimit;
      this.missingBaseline = missingBaseline;
      this.stale = stale;
    }

    public boolean gapOverLimit() {
      return gapOverLimit;
    }

    public boolean missingBaseline() {
      return missingBaseline;
    }

    public boolean stale() {
      return stale;
    }

    boolean any() {
      return gapOverLimit || missingBaseline || stale;
    }

    @Override
    public boolean equals(Object other) {
      if (this == other) {
        return true;
      } else if (!(other instanceof Flags)) {
        return false;
      }

      Flags that = (Flags) other;
      return gapOverLimit == that.gapOverLimit
          && missingBaseline == that.missingBaseline
          && stale == that.stale;
    }

    @Override
    public int hashCode() {
      return Objects.hash(gapOverLimit, missingBaseline, stale);
    }

    @Override
    public String toString() {
      return "Flags{gapOverLimit="
          + gapOverLimit
          + ", missingBaseline="
          + missingBaseline
          + ", stale="
          + stale
          + "}";
    }
  }

  private static final class Entry {
    private final Flags flags;
    // taken from a shared counter that increases with every update
    private final long version;
    private final long evaluatedNanos;
    private final boolean recheckAssigned;

    private Entry(Flags flags, long version, long evaluatedNanos, boolean recheckAssigned) {
      this.flags = flags;
      this.version = version;
      this.evaluatedNanos = evaluatedNanos;
      this.recheckAssigned = recheckAssigned;
    }

    /**
     * Keeps flags and version, so assigning or taking a recheck does not count as a state change
     * for updateIfUnchanged.
     */
    private Entry withRecheck(boolean assigned, long nanos) {
      return new Entry(flags, version, nanos, assigned);
    }
  }

  /**
   * Returns NONE instead of null, so logTransitions logs nothing for it. version() and count() are
   * not overridden and read an always empty map, giving 0.
   */
  public static final StatisticsHealth NOOP =
      new StatisticsHealth(0L) {
        @Override
        public Flags update(TableIdentifier table, UnaryOperator<Flags> transition) {
          return Flags.NONE;
        }

        @Override
        public Flags updateIfUnchanged(
            TableIdentifier table,
            long version,
            UnaryOperator<Flags> transition) {
          return Flags.NONE;
        }

        @Override
        public Flags updateUnlessRemoved(
            TableIdentifier table,
            long version,
            UnaryOperator<Flags> transition) {
          return Flags.NONE;
        }

        @Override
        public Set<TableIdentifier> assignRechecks(int limit) {
          return Collections.emptySet();
        }

        @Override
        public boolean takeRecheck(TableIdentifier table) {
          return false;
        }

        @Override
        public void remove(TableIdentifier table) {}
      };

  private final ConcurrentMap<TableIdentifier, Entry> entries = Maps.newConcurrentMap();
  /**
   * Shared by all tables and starting at 0, so every version issued is at least 1 and 0 can stand
   * for an unknown state.
   */
  private final AtomicLong versions = new AtomicLong();
  private final long recheckIntervalNanos;
  private final LongSupplier nanoClock;

  public StatisticsHealth(long recheckIntervalMs) {
    this(recheckIntervalMs, System::nanoTime);
  }

  public StatisticsHealth(long recheckIntervalMs, LongSupplier nanoClock) {
    this.recheckIntervalNanos = TimeUnit.MILLISECONDS.toNanos(recheckIntervalMs);
    this.nanoClock = nanoClock;
  }

  /** Atomically updates the flags of a table, and returns the flags before the update. */
  public Flags update(TableIdentifier table, UnaryOperator<Flags> transition) {
    // The array carries the previous flags out of the lambda. compute runs the update atomically
    // for this table.
    Flags[] previous = {Flags.NONE};
    // An entry is always created or replaced, even when the transition yields NONE.
    entries.compute(table, (key, entry) -> apply(entry, transition, previous));
    return previous[0];
  }

  /** The version of the current state of a table, or 0 when it is unknown. */
  public long version(TableIdentifier table) {
    Entry entry = entries.get(table);
    return entry == null ? 0L : entry.version;
  }

  /**
   * Atomically updates the flags of a table, unless its state changed since the given version, and
   * returns the flags before the update, or null when the state changed.
   */
  public Flags updateIfUnchanged(
      TableIdentifier table, long version, UnaryOperator<Flags> transition) {
    Flags[] previous = {null};
    entries.compute(
        table,
        (key, entry) -> {
          long current = entry == null ? 0L : entry.version;
          // Version 0 matches a table without an entry. On a mismatch the entry is kept and null
          // is returned.
          if (current != version) {
            return entry;
          }

          Flags[] applied = {Flags.NONE};
          Entry updated = apply(entry, transition, applied);
          previous[0] = applied[0];
          return updated;
        });

    return previous[0];
  }

  /**
   * Atomically updates the flags of a table, unless the table was removed since the given version,
   * and returns the flags before the update, or null when the table was removed. Version 0 stands
   * for a table without a state, whose state is then created.
   */
  public Flags updateUnlessRemoved(
      TableIdentifier table, long version, UnaryOperator<Flags> transition) {
    Flags[] previous = {null};
    entries.compute(
        table,
        (key, entry) -> {
          // An existing entry is updated whatever its version. Only a missing entry with a
          // non-zero version counts as removed.
          if (entry == null && version != 0L) {
            return null;
          }

          Flags[] applied = {Flags.NONE};
          Entry updated = apply(entry, transition, applied);
          previous[0] = applied[0];
          return updated;
        });

    return previous[0];
  }

  private Entry apply(Entry entry, UnaryOperator<Flags> transition, Flags[] previous) {
    Flags before = entry == null ? Flags.NONE : entry.flags;
    previous[0] = before;
    Flags after = transition.apply(before);
    // Every update restarts the recheck interval, as the evaluation time is set to now. A pending
    // recheck token is carried over.
    return new Entry(after, versions.incrementAndGet(), nanoClock.getAsLong(), entry != null && entry.recheckAssigned);
  }

  /**
   * Assigns statistics recheck tokens to the tables whose states are eligible to be changed by a
   * recheck, at most to the given count, the least recently evaluated or assigned tables first. The
   * tokens of the previous assignment that have not been taken since are revoked.
   */
  public Set<TableIdentifier> assignRechecks(int limit) {
    // Tokens are revoked even when no new ones are assigned below. Keys are copied first, and each
    // entry is changed atomically.
    for (TableIdentifier table : ImmutableSet.copyOf(entries.keySet())) {
      entries.computeIfPresent(
          table,
          (key, entry) -> entry.recheckAssigned ? entry.withRecheck(false, entry.evaluatedNanos) : entry);
    }

    // A non-positive interval or limit disables rechecks.
    if (recheckIntervalNanos <= 0L || limit <= 0) {
      return Collections.emptySet();
    }

    long now = nanoClock.getAsLong();
    List<Map.Entry<TableIdentifier, Entry>> candidates = Lists.newArrayList();
    for (Map.Entry<TableIdentifier, Entry> item : entries.entrySet()) {
      if (isDue(item.getValue(), now)) {
        candidates.add(item);
      }
    }

    // The least recently evaluated or assigned tables come first. An assignment sets the time to
    // the assignment time.
    candidates.sort(Comparator.comparingLong(item -> item.getValue().evaluatedNanos));

    ImmutableSet.Builder<TableIdentifier> assigned = ImmutableSet.builder();
    int count = 0;
    for (Map.Entry<TableIdentifier, Entry> candidate : candidates) {
      if (count >= limit) {
        break;
      }

      boolean[] taken = {false};
      entries.computeIfPresent(
          candidate.getKey(),
          (key, entry) -> {
            if (!isDue(entry, now)) {
              // a concurrent evaluation cleared the state or happened after the selection, and
              // assigning a recheck to it would cause a needless re-evaluation
              return entry;
            }

            taken[0] = true;
            // Setting the time to now means a token that is revoked untaken still makes the table
            // wait a full interval.
            return entry.withRecheck(true, now);
          });

      if (taken[0]) {
        assigned.add(candidate.getKey());
        count++;
      }
    }

    return assigned.build();
  }

  private boolean isDue(Entry entry, long now) {
    // Tables without a raised flag are never due. For example, with a 60 s interval and an
    // evaluation at 100 s, the table is due from 160 s. Subtracting nanoTime values stays correct
    // across wraparound.
    return entry.flags.any() && now - entry.evaluatedNanos >= recheckIntervalNanos;
  }

  /** Takes the recheck token of a table, returning whether the table was assigned one. */
  public boolean takeRecheck(TableIdentifier table) {
    boolean[] taken = {false};
    entries.computeIfPresent(
        table,
        (key, entry) -> {
          if (!entry.recheckAssigned) {
            return entry;
          }

          taken[0] = true;
          // Taking a token keeps the evaluation time, so the table waits the interval from its
          // assignment.
          return entry.withRecheck(false, entry.evaluatedNanos);
        });

    return taken[0];
  }

  /** Removes all states of a table. */
  public void remove(TableIdentifier table) {
    // Afterwards updateUnlessRemoved with a non-zero version does nothing, and version() returns
    // 0.
    entries.remove(table);
  }

  /** Returns the number of tables whose current flags match the given predicate. */
  public int count(Predicate<Flags> predicate) {
    int count = 0;
    // Iterates a weakly consistent view, so concurrent updates may or may not be counted.
    for (Entry entry : entries.values()) {
      if (predicate.test(entry.flags)) {
        count++;
      }
    }

    return count;
  }

  /**
   * Logs the transitions of the given flags: raising at warn level, clearing at info level and a
   * still-raised state at debug level.
   */
  public static void logTransitions(
      TableIdentifier table,
      Long snapshotId,
      Flags previous,
      Flags updated,
      Map<Flag, String> details) {
    logTransitions(LOG, table, snapshotId, previous, updated, details);
  }

  static void logTransitions(
      Logger logger,
      TableIdentifier table,
      Long snapshotId,
      Flags previous,
      Flags updated,
      Map<Flag, String> details) {
    if (previous == null || updated == null) {
      // the update was not applied
      return;
    }

    for (Flag flag : Flag.values()) {
      boolean was = flag.isSet(previous);
      boolean is = flag.isSet(updated);
      // Flags that are unset both before and after are not logged.
      if (!was && !is) {
        continue;
      }

      // A null snapshot id is logged as "unknown".
      String snapshot = snapshotId == null ? "unknown" : String.valueOf(snapshotId);
      if (!is) {
        logger.info("Statistics state '{}' of table {} cleared at snapshot {}", flag.label(), table, snapshot);
      } else if (was) {
        logger.debug(
            "Statistics state '{}' of table {} still raised at snapshot {}: {}",
            flag.label(),
            table,
            snapshot,
            details.getOrDefault(flag, "no details"));
      } else {
        logger.warn(
            "Statistics state '{}' of table {} raised at snapshot {}: {}",
            flag.label(),
            table,
            snapshot,
            details.getOrDefault(flag, "no details"));
      }
    }
  }
}
