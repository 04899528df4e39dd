/*
 * A single lookup from a source string to an image; any failure comes out as a checked Exception
 * that the caller must handle.
 */
package com.fenlerel.asnView;

/**
 * Finds the image that a document names by its source string.
 */
public interface IMSVImageLoader {
	IMSVImage GetImage(String source) throws Exception;
}
