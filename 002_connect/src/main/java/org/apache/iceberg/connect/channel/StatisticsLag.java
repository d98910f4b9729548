package org.apache.iceberg.connect.channel;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.connect.data.StatisticsStep;
import org.apache.iceberg.relocated.com.google.common.collect.ImmutableList;
import org.apache.iceberg.relocated.com.google.common.collect.ImmutableSet;
import org.apache.iceberg.relocated.com.google.common.collect.Maps;

/**
 * In-memory set of the tables whose statistics step is still owed.
 *
 * <p>A table enters with a commit ({@link #enter(TableIdentifier)}) or at startup ({@link
 * #enterAtStartup(Collection)}) and leaves once a step outcome or a check removes it. Each entry
 * carries a generation token, so a removal only drops the entry that was read. Steps are paced:
 * {@link #admit(int, Predicate)} moves at most {@code freeSlots} verified, not in-flight tables,
 * least recently admitted first, into the current cycle; an admission holds until it is taken or
 * the next call to {@link #admit(int, Predicate)} clears it. Failures are counted per entry.
 */
class StatisticsLag {
  /** The token of an absent entry and the admission of a never-admitted one. */
  private static final long NEVER_ADMITTED = 0L;

  /**
   * Every change goes through compute, computeIfPresent or replaceAll on this concurrent map, so
   * each update of one table is atomic. Entry is immutable, so an update stores a new instance.
   */
  private final Map<TableIdentifier, Entry> entries = Maps.newConcurrentMap();
  /**
   * Shared by all tables, so a token never names two entries. The first increment gives 1, so the
   * 0 of an absent entry never matches a live one.
   */
  private final AtomicLong generations = new AtomicLong();
  /**
   * Fixed at the first entry and kept by re-entry, so it sets the order of tables() and breaks
   * admission ties.
   */
  private final AtomicLong entryOrder = new AtomicLong();
  /** Counter of the admissions handed out, used to order the tables by their last admission. */
  private final AtomicLong admissions = new AtomicLong();

  /**
   * Enter a table appended to by a commit. A new entry is verified; an existing entry gets a new
   * generation, is marked verified and keeps its admission state and failure count.
   */
  void enter(TableIdentifier identifier) {
    entries.compute(
        identifier,
        (id, entry) -> {
          // The generation is drawn inside compute, so the stored entry and its token agree. A
          // re-entry makes any token read earlier stale, so a removal fenced by the old token
          // keeps the table.
          long generation = generations.incrementAndGet();
          return entry == null
              ? Entry.created(generation, true, entryOrder.incrementAndGet())
              : entry.reentered(generation);
        });
  }

  /**
   * Enter the tables found at startup, unverified. A table already in the set keeps its entry.
   */
  void enterAtStartup(Collection<TableIdentifier> identifiers) {
    for (TableIdentifier identifier : identifiers) {
      // computeIfAbsent never overwrites an entry a commit already created as verified.
      entries.computeIfAbsent(
          identifier,
          id -> Entry.created(generations.incrementAndGet(), false, entryOrder.incrementAndGet()));
    }
  }

  /** Mark the table verified. */
  void markVerified(TableIdentifier identifier) {
    entries.computeIfPresent(identifier, (id, entry) -> entry.verified());
  }

  /** The generation of the entry, to fence a removal of the entry read at a visit. */
  long token(TableIdentifier identifier) {
    Entry entry = entries.get(identifier);
    return entry == null ? NEVER_ADMITTED : entry.generation;
  }

  /**
   * Remove the entry the caller read the generation of at a visit, unless the table was re-entered
   * meanwhile. Returns {@code true} when the table was removed.
   */
  boolean removeIfToken(TableIdentifier identifier, long token) {
    AtomicBoolean removed = new AtomicBoolean(false);
    entries.computeIfPresent(
        identifier,
        (id, entry) -> {
          if (entry.generation == token) {
            removed.set(true);

            // Returning null from computeIfPresent removes the mapping.
            return null;
          }

          return entry;
        });

    return removed.get();
  }

  boolean contains(TableIdentifier identifier) {
    return entries.containsKey(identifier);
  }

  /** Whether the table's entry is verified. */
  boolean isVerified(TableIdentifier identifier) {
    Entry entry = entries.get(identifier);
    return entry != null && entry.verified;
  }

  /** The tables held, in entry order. */
  Collection<TableIdentifier> tables() {
    return entries.entrySet().stream()
        .sorted(Comparator.comparingLong(e -> e.getValue().order))
        .map(Map.Entry::getKey)
        .collect(ImmutableList.toImmutableList());
  }

  /**
   * Count a check that could not complete. Returns {@code true} only for the first failure of the
   * entry, so the caller warns once.
   */
  boolean recordFailure(TableIdentifier identifier) {
    Entry updated = entries.computeIfPresent(identifier, (id, entry) -> entry.failed());
    // The count is never reset while the entry exists, and a re-entry keeps it, so a table that
    // keeps failing warns once.
    return updated != null && updated.failures == 1;
  }

  /**
   * Apply a step outcome to the table's entry. Returns whether the caller should warn about a
   * failed step.
   */
  boolean applyOutcome(TableIdentifier identifier, long token, StatisticsStep.Outcome outcome) {
    switch (outcome) {
      case WRITTEN:
      case NOT_NEEDED:
      case FINAL:
      case TABLE_GONE:
        // The statistics debt is settled. The token keeps a table that a commit re-entered during
        // the step.
        removeIfToken(identifier, token);
        return false;

      case FAILED:
        // Re-entering before counting keeps the table even if it was removed meanwhile, and the
        // failure lands on that entry. An absent table comes back with no failures, so this
        // failure is its first and warns.
        enter(identifier);
        return recordFailure(identifier);

      case SNAPSHOT_GONE:
        // A vanished snapshot keeps the table owed without counting a failure.
        enter(identifier);
        return false;

      default:
        return false;
    }
  }

  /**
   * Clear every admission, then admit at most {@code freeSlots} verified tables whose step is not
   * in flight, least recently admitted first, and return them.
   */
  Set<TableIdentifier> admit(int freeSlots, Predicate<TableIdentifier> inFlight) {
    // This runs before the slot check, so an admission not taken in the previous cycle lapses even
    // when no slot is free.
    entries.replaceAll((id, entry) -> entry.withoutAdmission());

    if (freeSlots <= 0) {
      return ImmutableSet.of();
    }

    List<TableIdentifier> chosen =
        entries.entrySet().stream()
            .filter(e -> e.getValue().verified)
            .filter(e -> !inFlight.test(e.getKey()))
            .sorted(Map.Entry.comparingByValue(Entry.ADMISSION_ORDER))
            .limit(freeSlots)
            .map(Map.Entry::getKey)
            .collect(Collectors.toList());

    ImmutableSet.Builder<TableIdentifier> admitted = ImmutableSet.builder();
    for (TableIdentifier identifier : chosen) {
      // Each admission takes a higher counter value, so the table sorts after every table admitted
      // before it, and never-admitted tables (0) sort first. Example: A last admitted at 3, B at
      // 5, C never; with two free slots C and A are admitted, as 6 and 7.
      long admission = admissions.incrementAndGet();
      // The entry may have been removed after the stream read it. A null result drops the table
      // from the admitted set and leaves a gap in the counter.
      if (entries.computeIfPresent(identifier, (id, entry) -> entry.admitted(admission)) != null) {
        admitted.add(identifier);
      }
    }

    return admitted.build();
  }

  /**
   * Take the table's admission.
   *
   * @return whether the table was admitted.
   */
  boolean takeAdmission(TableIdentifier identifier) {
    AtomicBoolean taken = new AtomicBoolean(false);
    entries.computeIfPresent(
        identifier,
        (id, entry) -> {
          // The admission is consumed, so a second take in the same cycle returns false.
          if (entry.admitted) {
            taken.set(true);

            return entry.withoutAdmission();
          }

          return entry;
        });

    return taken.get();
  }

  private static final class Entry {
    // never-admitted tables first, then the least recently admitted, ties by entry order
    private static final Comparator<Entry> ADMISSION_ORDER =
        Comparator.comparingLong((Entry e) -> e.lastAdmission).thenComparingLong(e -> e.order);

    private final long generation;
    private final boolean verified;
    private final long order;
    private final long lastAdmission;
    private final boolean admitted;
    private final int failures;

    private Entry(
        long generation,
        boolean verified,
        long order,
        long lastAdmission,
        boolean admitted,
        int failures) {
      this.generation = generation;
      this.verified = verified;
      this.order = order;
      this.lastAdmission = lastAdmission;
      this.admitted = admitted;
      this.failures = failures;
    }

    static Entry created(long generation, boolean verified, long order) {
      return new Entry(generation, verified, order, NEVER_ADMITTED, false, 0);
    }

    /** Re-entered by a commit - verified, keeps the admission state and the failure count. */
    Entry reentered(long newGeneration) {
      return new Entry(newGeneration, true, order, lastAdmission, admitted, failures);
    }

    Entry verified() {
      return new Entry(generation, true, order, lastAdmission, admitted, failures);
    }

    /** Keeps the verification. */
    Entry failed() {
      return new Entry(generation, verified, order, lastAdmission, admitted, failures + 1);
    }

    Entry admitted(long admission) {
      return new Entry(generation, verified, order, admission, true, failures);
    }

    Entry withoutAdmission() {
      // Returns the same instance when nothing changes, so clearing every admission allocates only
      // for admitted entries.
      return admitted ? new Entry(generation, verified, order, lastAdmission, false, failures) : this;
    }
  }
}
