import java.util.Stack;

/**
 * Image loaders are stacked newest first. Cacheable requests ride along as sub-requests. All
 * others wait in mainQueue in order.
 */
public final class RequestQueue {
	private ImageBatch mainQueue;
	private ImageBatch secondaryQueue;

	private Stack networkStack = new Stack();
	private int pollCount = 0;

	public RequestQueue() {
		RequestQueue.this.secondaryQueue = new ImageBatch();
		RequestQueue.this.mainQueue = new ImageBatch();
		RequestQueue.this.networkStack = new Stack();
	}

	public final synchronized void enqueue(Request request) {
		if (request instanceof ImageLoader) {
			RequestQueue.this.networkStack.push(request);
		} else if (request.isCacheable()) {
			RequestQueue.this.secondaryQueue.add(request);
		} else {
			RequestQueue.this.mainQueue.add(request);
		}
		if (request.callback instanceof Updatable) {
			((Updatable) request.callback).update();
		}
	}

	public final synchronized int size() {
		return RequestQueue.this.queuedCount() + RequestQueue.this.networkStack.size();
	}

	/**
	 * Secondary requests count as one, since they all leave attached to a single request: main 0
	 * and secondary 5 gives 1.
	 */
	private int queuedCount() {
		if (RequestQueue.this.mainQueue.count > 0) {
			return RequestQueue.this.mainQueue.count;
		}
		if (RequestQueue.this.secondaryQueue.count > 0) {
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
			if (RequestQueue.this.mainQueue.count > 0) {
				result = (Request) RequestQueue.this.mainQueue.removeAt(0);
			} else {
				result = (Request) RequestQueue.this.secondaryQueue.removeAt(0);
			}
			while (RequestQueue.this.secondaryQueue.count > 0) {
				result.addSubRequest((Request) RequestQueue.this.secondaryQueue.removeAt(0));
			}
			// every 50 polls trim the main queue's backing array
			RequestQueue.this.pollCount = ++RequestQueue.this.pollCount % 50;
			if (0 == RequestQueue.this.pollCount) {
				if (RequestQueue.this.mainQueue.items.length != RequestQueue.this.mainQueue.count) {
					Object[] newItems = new Object[RequestQueue.this.mainQueue.count];
					System.arraycopy(RequestQueue.this.mainQueue.items, 0, newItems, 0, RequestQueue.this.mainQueue.count);
					RequestQueue.this.mainQueue.items = newItems;
				}
			}
			return result;
		} else {
			// go through network loaders, select the last
			// then collect any others that we can drag along
			ImageLoader core = (ImageLoader) RequestQueue.this.networkStack.pop();
			// Absorbs loaders from the top while the combined pending entries stay at most 8, and
			// stops at the first that does not fit.
			while (RequestQueue.this.networkStack.size() > 0) {
				ImageLoader candidate = (ImageLoader) RequestQueue.this.networkStack.peek();
				core.destroyCancelled();
				candidate.destroyCancelled();
				boolean success = false;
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
					RequestQueue.this.networkStack.pop();
				} else {
					break;
				}
			}
			return core;
		}
	}

	/**
	 * Loaders without a callback are dropped without notice.
	 */
	public final synchronized void cancelNetwork() {
		if (0 == RequestQueue.this.networkStack.size())
			return;
		while (RequestQueue.this.networkStack.size() > 0) {
			ImageLoader req = (ImageLoader) RequestQueue.this.networkStack.pop();
			if (null != req.callback) {
				req.destroy((byte) 10, "Cancelled whilst in network queue");
			}
		}
	}

	/**
	 * Secondary requests are cleared without callbacks. Each main request's callback is destroyed
	 * with the given code and message.
	 */
	public final synchronized void cancelAll(byte b, String s) {
		cancelNetwork();
		RequestQueue.this.secondaryQueue.clear();
		BaseRequest r;
		while (RequestQueue.this.mainQueue.count > 0) {
			r = (BaseRequest) RequestQueue.this.mainQueue.removeAt(0);
			if (null != r.callback) {
				r.callback.destroy(b, s);
			}
		}
	}
}
