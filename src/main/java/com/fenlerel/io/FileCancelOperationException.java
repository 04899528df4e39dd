/*
 * Checked, so every caller of a cancellable read must handle the stop.
 */
package com.fenlerel.io;

/**
 * A read stopped by CancelOperation.
 */
public class FileCancelOperationException extends Exception
{
	private static final long serialVersionUID = 1L;
}
