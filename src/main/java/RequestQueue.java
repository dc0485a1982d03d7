/*
 * Sorts requests into three holders: image loaders onto a stack, cacheable ones into a secondary
 * batch, and the rest into a main batch. dequeue() serves main, then secondary, folding every
 * secondary request into the one it returns. Only when both are empty does it pop loaders, merging
 * neighbours while their pending entries total at most eight. Cancelling destroys network and
 * main-queue requests through their callbacks.
 */
import java.util.Stack;

public final class RequestQueue {
	private ImageBatch mainQueue;
	private ImageBatch secondaryQueue;

	private Stack networkStack = new Stack();
	private int pollCount = 0;

	public RequestQueue() {
		secondaryQueue = new ImageBatch();
		mainQueue = new ImageBatch();
		networkStack = new Stack();
	}

	public final synchronized void enqueue(Request request) {
		if (request instanceof ImageLoader) {
			networkStack.push(request);
		} else if (request.isCacheable()) {
			secondaryQueue.add(request);
		} else {
			mainQueue.add(request);
		}
		// The callback is told after the request is stored, still under the queue lock.
		if (request.callback instanceof Updatable) {
			((Updatable) request.callback).update();
		}
	}

	public final synchronized int size() {
		return queuedCount() + networkStack.size();
	}

	private int queuedCount() {
		if (mainQueue.count > 0) {
			return mainQueue.count;
		}
		// All secondary requests leave in one dequeue, so they count as one: main 0 and secondary
		// 3 give 1.
		if (secondaryQueue.count > 0) {
			return 1;
		}
		return 0;
	}

	/**
	 * Non-network requests go first. Every secondary request is attached to the returned one; the
	 * loops rely on removeAt(0) removing the head. With all queues empty, pop() throws
	 * EmptyStackException, so check size() first.
	 */
	public final synchronized Request dequeue() {
		if (queuedCount() > 0) {
			Request result;
			if (mainQueue.count > 0) {
				result = (Request) mainQueue.removeAt(0);
			} else {
				result = (Request) secondaryQueue.removeAt(0);
			}
			while (secondaryQueue.count > 0) {
				result.addSubRequest((Request) secondaryQueue.removeAt(0));
			}
			// every 50 polls trim the main queue's backing array
			pollCount = ++pollCount % 50;
			if (0 == pollCount) {
				if (mainQueue.items.length != mainQueue.count) {
					Object[] newItems = new Object[mainQueue.count];
					System.arraycopy(mainQueue.items, 0, newItems, 0, mainQueue.count);
					mainQueue.items = newItems;
				}
			}
			return result;
		} else {
			// go through network loaders, select the last
			// then collect any others that we can drag along
			ImageLoader core = (ImageLoader) networkStack.pop();
			while (networkStack.size() > 0) {
				ImageLoader candidate = (ImageLoader) networkStack.peek();
				core.destroyCancelled();
				candidate.destroyCancelled();
				boolean success = false;
				// Example: core 3+2 and candidate 2+1 total 8, so the candidate's entries are
				// copied into core and it is popped; a total of 9 stops merging and leaves the
				// rest stacked.
				if ((core.pendingById.size + core.pendingByKey.size + candidate.pendingById.size + candidate.pendingByKey.size) <= 8) {
					ElementIterator e = candidate.pendingById.iterator();
					Object key;
					while (e.hasNext()) {
						key = e.next();
						core.pendingById.put(key, candidate.pendingById.get(key));
					}
					e = candidate.pendingByKey.iterator();
					while (e.hasNext()) {
						key = e.next();
						core.pendingByKey.put(key, candidate.pendingByKey.get(key));
					}
					success = true;
				}
				if (success) {
					networkStack.pop();
				} else {
					break;
				}
			}
			return core;
		}
	}

	public final synchronized void cancelNetwork() {
		if (0 == networkStack.size())
			return;
		while (networkStack.size() > 0) {
			ImageLoader req = (ImageLoader) networkStack.pop();
			if (null != req.callback) {
				req.destroy((byte) 10, "Cancelled whilst in network queue");
			}
		}
	}

	public final synchronized void cancelAll(byte code, String message) {
		cancelNetwork();
		// Secondary requests are dropped without a destroy call; only main-queue callbacks get the
		// code and message.
		secondaryQueue.clear();
		BaseRequest r;
		while (mainQueue.count > 0) {
			r = (BaseRequest) mainQueue.removeAt(0);
			if (null != r.callback) {
				r.callback.destroy(code, message);
			}
		}
	}
}
