package com.cyreria;

/**
 * Holds the resources loaded for the current module until release; nothing in the pack loads any
 * through it, so there is nothing to release.
 */
public class ResourceManager {
    /**
     * May be called any number of times; it changes nothing.
     */
    public void release() {
    }
}
