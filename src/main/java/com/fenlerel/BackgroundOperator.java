/*
 * Runs operations one at a time on a single named HandlerThread and hands each result to done() on
 * that same thread. Each posted executor records currentActivityId, so abortCurrentActivity makes
 * queued and running operations skip their run or done. Each deactivate request records
 * currentActivationState, so a later activate cancels it. Shared state is read and written only
 * under the operator's monitor.
 */
package com.fenlerel;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

public class BackgroundOperator {
	
	/**
	 * run executes on the background thread and its return value goes to done; resetCancel is
	 * called before run and again before done, and abortCurrentActivity calls abort only on the
	 * operation that is currently running.
	 */
	public interface BackgroundOperation {
		Object run();
		void done(Object result);
		void abort();
		void cancel();
		void resetCancel();
	}
	
	public static abstract class ErroringBackgroundOperation implements BackgroundOperation {
		public static interface Result {}
		
		public static class Error implements Result {
			public Error(String message) {
				this.message = message;
			}
			
			String message;
			
			public String getMesage() {
				return message;
			}
		}
		
		public static class Success implements Result {
			public Success(Object obj) {
				this.data = obj;
			}
			
			Object data;
			
			public Object get() {
				return data;
			}
		}
		
		@Override
		public abstract Result run();
		
		protected abstract void onError(String message);
		protected abstract void onDone(Object result);
		
		@Override
		public final void done(Object result) {
			// Results that are neither Success nor Error, including null, reach neither callback.
			if (result instanceof Success)
				onDone(((Success) result).get());
			else if (result instanceof Error)
				onError(((Error) result).getMesage());
		}
		
		@Override
		public void abort() {
			cancel();
		}
	}

	protected class OperationExecutor implements Runnable {
		private static final String TAG = "OperationExecutor";
		private BackgroundOperation operation;
		private int activityId;
		private boolean _checkActivity;
		
		public OperationExecutor(BackgroundOperation operation, boolean checkActivity) {
			this.operation = operation;
			// Stamped while execute holds the lock, so a later abortCurrentActivity makes this
			// executor stale.
			this.activityId = currentActivityId;
			this._checkActivity = checkActivity;
		}
		
		@Override
		public void run() {
			synchronized (BackgroundOperator.this) {
				// An operation whose activity was aborted while it waited in the queue is dropped
				// without run or done; otherwise it becomes currentOperation so
				// abortCurrentActivity can reach it.
				if (_checkActivity && activityId != currentActivityId)
					return;
				currentOperation = operation;
				operation.resetCancel();
			}
			
			// Stays null when run of a plain BackgroundOperation throws, so done receives null.
			Object result = null;
			try {
				result = operation.run();
			} catch (Exception e) {
				Log.e(TAG, "Error in run:", e);
				// An erroring operation reports the exception through onError.
				if (operation instanceof ErroringBackgroundOperation)
					result = new ErroringBackgroundOperation.Error(e.toString());
			}
			
			synchronized (BackgroundOperator.this) {
				operation.resetCancel();
				currentOperation = null;
				// done runs on the background thread with the operator lock held, and is skipped
				// if the activity was aborted during run.
				if (!_checkActivity || activityId == currentActivityId)
					operation.done(result);
			}
		}
		
	}
	
	protected class DeactivateOperation implements Runnable {

		private int activationState;
		
		public DeactivateOperation(int activationState) {
			this.activationState = activationState;
		}
		
		@Override
		public void run() {
			synchronized (BackgroundOperator.this) {
				// A later activate on the live thread bumps the counter, so a deactivate posted
				// before it leaves the thread running; otherwise the looper quits once the
				// operations queued ahead of this request have run.
				if (activationState == currentActivationState) {
					background.getLooper().quit();
					background = null;
				}
			}
		}
	}
	
	private String name;
	private int currentActivationState;
	private int currentActivityId;
	private Handler background;
	private BackgroundOperation currentOperation;
	
	public BackgroundOperator(String name) {
		this.name = name;
	}
	
	public synchronized void activate() {
		if (background == null) {
			HandlerThread backgroundThread = new HandlerThread(name);
			backgroundThread.start();
			background = new Handler(backgroundThread.getLooper());
		}
		else
			currentActivationState++;
	}
	
	public synchronized void deactivate() {
		if (background != null) {
			background.post(new DeactivateOperation(currentActivationState));
		}
	}
	
	public synchronized void abortCurrentActivity() {
		currentActivityId++;
		if (currentOperation != null)
			currentOperation.abort();
	}
	
	public synchronized void execute(BackgroundOperation operation) {
		activate();
		background.post(new OperationExecutor(operation, true));
	}
	
	public synchronized void execute(BackgroundOperation operation, boolean checkActivity) {
		activate();
		background.post(new OperationExecutor(operation, checkActivity));
	}
}
