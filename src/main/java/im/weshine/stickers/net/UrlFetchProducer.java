/*
 * Fetches images over HttpURLConnection for the image pipeline, running each fetch on an executor
 * that defaults to a fixed pool of three threads. fetch submits doFetch and registers a
 * cancellation hook that reports cancellation only if the task had not started yet. doFetch
 * resolves redirects, hands the open stream and its content length to the callback, and always
 * closes the stream and the connection afterwards. Redirects are followed manually only when they
 * change scheme, up to five hops, and every other non-2xx response becomes an IOException.
 */
package im.weshine.stickers.net;

import android.net.Uri;

import com.facebook.imagepipeline.image.EncodedImage;
import com.facebook.imagepipeline.producers.BaseNetworkFetcher;
import com.facebook.imagepipeline.producers.BaseProducerContextCallbacks;
import com.facebook.imagepipeline.producers.Consumer;
import com.facebook.imagepipeline.producers.FetchState;
import com.facebook.imagepipeline.producers.NetworkFetcher;
import com.facebook.imagepipeline.producers.ProducerContext;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class UrlFetchProducer extends BaseNetworkFetcher<FetchState> {

    private final ExecutorService executor;

    public UrlFetchProducer() {
        this(Executors.newFixedThreadPool(3));
    }

    /**
     * Takes the executor that runs doFetch; the public constructor passes a pool of three threads.
     */
    UrlFetchProducer(ExecutorService executor) {
        this.executor = executor;
    }

    @Override
    public FetchState createFetchState(Consumer<EncodedImage> consumer, ProducerContext context) {
        return new FetchState(consumer, context);
    }

    @Override
    public void fetch(FetchState fetchState, NetworkFetcher.Callback callback) {
        final Future<?> future = this.executor.submit(new Runnable() {
            @Override
            public void run() {
                doFetch(fetchState, callback);
            }
        });

        fetchState.getContext().addCallbacks(new BaseProducerContextCallbacks() {
            @Override
            public void onCancellationRequested() {
                // cancel(false) never interrupts a running fetch; it succeeds only for a task that
                // has not started, and only then is onCancellation reported, so a started fetch
                // still ends in onResponse or onFailure.
                if (future.cancel(false)) {
                    callback.onCancellation();
                }
            }
        });
    }

    void doFetch(FetchState fetchState, NetworkFetcher.Callback callback) {
        HttpURLConnection connection = null;
        InputStream is = null;

        try {
            connection = fetchWithRedirects(fetchState.getUri(), 5);
            if (connection != null) {
                is = connection.getInputStream();
                // The stream is read inside onResponse, and the finally block closes it right
                // after, so the callback must consume everything it needs before it returns.
                callback.onResponse(is, connection.getContentLength());
            }

        } catch (IOException ioe) {
            callback.onFailure(ioe);

        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) { }
            }

            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Each hop disconnects the previous connection before recursing; once maxNumRedirects reaches
     * 0, any further redirect throws the too-many-redirects message.
     */
    private HttpURLConnection fetchWithRedirects(Uri url, int maxNumRedirects) throws IOException {
        HttpURLConnection connection = openConnection(url);

        int responseCode = connection.getResponseCode();
        if (!isSuccessCode(responseCode)) {
            if (isRedirectCode(responseCode)) {
                String nextUriString = connection.getHeaderField("Location");

                connection.disconnect();

                Uri nextUri = (nextUriString == null) ? null : Uri.parse(nextUriString);
                String originalScheme = url.getScheme();
                // 只手动跟随协议改变的重定向
                if (maxNumRedirects > 0 && nextUri != null && !nextUri.getScheme().equals(originalScheme)) {
                    return fetchWithRedirects(nextUri, maxNumRedirects - 1);
                } else {
                    String message = maxNumRedirects == 0
                            ? formatMessage("URL %s follows too many redirects", url.toString())
                            : formatMessage("URL %s returned %d without a valid redirect", url.toString(), responseCode);
                    throw new IOException(message);
                }
            } else {
                connection.disconnect();
                throw new IOException(
                        String.format("Image URL %s returned HTTP code %d", url.toString(), responseCode));
            }
        }

        return connection;
    }

    static HttpURLConnection openConnection(Uri uri) throws IOException {
        URL url = new URL(uri.toString());
        return (HttpURLConnection) url.openConnection();
    }

    private static boolean isSuccessCode(int responseCode) {
        return responseCode >= 200 && responseCode < 300;
    }

    /**
     * Covers 300, 301, 302 and 303 through named constants, plus 307 and 308, which have no
     * constant in HttpURLConnection.
     */
    private static boolean isRedirectCode(int responseCode) {
        switch (responseCode) {
            case HttpURLConnection.HTTP_MULT_CHOICE:
            case HttpURLConnection.HTTP_MOVED_PERM:
            case HttpURLConnection.HTTP_MOVED_TEMP:
            case HttpURLConnection.HTTP_SEE_OTHER:
            case 307:
            case 308:
                return true;
            default:
                return false;
        }
    }

    private static String formatMessage(String format, Object... args) {
        return String.format(Locale.getDefault(), format, args);
    }
}
