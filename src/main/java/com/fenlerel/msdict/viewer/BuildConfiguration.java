package com.fenlerel.msdict.viewer;

/**
 * Settings of this build of the viewer.
 */
public class BuildConfiguration {
    /**
     * Where "more dictionaries" leads, tried in order; null hides the item.
     */
    public static String[] MORE_PRODUCTS_URLS = { "market://search?q=dictionary", "http://shop.example/dictionaries" };
}
