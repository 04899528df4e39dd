/*
 * Exposes only the width and height, with nothing for drawing the image.
 */
package com.fenlerel.asnView;

/**
 * An image placed in a document, sized in pixels.
 */
public interface IMSVImage {
	int getWidth();

	int getHeight();
}
