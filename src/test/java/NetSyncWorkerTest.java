import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The worker thread's hand-over with the threads that queue requests. */
public class NetSyncWorkerTest {

    /** A request that fails while it is written, after waiting for a go-ahead; its failure is counted. */
    private static class FailingRequest extends Request {
        final CountDownLatch started = new CountDownLatch(1), proceed = new CountDownLatch(1),
                failed = new CountDownLatch(1);
        Thread writer;

        FailingRequest() {
            callback = new LoadListener() {
                public void onResult(Object result) { }
                public void destroy(byte errorClass, String message) { failed.countDown(); }
            };
        }

        public void write(DataOutputStream stream) throws IOException {
            writer = Thread.currentThread();
            started.countDown();
            try {
                proceed.await();
            } catch (InterruptedException e) { }
            throw new IOException("not sent");
        }

        public Object read(DataInputStream stream) {
            return null;
        }
    }

    @Test(timeout = 20000)
    public void requestQueuedJustBeforeTheWorkerWaitsIsSent() throws Exception {
        RequestQueue queue = new RequestQueue();
        HttpSyncWorker worker = new HttpSyncWorker(queue, null);
        FailingRequest first = new FailingRequest(), second = new FailingRequest();
        second.proceed.countDown();
        while (!worker.waiting) {
            Thread.sleep(5);
        }
        queue.enqueue(first);
        worker.wakeUp();
        first.started.await();
        synchronized (worker) {
            // the worker finds the queue empty, then stops at the lock it waits under
            first.proceed.countDown();
            while (Thread.State.BLOCKED != first.writer.getState()) {
                Thread.sleep(5);
            }
            queue.enqueue(second);
            worker.wakeUp();
        }
        assertTrue(second.failed.await(5, TimeUnit.SECONDS));
    }
}
