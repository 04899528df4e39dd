/*
 * The three methods match the three ways an AsyncOperation's run() can end: normally, cancelled,
 * or with an error.
 */
package com.fenlerel.asyncOperations;

/**
 * Told how a queued operation ended.
 */
public interface AsyncOperationListener
{
	void OperationFinished(AsyncOperation operation);

	void OperationCanceled(AsyncOperation operation);

	void OperationFailed(AsyncOperation operation, Throwable error);
}
