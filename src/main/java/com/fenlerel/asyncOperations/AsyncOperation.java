/*
 * The contract between queued work and its executor: the way run() ends tells the executor which
 * outcome to report.
 */
package com.fenlerel.asyncOperations;

/**
 * A piece of work for an AsyncOperationExecutor. run() ends normally when done, with
 * AsyncOperationCanceledException once cancel() has stopped it, or with any other error.
 */
public interface AsyncOperation
{
	/**
	 * Returning normally counts as finished. Throw AsyncOperationCanceledException on cancel so
	 * the stop is not reported as a failure.
	 */
	void run() throws Exception;

	/** Asks a running operation to stop; may be called from another thread. */
	void cancel();
}
