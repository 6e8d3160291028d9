/*
 * Runs a QueuedExecutor subclass on its own thread and checks the order items arrive in and
 * removal before start. Also checks waiting for new items, and that finish or an enqueue during
 * onDone ends or wakes the worker.
 */
package com.android.dev.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class QueuedExecutorTest {

	private static class Recorder extends QueuedExecutor<Integer> {
		/**
		 * Written on the worker thread and read by the test, hence a concurrent list.
		 */
		final List<Integer> seen = new CopyOnWriteArrayList<>();
		final CountDownLatch latch;
		/**
		 * onDone's answer: true ends the thread once the queue is empty.
		 */
		final boolean endWhenEmpty;

		Recorder(int expected, boolean endWhenEmpty) {
			this.latch = new CountDownLatch(expected);
			this.endWhenEmpty = endWhenEmpty;
		}

		@Override
		public void onNext(Integer item) {
			seen.add(item);
			latch.countDown();
		}

		@Override
		public boolean onDone() {
			return endWhenEmpty;
		}
	}

	@Test
	public void itemsArriveInOrderAndOnDoneEndsTheThread() throws Exception {
		Recorder worker = new Recorder(3, true);
		for (int i = 1; i <= 4; i++) {
			worker.enqueue(i);
		}
		// Removes the item 2, not the entry at index 2, leaving 1, 3 and 4.
		worker.remove(2);
		assertEquals(3, worker.size());

		worker.start();
		worker.join(5000);
		assertFalse(worker.isAlive());
		assertEquals(List.of(1, 3, 4), worker.seen);
	}

	@Test
	public void aWaitingWorkerTakesNewItemsAndEndsOnFinish() throws Exception {
		Recorder worker = new Recorder(2, false);
		// Started empty, with onDone false, so it waits for items.
		worker.start();
		worker.enqueue(1);
		worker.enqueue(2);
		assertTrue(worker.latch.await(5, TimeUnit.SECONDS));
		assertEquals(List.of(1, 2), worker.seen);

		worker.finish();
		worker.join(5000);
		assertFalse(worker.isAlive());
	}

	@Test
	public void anEnqueueOrFinishWhileOnDoneDecidesIsNotMissed() throws Exception {
		// onDone runs after the worker found the queue empty and before it waits.
		Recorder worker = new Recorder(1, false) {
			int calls;

			@Override
			public boolean onDone() {
				if (calls++ == 0)
					enqueue(1);
				else
					finish();
				return false;
			}
		};
		worker.start();
		worker.join(5000);
		assertFalse(worker.isAlive());
		assertEquals(List.of(1), worker.seen);
	}
}
