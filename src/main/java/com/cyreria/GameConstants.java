package com.cyreria;

/**
 * Constants shared by the pack's classes.
 */
public interface GameConstants {
    /** Two-letter language codes; SkinnerMidlet.detectLocale returns an index into this list. */
    String[] localeCodes = {"en", "de", "fr", "it", "es", "cz"};
}
