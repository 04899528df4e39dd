/*
 * Unchecked, so run() can stop from deep inside calls that declare no exceptions; it carries no
 * message.
 */
package com.fenlerel.asyncOperations;

/**
 * Thrown by an operation's run() when it stops because it was cancelled.
 */
public class AsyncOperationCanceledException extends RuntimeException
{
	private static final long serialVersionUID = 1L;
}
