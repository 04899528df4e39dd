/*
 * A mutable pair of int coordinates; the no-argument constructor leaves both at zero.
 */
package com.fenlerel.asnView;

public class MSVPoint {
	public int x;
	public int y;

	public MSVPoint() {
	}

	public MSVPoint(int x, int y) {
		this.x = x;
		this.y = y;
	}
}
