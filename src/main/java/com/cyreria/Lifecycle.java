package com.cyreria;

/**
 * Marks the pack's objects that take part in the application lifecycle.
 */
public interface Lifecycle {
}
