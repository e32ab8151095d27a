/*
 * Checks the Fresco network fetcher that the Application plugs in: each image URL is fetched on
 * its own pool. Every test starts the stub server, builds a producer context for one of its URLs
 * and hands a recording callback to the producer. The test then waits on that callback's latch and
 * inspects the outcome. The cases cover the full body with its length, an HTTP error surfacing as
 * a failure, and a fetch cancelled while still queued.
 */
package im.weshine.stickers.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.facebook.imagepipeline.common.Priority;
import com.facebook.imagepipeline.producers.NetworkFetcher;
import com.facebook.imagepipeline.producers.SettableProducerContext;
import com.facebook.imagepipeline.request.ImageRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/** The network fetcher the Application gives Fresco: each image URL fetched on its own pool. */
@RunWith(RobolectricTestRunner.class)
public class UrlFetchProducerTest {

    /**
     * Base URL returned by StubServer.start; tests append file paths to it.
     */
    private String server;

    /**
     * Records whichever of the three outcomes arrives; each one counts the latch down exactly
     * once, so a test can await completion without knowing the outcome in advance.
     */
    private static class Fetch implements NetworkFetcher.Callback {
        final CountDownLatch done = new CountDownLatch(1);
        byte[] bytes;
        int length;
        Throwable failure;
        boolean cancelled;

        @Override
        public void onResponse(InputStream in, int length) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
            }
            bytes = out.toByteArray();
            this.length = length;
            done.countDown();
        }

        @Override
        public void onFailure(Throwable t) {
            failure = t;
            done.countDown();
        }

        @Override
        public void onCancellation() {
            cancelled = true;
            done.countDown();
        }
    }

    /**
     * A full-fetch, high-priority context for one URI with id "1"; the same object is kept when a
     * test needs to cancel it later.
     */
    private static SettableProducerContext context(String uri) {
        return new SettableProducerContext(ImageRequest.fromUri(uri), "1", null, null,
                ImageRequest.RequestLevel.FULL_FETCH, false, false, Priority.HIGH);
    }

    /**
     * A null consumer goes to createFetchState, so the outcome is visible only through the Fetch
     * callback.
     */
    private static Fetch fetch(UrlFetchProducer producer, SettableProducerContext context) {
        Fetch fetch = new Fetch();
        producer.fetch(producer.createFetchState(null, context), fetch);
        return fetch;
    }

    @Before
    public void setUp() {
        server = StubServer.start();
    }

    @Test
    public void anImageComesBackWithItsLength() throws Exception {
        Fetch fetch = fetch(new UrlFetchProducer(), context(server + "/files/1001.gif"));
        assertTrue(fetch.done.await(10, TimeUnit.SECONDS));

        byte[] file;
        // The expected bytes come from the same classpath resource the stub server serves for
        // /files/1001.gif.
        try (InputStream in = StubServer.class.getResourceAsStream("/stubserver/files/1001.gif")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
            }
            file = out.toByteArray();
        }
        assertNull(fetch.failure);
        assertArrayEquals(file, fetch.bytes);
        assertEquals(file.length, fetch.length);
    }

    @Test
    public void anHttpErrorFailsTheFetch() throws Exception {
        Fetch fetch = fetch(new UrlFetchProducer(), context(server + "/files/no-such.gif"));
        assertTrue(fetch.done.await(10, TimeUnit.SECONDS));
        // The actual message doubles as the assertion message, so a mismatch shows what the
        // producer reported.
        assertTrue(fetch.failure.getMessage(), fetch.failure.getMessage().contains("returned HTTP code 404"));
    }

    @Test
    public void aFetchCancelledBeforeItStartsIsReportedCancelled() throws Exception {
        // A single-thread pool held busy by a task blocked on busy, so the fetch submitted next
        // can only queue behind it.
        ExecutorService pool = Executors.newSingleThreadExecutor();
        CountDownLatch busy = new CountDownLatch(1);
        pool.submit(() -> {
            busy.await();
            return null;
        });
        SettableProducerContext context = context(server + "/files/1001.gif");
        Fetch fetch = fetch(new UrlFetchProducer(pool), context);

        // Cancelling before busy is released means the queued fetch cannot have started; awaiting
        // termination guarantees it has run before the flags are read.
        context.cancel();
        busy.countDown();
        pool.shutdown();
        assertTrue(pool.awaitTermination(10, TimeUnit.SECONDS));
        // A cancelled fetch never reaches onResponse, so no bytes are recorded.
        assertTrue(fetch.cancelled);
        assertNull(fetch.bytes);
    }
}
