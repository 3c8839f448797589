/*
 * Unbounded FIFO hand-off between any enqueuing thread and the SIP worker.
 */
package com.jalreto.mcclient.sip;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * The SIP worker thread's action queue: callers enqueue from any thread, the worker pops the
 * oldest item and waits while the queue is empty.
 */
final class ActionDispatcher {

	private final LinkedBlockingQueue<ActionItem> queue = new LinkedBlockingQueue<ActionItem>();

	void enqueue(ActionItem item) {
		// add never blocks on an unbounded queue; a null item throws NullPointerException.
		queue.add(item);
	}

	Object pop() throws InterruptedException {
		// Blocks until an item arrives; interrupting the waiting worker throws
		// InterruptedException, which is how a blocked worker can be stopped.
		return queue.take();
	}
}
