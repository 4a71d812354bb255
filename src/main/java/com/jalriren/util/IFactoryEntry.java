package com.jalriren.util;

/**
 * Marks an entry that a factory builds.
 */
public interface IFactoryEntry {
}
