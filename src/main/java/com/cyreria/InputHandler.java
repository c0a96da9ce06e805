package com.cyreria;

/**
 * Source of input handed to a page.
 */
public interface InputHandler {
}
