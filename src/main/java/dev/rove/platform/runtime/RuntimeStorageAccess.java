package dev.rove.platform.runtime;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Owner-scoped source of runtime storage grants. Interface methods expose authority only for the
 * exact authoritative owner supplied at each call and do not create persistent or discoverable grant
 * maps.
 */
public final class RuntimeStorageAccess<O> {
  private final O authoritativeOwner;
  private final RuntimeStorageDefinition definition;

  public RuntimeStorageAccess(O authoritativeOwner, RuntimeStorageDefinition definition) {
    this.authoritativeOwner = Objects.requireNonNull(authoritativeOwner,
        "authoritative runtime storage owner");
    this.definition = Objects.requireNonNull(definition, "runtime storage definition");
  }

  /** Stateless lookup by immutable logical interface identity. */
  public Optional<AccessGrant<O>> grantById(O presentedOwner, String storageId) {
    if (authoritativeOwner != presentedOwner) {
      return Optional.empty();
    }
    for (RuntimeStorageDefinition.InterfaceDefinition storageInterface : definition.interfaces()) {
      if (storageInterface.storageId().equals(storageId)) {
        return Optional.of(new AccessGrant<>(this, storageInterface));
      }
    }
    return Optional.empty();
  }

  /** Stateless lookup by immutable local position. */
  public Optional<AccessGrant<O>> grantAt(O presentedOwner, List<Integer> localPosition) {
    if (authoritativeOwner != presentedOwner) {
      return Optional.empty();
    }
    for (RuntimeStorageDefinition.InterfaceDefinition storageInterface : definition.interfaces()) {
      if (storageInterface.position().equals(localPosition)) {
        return Optional.of(new AccessGrant<>(this, storageInterface));
      }
    }
    return Optional.empty();
  }

  /**
   * Non-persistent authorization handle. It is not a container implementation and exposes only
   * immutable identity and slot-range facts.
   */
  public static final class AccessGrant<O> {
    private final RuntimeStorageAccess<O> issuer;
    private final RuntimeStorageDefinition.InterfaceDefinition storageInterface;

    private AccessGrant(RuntimeStorageAccess<O> issuer,
        RuntimeStorageDefinition.InterfaceDefinition storageInterface) {
      this.issuer = Objects.requireNonNull(issuer, "runtime storage grant issuer");
      this.storageInterface = Objects.requireNonNull(storageInterface,
          "runtime storage grant interface");
    }

    public String storageId() {
      return storageInterface.storageId();
    }

    public String kind() {
      return storageInterface.kind();
    }

    public int slotCount() {
      return storageInterface.slotCount();
    }

    public int firstGlobalSlot() {
      return storageInterface.slotStart();
    }

    public int lastGlobalSlotExclusive() {
      return storageInterface.slotEndExclusive();
    }

    /** Convert a grant-local slot to the contiguous global slot space. */
    public int globalSlot(int localSlot) {
      if (localSlot < 0 || localSlot >= slotCount()) {
        throw new IllegalArgumentException("invalid local storage slot " + localSlot);
      }
      return firstGlobalSlot() + localSlot;
    }

    /** Return whether this grant authorizes the contiguous global slot. */
    public boolean containsGlobalSlot(int globalSlot) {
      return storageInterface.containsSlot(globalSlot);
    }

    @Override public boolean equals(Object other) {
      if (this == other) {
        return true;
      }
      if (!(other instanceof AccessGrant<?> grant)) {
        return false;
      }
      return issuer == grant.issuer && storageInterface.equals(grant.storageInterface);
    }

    @Override public int hashCode() {
      return 31 * System.identityHashCode(issuer) + storageInterface.hashCode();
    }
  }
}
