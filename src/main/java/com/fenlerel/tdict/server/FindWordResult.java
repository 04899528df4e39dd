/*
 * findWord sets both fields to the same index on a hit. On a miss it sets -1 and the insertion
 * point, clamped to the last index.
 */
package com.fenlerel.tdict.server;

/**
 * Where a word stands in a word list: its position or -1, and the nearest position, -1 for an
 * empty list.
 */
public class FindWordResult {
	public long _nFoundPos;
	public long _nNearestPos;

	public FindWordResult(long foundPos, long nearestPos) {
		_nFoundPos = foundPos;
		_nNearestPos = nearestPos;
	}
}
