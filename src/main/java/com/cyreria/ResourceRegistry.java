package com.cyreria;

import java.util.Hashtable;

/**
 * Process-wide registry of shared resources, emptied when a game starts.
 */
public class ResourceRegistry {
    private static ResourceRegistry instance;
    private Hashtable entries = new Hashtable();

    public static ResourceRegistry getInstance() {
        if (instance == null)
            instance = new ResourceRegistry();
        return instance;
    }

    public void clear() {
        entries.clear();
    }
}
