package com.hp.svctools.managedentities;

/**
 * Told by ManagedEntityFactory of changes to its index. The library's caller hands it to
 * ManagedEntityFactory.initialize; null means none.
 */
public interface ManagedEntityFactoryCallback {

    /** Every index was cleared. */
    void reset();

    /** ms was indexed. */
    void added(ManagedEntity ms);

    /** The entity stored under this storage name left the index. */
    void removed(String name);
}
