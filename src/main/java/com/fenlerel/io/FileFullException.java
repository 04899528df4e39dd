/*
 * Checked, so a short write must be handled where it happens.
 */
package com.fenlerel.io;

/**
 * The file took fewer bytes than were written.
 */
public class FileFullException extends Exception
{
	private static final long serialVersionUID = 1L;
}
