/*
 * Validates a ship's storage layout and answers queries about it. The layout has a total slot
 * capacity split into pages of pageSize slots, interfaces that each own a contiguous slot range,
 * and independent containers that own no slots. The compact constructor checks the dimensions and
 * requires every interface range to end within capacity. It also rejects overlapping ranges and
 * requires storage ids to be unique across interfaces and containers together. Page methods derive
 * their answers from capacity and pageSize, while lookup methods scan the copied lists in order
 * and throw IllegalArgumentException on a miss.
 */
package dev.rove.platform.runtime;

import dev.rove.platform.ResourceIds;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Immutable storage topology used for paging and slot lookup.
 */
public record RuntimeStorageDefinition(int capacity, int pageSize, int slotsPerAnchor,
    List<InterfaceDefinition> interfaces,
    List<IndependentContainerDefinition> independentContainers) {
  /**
   * Capacity 0 with pageSize and slotsPerAnchor of 1 is the smallest combination the constructor
   * accepts. Its pageCount() is 0, so slotsOnPage rejects every page.
   */
  private static final RuntimeStorageDefinition EMPTY =
      new RuntimeStorageDefinition(0, 1, 1, List.of(), List.of());

  public RuntimeStorageDefinition {
    if (capacity < 0 || pageSize <= 0 || slotsPerAnchor <= 0) {
      throw new IllegalArgumentException("invalid runtime storage dimensions");
    }
    interfaces = List.copyOf(Objects.requireNonNull(interfaces, "runtime storage interfaces"));
    independentContainers = List.copyOf(Objects.requireNonNull(independentContainers,
        "independent runtime storage containers"));
    // One id set spans both lists, so an interface and an independent container cannot share an
    // id.
    Set<String> storageIds = new HashSet<>();
    // A separate mutable list is sorted so that interfaces keeps the caller's order for the
    // lookups below.
    List<InterfaceDefinition> ranges = new ArrayList<>(interfaces.size());
    for (InterfaceDefinition storageInterface : interfaces) {
      Objects.requireNonNull(storageInterface, "runtime storage interface");
      if (!storageIds.add(storageInterface.storageId())) {
        throw new IllegalArgumentException(
            "duplicate runtime storage interface " + storageInterface.storageId());
      }
      // slotStart is already at least 0 and the end cannot overflow, so this check keeps the whole
      // range inside [0, capacity).
      if (storageInterface.slotEndExclusive() > capacity) {
        throw new IllegalArgumentException(
            "runtime storage range exceeds capacity for " + storageInterface.storageId());
      }
      ranges.add(storageInterface);
    }
    // Sorted by start so that any overlap shows up between neighbours.
    ranges.sort(Comparator.comparingInt(InterfaceDefinition::slotStart));
    for (int index = 1; index < ranges.size(); ++index) {
      InterfaceDefinition previous = ranges.get(index - 1);
      InterfaceDefinition current = ranges.get(index);
      // Ranges are half-open, so touching ranges are allowed. A previous range ending at 4
      // followed by one starting at 4 passes, while one starting at 3 fails.
      if (current.slotStart() < previous.slotEndExclusive()) {
        throw new IllegalArgumentException(
            "runtime storage overlap between " + previous.storageId() + " and "
                + current.storageId());
      }
    }
    // Containers are checked after interfaces, so a container reusing an interface id is reported
    // as a duplicate identity.
    for (IndependentContainerDefinition container : independentContainers) {
      Objects.requireNonNull(container, "independent runtime storage container");
      if (!storageIds.add(container.storageId())) {
        throw new IllegalArgumentException(
            "duplicate runtime storage identity " + container.storageId());
      }
    }
  }

  public static RuntimeStorageDefinition empty() {
    return EMPTY;
  }

  /** Number of pages needed to hold this capacity. */
  public int pageCount() {
    // Ceiling division that avoids overflow from capacity + pageSize - 1. Capacity 10 with
    // pageSize 4 gives 2 + 1 = 3 pages, and capacity 0 gives 0 pages.
    return capacity / pageSize + (capacity % pageSize == 0 ? 0 : 1);
  }

  /** Number of slots on the given page. */
  public int slotsOnPage(int page) {
    if (page < 0 || page >= pageCount()) {
      throw new IllegalArgumentException("unknown runtime storage page " + page);
    }
    // The last page may be short: with capacity 10 and pageSize 4, page 2 gets min(4, 10 - 8) = 2
    // slots. Because page < pageCount(), page * pageSize stays below capacity and cannot overflow.
    return Math.min(pageSize, capacity - page * pageSize);
  }

  /** Return an interface by immutable stable identity. */
  public InterfaceDefinition requireInterface(String storageId) {
    for (InterfaceDefinition storageInterface : interfaces) {
      if (storageInterface.storageId().equals(storageId)) {
        return storageInterface;
      }
    }
    throw new IllegalArgumentException("unknown runtime storage interface " + storageId);
  }

  /** Return an interface by exact position. */
  public InterfaceDefinition requireInterfaceAt(List<Integer> position) {
    for (InterfaceDefinition storageInterface : interfaces) {
      // Compares with List.equals, so the given list must hold the same three values in the same
      // order, whatever List type it is.
      if (storageInterface.position().equals(position)) {
        return storageInterface;
      }
    }
    throw new IllegalArgumentException("unknown runtime storage position " + position);
  }

  /** Return the immutable interface whose contiguous range contains {@code slot}. */
  public InterfaceDefinition requireInterfaceForSlot(int slot) {
    // A slot below capacity can still fall in a gap that no interface covers, which fails with a
    // different message below.
    if (slot < 0 || slot >= capacity) {
      throw new IllegalArgumentException("invalid runtime storage slot " + slot);
    }
    // Ranges do not overlap, so at most one interface contains the slot. With ranges [0,4) and
    // [6,10), slot 5 reaches the final throw.
    for (InterfaceDefinition storageInterface : interfaces) {
      if (storageInterface.containsSlot(slot)) {
        return storageInterface;
      }
    }
    throw new IllegalArgumentException("no runtime storage interface for slot " + slot);
  }

  /** Return whether the contiguous slot is owned by an interface of exactly {@code kind}. */
  public boolean isKind(int slot, String kind) {
    // Throws rather than returning false when the slot is out of range or unowned, and kind is
    // compared case-sensitively.
    return requireInterfaceForSlot(slot).kind().equals(kind);
  }

  /** Return independent storage by its identity. */
  public IndependentContainerDefinition requireIndependentContainer(String storageId) {
    for (IndependentContainerDefinition container : independentContainers) {
      if (container.storageId().equals(storageId)) {
        return container;
      }
    }
    throw new IllegalArgumentException("unknown independent runtime storage " + storageId);
  }

  public record InterfaceDefinition(String storageId, List<Integer> position, String kind,
      int slotStart, int slotCount) {
    public InterfaceDefinition {
      // kind only has to be non-blank, and because slotCount must be positive an interface never
      // owns an empty range.
      if (!ResourceIds.isValid(storageId) || kind == null || kind.isBlank() || slotStart < 0
          || slotCount <= 0) {
        throw new IllegalArgumentException("invalid runtime storage interface");
      }
      position = immutableIntegerVector(position, "runtime storage position");
      try {
        // The sum itself is discarded; the call only proves that slotEndExclusive() cannot wrap.
        // For example, slotStart Integer.MAX_VALUE with slotCount 1 is rejected.
        Math.addExact(slotStart, slotCount);
      } catch (ArithmeticException exception) {
        throw new IllegalArgumentException("runtime storage range overflow", exception);
      }
    }

    /** First slot after this contiguous range. */
    public int slotEndExclusive() {
      return slotStart + slotCount;
    }

    /** Whether this interface owns {@code slot}. */
    public boolean containsSlot(int slot) {
      return slot >= slotStart && slot < slotEndExclusive();
    }
  }

  public record IndependentContainerDefinition(String storageId, List<Integer> position,
      String owner, String persistenceKey, String migrationPolicy, String snapshotPolicy) {
    public IndependentContainerDefinition {
      // owner must pass the same id check as storageId, while the persistence key and both
      // policies only need to be non-blank.
      if (!ResourceIds.isValid(storageId) || !ResourceIds.isValid(owner) || isBlank(persistenceKey)
          || isBlank(migrationPolicy) || isBlank(snapshotPolicy)) {
        throw new IllegalArgumentException("invalid independent runtime storage");
      }
      position = immutableIntegerVector(position, "independent runtime storage position");
    }
  }

  private static List<Integer> immutableIntegerVector(List<Integer> vector, String description) {
    // Size and null checks come first so that a bad vector fails with IllegalArgumentException
    // before List.copyOf makes the immutable copy.
    if (vector == null || vector.size() != 3 || vector.stream().anyMatch(Objects::isNull)) {
      throw new IllegalArgumentException("invalid " + description);
    }
    return List.copyOf(vector);
  }

  private static boolean isBlank(String value) {
    return value == null || value.isBlank();
  }
}
