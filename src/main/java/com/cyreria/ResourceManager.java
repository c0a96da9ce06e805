package com.cyreria;

import java.util.Hashtable;

/**
 * Holds the resources loaded for the current module until release.
 */
public class ResourceManager {
    private Hashtable resources = new Hashtable();

    public void release() {
        resources.clear();
    }
}
