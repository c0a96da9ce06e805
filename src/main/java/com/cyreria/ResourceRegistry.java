package com.cyreria;

/**
 * Process-wide registry of shared resources, emptied when a game starts; nothing in the pack
 * registers any, so clearing has nothing to drop.
 */
public class ResourceRegistry {
    private static ResourceRegistry instance;

    /**
     * Created on the first call and kept for the life of the class.
     */
    public static ResourceRegistry getInstance() {
        if (instance == null)
            instance = new ResourceRegistry();
        return instance;
    }

    public void clear() {
    }
}
