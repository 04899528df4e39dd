/*
 * Compares two android.net.Uri values component by component, treating two null components as
 * equal and a null against a non-null as different. The equal, equalToFragment and equalToQuery
 * methods check progressively fewer leading components and stop at the first mismatch.
 */
package com.fenlerel;

import android.net.Uri;

public class UriComparator {
	/**
	 * Non-null strings must match exactly through compareTo, so letter case matters.
	 */
	protected static boolean compareComponent(String firstComponent, String secondComponent) {
		if (firstComponent == null) {
			if (secondComponent != null)
				return false;
		}
		else if (secondComponent == null)
			return false;
		else if (firstComponent.compareTo(secondComponent) != 0)
			return false;
		
		return true;
	}
	
	public static boolean equal(Uri first, Uri second) {
		return equalInScheme(first, second) &&
			   equalInAuthority(first, second) &&
			   equalInPath(first, second) &&
			   equalInQuery(first, second) &&
			   equalInFragment(first, second);
	}
	
	public static boolean equalToFragment(Uri first, Uri second) {
		return equalInScheme(first, second) &&
				   equalInAuthority(first, second) &&
				   equalInPath(first, second) &&
				   equalInQuery(first, second);
	}
	
	/**
	 * Ignores both query and fragment.
	 */
	public static boolean equalToQuery(Uri first, Uri second) {
		return equalInScheme(first, second) &&
				   equalInAuthority(first, second) &&
				   equalInPath(first, second);
	}
	
	public static boolean equalInScheme(Uri first, Uri second) {
		return compareComponent(first.getScheme(), second.getScheme());
	}
	
	public static boolean equalInAuthority(Uri first, Uri second) {
		return compareComponent(first.getAuthority(), second.getAuthority());
	}
	
	public static boolean equalInPath(Uri first, Uri second) {
		return compareComponent(first.getPath(), second.getPath());
	}
	
	public static boolean equalInQuery(Uri first, Uri second) {
		return compareComponent(first.getQuery(), second.getQuery());
	}
	
	public static boolean equalInFragment(Uri first, Uri second) {
		return compareComponent(first.getFragment(), second.getFragment());
	}
}
