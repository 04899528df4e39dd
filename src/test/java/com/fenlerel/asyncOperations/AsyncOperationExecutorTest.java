/*
 * Drives AsyncOperationExecutor and BackgroundOperator with operations held at latches, so each
 * test decides when work finishes. The tests then check which listener callback each operation
 * got, and in what order. Step waits at most five seconds on its gate; cancel opens the gate and
 * makes run throw AsyncOperationCanceledException. The cases are cancelling queued and running
 * work, failures, stopping an idle worker while another thread waits, queueing from inside a
 * callback while a cancel is pending, and BackgroundOperator dropping the results of aborted work.
 */
package com.fenlerel.asyncOperations;

import static org.junit.Assert.*;

import com.fenlerel.BackgroundOperator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AsyncOperationExecutorTest {

	/** Waits for its gate, then ends as its outcome says. */
	static class Step implements AsyncOperation {
		/**
		 * Opened by the test or by cancel; the five-second bound keeps a broken case from hanging
		 * forever.
		 */
		final CountDownLatch gate = new CountDownLatch(1);
		final RuntimeException outcome;
		/**
		 * volatile because cancel runs on the test thread while run reads the field on the worker.
		 */
		volatile boolean cancelled;

		Step(RuntimeException outcome) {
			this.outcome = outcome;
		}

		public void run() throws Exception {
			gate.await(5, TimeUnit.SECONDS);
			if (cancelled)
				throw new AsyncOperationCanceledException();
			if (outcome != null)
				throw outcome;
		}

		public void cancel() {
			cancelled = true;
			gate.countDown();
		}
	}

	@Test
	public void queuedOperationsFinishAreCancelledOrFail() throws Exception {
		// Callbacks arrive on the worker thread, so the list must be thread-safe.
		List<String> heard = new CopyOnWriteArrayList<>();
		AsyncOperationListener listener = new AsyncOperationListener() {
			public void OperationFinished(AsyncOperation operation) {
				heard.add("finished");
			}

			public void OperationCanceled(AsyncOperation operation) {
				heard.add("cancelled");
			}

			public void OperationFailed(AsyncOperation operation, Throwable error) {
				heard.add("failed " + error.getMessage());
			}
		};
		AsyncOperationExecutor executor = new AsyncOperationExecutor();
		Step running = new Step(null), queued = new Step(null), failing = new Step(new IllegalStateException("broken")),
				last = new Step(null);
		executor.QueueOperation(running, listener);
		executor.QueueOperation(queued, listener);
		executor.QueueOperation(failing, listener);
		executor.QueueOperation(last, listener);
		executor.StartExecutor();
		// queued has not started, so cancelling it reports OperationCanceled at once on this
		// thread, before any other callback.
		executor.CancelOperation(queued);
		assertEquals("a queued operation is dropped at once", List.of("cancelled"), heard);
		// cancel opens running's gate, and the AsyncOperationCanceledException that run throws is
		// reported as a cancel, not a failure.
		executor.CancelOperation(running);
		failing.gate.countDown();
		last.gate.countDown();
		// StopExecutor is called with work still queued; the final list shows that failing and
		// last still run before the worker stops.
		executor.StopExecutor();
		executor.WaitForStop();
		// failing's IllegalStateException reaches OperationFailed with its message, and last
		// finishes normally.
		assertEquals(List.of("cancelled", "cancelled", "failed broken", "finished"), heard);
	}

	@Test
	public void stopWakesTheIdleWorkerWhileAnotherThreadWaitsForStop() throws Exception {
		AsyncOperationExecutor executor = new AsyncOperationExecutor();
		// Daemon threads keep a hung worker or waiter from holding up the test JVM.
		executor.setDaemon(true);
		Step busy = new Step(null);
		executor.QueueOperation(busy, null);
		executor.StartExecutor();
		Thread waiter = new Thread(executor::WaitForStop);
		waiter.setDaemon(true);
		waiter.start();
		// Waits until the waiter has blocked inside WaitForStop.
		while (waiter.getState() != Thread.State.WAITING)
			Thread.sleep(1);
		busy.gate.countDown();
		// WAITING here means the worker has finished busy and sleeps on an empty queue, which
		// StopExecutor must wake.
		while (executor.getState() != Thread.State.WAITING)
			Thread.sleep(1);
		executor.StopExecutor();
		// WaitForStop swallows interrupts, so the wait is bounded here
		waiter.join(5000);
		assertFalse("the worker stopped and WaitForStop returned", waiter.isAlive());
	}

	@Test
	public void aListenerQueuesWhileAnotherThreadCancels() throws Exception {
		AsyncOperationExecutor executor = new AsyncOperationExecutor();
		executor.setDaemon(true);
		Step done = new Step(null), queued = new Step(null);
		CountDownLatch queuedFromCallback = new CountDownLatch(1);
		// The canceller is started inside the listener callback, while the worker is still in
		// OperationFinished.
		Thread canceller = new Thread(() -> executor.CancelOperation(queued));
		canceller.setDaemon(true);
		executor.QueueOperation(done, new AsyncOperationListener() {
			public void OperationFinished(AsyncOperation operation) {
				// another thread cancels while this callback runs, then the callback queues
				canceller.start();
				// BLOCKED means the canceller is waiting to enter a synchronized block.
				// QueueOperation then runs while that cancel is pending, so a lock cycle between
				// the two shows up as the timeouts asserted below.
				while (canceller.getState() != Thread.State.BLOCKED && canceller.isAlive())
					Thread.yield();
				executor.QueueOperation(queued, null);
				queuedFromCallback.countDown();
			}

			public void OperationCanceled(AsyncOperation operation) {
			}

			public void OperationFailed(AsyncOperation operation, Throwable error) {
			}
		});
		executor.StartExecutor();
		done.gate.countDown();
		assertTrue("the callback queued", queuedFromCallback.await(5, TimeUnit.SECONDS));
		canceller.join(5000);
		assertFalse("the cancel went through", canceller.isAlive());
		executor.StopExecutor();
		executor.join(5000);
		assertFalse("the worker stopped", executor.isAlive());
	}

	@Test
	public void backgroundOperatorRunsOperationsAndDropsStaleOnes() throws Exception {
		// Results and error messages arrive from onDone and onError in the order the operations
		// run.
		LinkedBlockingQueue<Object> done = new LinkedBlockingQueue<>();
		BackgroundOperator operator = new BackgroundOperator("test");
		class Operation extends BackgroundOperator.ErroringBackgroundOperation {
			final CountDownLatch gate = new CountDownLatch(1);
			final String name;

			Operation(String name) {
				this.name = name;
			}

			/**
			 * A null name throws. After the gate opens, an empty name returns an Error and any
			 * other name returns a Success with the name; an interrupt also gives an Error.
			 */
			public Result run() {
				if (name == null)
					throw new IllegalStateException("no name given");
				try {
					gate.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					return new Error("interrupted");
				}
				return name.isEmpty() ? new Error("no name") : new Success(name);
			}

			protected void onError(String message) {
				done.add("error " + message);
			}

			protected void onDone(Object result) {
				done.add(result);
			}

			public void cancel() {
				gate.countDown();
			}

			public void resetCancel() {
			}
		}
		Operation first = new Operation("first");
		// first blocks on its gate, and the test never opens that gate directly.
		operator.execute(first);
		Operation stale = new Operation("stale");
		operator.execute(stale);
		// Once aborted, neither first nor stale reports, even though both can now return, as the
		// last poll shows.
		operator.abortCurrentActivity();
		stale.gate.countDown();
		Operation unnamed = new Operation("");
		unnamed.gate.countDown();
		operator.execute(unnamed);
		Operation named = new Operation("named");
		named.gate.countDown();
		operator.execute(named);
		// Only operations executed after the abort report, in the order they were executed.
		assertEquals("error no name", done.poll(5, TimeUnit.SECONDS));
		assertEquals("named", done.poll(5, TimeUnit.SECONDS));
		operator.execute(new Operation(null));
		// A thrown exception reaches onError as its toString, which is the class name and the
		// message.
		assertEquals("error java.lang.IllegalStateException: no name given", done.poll(5, TimeUnit.SECONDS));
		// Waits 200 ms to show that nothing from first or stale arrives late.
		assertNull("aborted operations report nothing", done.poll(200, TimeUnit.MILLISECONDS));
		operator.deactivate();
	}
}
