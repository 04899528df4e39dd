/*
 * Runs queued operations one at a time, in queue order, on its own thread. StartExecutor starts
 * that thread, and callers add work with QueueOperation. doRun takes the head of the Vector under
 * the executor's lock, runs it without the lock, then reports OperationFinished, OperationCanceled
 * or OperationFailed to that entry's listener. CancelOperation and the two Forget methods either
 * remove queued entries or call cancel() on the running one, sharing _currentExecutingOperation
 * and _currentOperationListener with the worker. StopExecutor lets the worker drain the queue and
 * exit, and WaitForStop blocks until run has cleared _executorRunning.
 */
package com.fenlerel.asyncOperations;

import com.fenlerel.debug.DebugUtils;

import java.util.Vector;

public class AsyncOperationExecutor extends Thread
{
	/**
	 * Pairs a queued operation with the listener that receives its outcome; the listener may be
	 * null.
	 */
	protected static class AsyncOperationDesc
	{
		AsyncOperation			_operation;
		AsyncOperationListener	_listener;
	}

	/**
	 * FIFO of AsyncOperationDesc entries; every access in this class holds the executor's lock.
	 */
	protected Vector _operations = new Vector();
	/**
	 * _runExecutor keeps the worker going; _executorRunning stays true from StartExecutor until
	 * run ends and is what WaitForStop waits on.
	 */
	protected boolean _runExecutor = false;
	protected boolean _executorRunning = false;
	
	AsyncOperation	_currentExecutingOperation = null;
	AsyncOperationListener _currentOperationListener = null;
	/**
	 * Guards the current operation and its listener, taken after the executor's own lock. The
	 * worker calls listener callbacks while holding the executor's lock, so a callback may queue
	 * or cancel operations while another thread cancels one.
	 */
	Object			_currentOperationLock = new Object();
	
	
	/**
	 * A running operation is only asked to cancel, and its listener hears OperationCanceled later
	 * from the worker if run throws AsyncOperationCanceledException. A queued one is removed and
	 * its listener is told at once, on the caller's thread.
	 */
	public synchronized void CancelOperation(AsyncOperation operation)
	{
		synchronized (_currentOperationLock)
		{
			if (_currentExecutingOperation == operation)
			{
				// we currently are executing this operation
				_currentExecutingOperation.cancel();
				return;
			}
		}

		for (int i = 0; i < _operations.size(); ++i)
		{
			AsyncOperationDesc desc = (AsyncOperationDesc) _operations.elementAt(i);

			if (desc._operation == operation)
			{
				_operations.removeElementAt(i);

				if (desc._listener != null)
					desc._listener.OperationCanceled(operation);

				break;
			}
		}
	}

	/**
	 * Drops every queued operation of the given type without telling any listener, and cancels a
	 * matching running one after clearing its listener so the worker skips the callback.
	 */
	public synchronized void ForgetAllOf(Class operationType)
	{
		synchronized (_currentOperationLock)
		{
			if (operationType.isInstance(_currentExecutingOperation))
			{
				// we currently are executing this operation
				_currentOperationListener = null;
				_currentExecutingOperation.cancel();
			}
		}

		for (int i = 0; i < _operations.size(); ++i)
		{
			AsyncOperationDesc desc = (AsyncOperationDesc) _operations.elementAt(i);

			// Decrementing i makes the loop look again at the index the next entry has shifted
			// into.
			if (operationType.isInstance(desc._operation))
				_operations.removeElementAt(i--);
		}
	}
	
	/**
	 * Like CancelOperation but silent: no listener is called for the running or a queued
	 * operation. Null is ignored because the running slot is null while idle.
	 */
	public synchronized void ForgetOperation(AsyncOperation operation)
	{
		if (operation == null)
			return;

		synchronized (_currentOperationLock)
		{
			if (_currentExecutingOperation == operation)
			{
				// we currently are executing this operation
				_currentOperationListener = null;
				_currentExecutingOperation.cancel();
				return;
			}
		}

		for (int i = 0; i < _operations.size(); ++i)
		{
			AsyncOperationDesc desc = (AsyncOperationDesc) _operations.elementAt(i);

			if (desc._operation == operation)
			{
				_operations.removeElementAt(i);
				break;
			}
		}
	}
	
	
	public synchronized void QueueOperation(AsyncOperation operation, AsyncOperationListener listener)
	{
		AsyncOperationDesc desc = new AsyncOperationDesc();
		desc._operation = operation;
		desc._listener = listener;
		_operations.addElement(desc);
		// Wakes the worker if it is waiting on an empty queue.
		notifyAll();
	}
	
	
	public synchronized void StartExecutor()
	{
		// Thread.start may be called only once per Thread object, so an executor cannot be
		// restarted after it stops.
		DebugUtils.Assert(_executorRunning == false);
		_runExecutor = true;
		_executorRunning = true;
		start();
	}

	public synchronized void StopExecutor()
	{
		// The worker still runs everything already queued; it exits only when it finds the queue
		// empty with _runExecutor false.
		_runExecutor = false;
		notifyAll();
	}

	public synchronized void WaitForStop()
	{
		while (_executorRunning)
		{
			try
			{
				wait();
			}
			catch (Exception e)
			{
			}
		}
	}

	public void doRun()
	{
		while (true)
		{
			AsyncOperation operation = null;

			// check if there is any operation into the list
			synchronized (this)
			{
				if (_operations.size() > 0)
				{
					AsyncOperationDesc desc = (AsyncOperationDesc) _operations.elementAt(0);
					operation = desc._operation;
					// The listener goes into the shared field so the Forget methods can null it
					// while the operation runs.
					_currentOperationListener = desc._listener;
					_currentExecutingOperation = operation;
					_operations.removeElementAt(0);
				}
				else
				{
					// if we must stop exit
					if (_runExecutor == false)
						break;

					// wait for something to happen
					try
					{
						// Woken by QueueOperation or StopExecutor; the loop then rechecks the
						// queue.
						wait();
					}
					catch (Exception e)
					{
					}

					continue;
				}
			}

			// execute operation
			try
			{
				// Runs without the executor's lock so other threads can queue, cancel or forget
				// operations meanwhile.
				operation.run();

				// notify listener of completion
				synchronized (this)
				{
					_currentExecutingOperation = null;
					if (_currentOperationListener != null)
						_currentOperationListener.OperationFinished(operation);
					_currentOperationListener = null;
				}
			}
			catch (AsyncOperationCanceledException ece)
			{
				synchronized (this)
				{
					_currentExecutingOperation = null;
					if (_currentOperationListener != null)
						_currentOperationListener.OperationCanceled(operation);
					_currentOperationListener = null;
				}
			}
			catch (Throwable error)
			{
				synchronized (this)
				{
					_currentExecutingOperation = null;
					if (_currentOperationListener != null)
						_currentOperationListener.OperationFailed(operation, error);
					_currentOperationListener = null;
				}
			}
		}
	}

	public void run()
	{
		// Any Throwable escaping doRun is swallowed so _executorRunning is still cleared and
		// WaitForStop callers are released.
		try
		{
			doRun();
		}
		catch (Throwable ta)
		{
		}

		synchronized (this)
		{
			_executorRunning = false;
			notifyAll();
		}
	}
}
