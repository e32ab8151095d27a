/*
 * Sends real requests through HttpRequest to the stub server and blocks the test thread until each
 * callback arrives. Answer's latch records whatever came first: data with pagination, or an error.
 * send sets the response type and callback, executes, then waits up to ten seconds. The tests
 * cover enveloped BaseBean bodies, bare and raw bodies, mapping errors to messages, a rejected
 * token clearing the login, and downloads, including one cut off midway.
 */
package im.weshine.stickers.net;

import com.google.gson.reflect.TypeToken;

import im.weshine.stickers.bean.BaseBean;
import im.weshine.stickers.bean.IsFavorite;
import im.weshine.stickers.bean.Login;
import im.weshine.stickers.bean.PhoneVerification;
import im.weshine.stickers.bean.SearchHot;
import im.weshine.stickers.bean.UpdateInfo;
import im.weshine.stickers.prefs.UserPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** HttpRequest's rules against the stand-in server (the app's hosts pointed at it by ApiConfig). */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {

    /**
     * Base URL returned by StubServer.start, used where a test targets the stub directly.
     */
    private String server;

    /** What a callback received. */
    private static class Answer<T> implements HttpRequest.Callback<T> {
        /**
         * A count of one means the first callback, success or error, releases await.
         */
        final CountDownLatch done = new CountDownLatch(1);
        T data;
        BaseBean.Pagination pagination;
        Exception error;

        @Override
        public void onSuccess(T data, BaseBean.Pagination pagination) {
            this.data = data;
            this.pagination = pagination;
            done.countDown();
        }

        @Override
        public void onError(Exception e) {
            error = e;
            done.countDown();
        }

        Answer<T> await() throws InterruptedException {
            // Fails the test if no callback came within ten seconds; countDown follows the field
            // writes, so a returned await sees them.
            assertTrue("no answer", done.await(10, TimeUnit.SECONDS));
            return this;
        }
    }

    private static <T> Answer<T> send(HttpRequest<T> request, Type type) throws InterruptedException {
        Answer<T> answer = new Answer<>();
        // A BaseBean TypeToken means an enveloped response, a plain class means a bare body, and
        // null means raw text, as the tests below expect.
        request.setResponseType(type).setCallback(answer).execute();
        return answer.await();
    }

    @Before
    public void setUp() {
        server = StubServer.start();
    }

    @Test
    public void successHandsOnDataAndPagination() throws Exception {
        String url = new SignedUrlBuilder("https://api.example/v3.0/hotwords")
                .addParam("limit", "3").addParam("offset", "2").buildSignedUrl();
        Answer<List<SearchHot>> answer = send(new HttpRequest<List<SearchHot>>().setUrl(url),
                new TypeToken<BaseBean<List<SearchHot>>>() {}.getType());

        assertNull(answer.error);
        assertEquals(3, answer.data.size());
        assertEquals("猫咪", answer.data.get(0).name);
        // Requested offset 2 with limit 3, so the pagination should report 5, the start of the
        // next page.
        assertEquals(5, answer.pagination.offset);
        assertEquals(14, answer.pagination.totalCount);
    }

    @Test
    public void metaStatusErrorGivesItsMessage() throws Exception {
        String url = new SignedUrlBuilder("https://hi.stickerapp.example/v3.0/account/sendVerification")
                .addParam("phone", "12345").buildSignedUrl();
        Answer<PhoneVerification> answer = send(new HttpRequest<PhoneVerification>().setUrl(url),
                new TypeToken<BaseBean<PhoneVerification>>() {}.getType());

        // A non-success meta status becomes an error whose message is the server's own text.
        assertEquals("手机号码格式错误", answer.error.getMessage());
    }

    @Test
    public void rejectedTokenLogsOut() throws Exception {
        Login login = new Login();
        login.uid = "10001";
        // A token the stub rejects; the expiry is in seconds, an hour ahead, so the stored login
        // itself has not expired.
        login.token = "token-the-server-never-issued";
        login.expired = System.currentTimeMillis() / 1000 + 3600;
        UserPrefs.saveLogin(login);
        String url = new SignedUrlBuilder("https://api.example/v3.0/favorite/isFavored").addAuthParams()
                .addParam("media_id", "101").addParam("fav_type", "emotion").buildSignedUrl();

        Answer<IsFavorite> answer = send(new HttpRequest<IsFavorite>().setUrl(url),
                new TypeToken<BaseBean<IsFavorite>>() {}.getType());

        assertEquals("用户认证失败", answer.error.getMessage());
        // The rejection must also clear the stored login.
        assertNull(UserPrefs.getAccessToken());
    }

    @Test
    public void bareBodiesAreHandedOnWhole() throws Exception {
        String update = new SignedUrlBuilder("https://api.app.example/v3.0/update").buildSignedUrl();
        Answer<UpdateInfo> info = send(new HttpRequest<UpdateInfo>().setUrl(update), UpdateInfo.class);
        // With a plain class as the type, the whole body is parsed without an envelope, so
        // pagination stays null.
        assertEquals(1, info.data.versionCode);
        assertNull(info.pagination);

        String splash = new SignedUrlBuilder("https://api.app.example/v3.0/splash").buildSignedUrl();
        // A null type hands back the body as a String, which still begins with the envelope's meta
        // key.
        Answer<String> raw = send(new HttpRequest<String>().setUrl(splash), null);
        assertTrue(raw.data, raw.data.startsWith("{\"meta\""));
    }

    @Test
    public void httpErrorIsANetworkError() throws Exception {
        // An unknown path draws an HTTP error, which the client should report as a network error.
        Answer<Object> answer = send(new HttpRequest<>().setUrl("https://api.example/v3.0/no-such-endpoint"),
                new TypeToken<BaseBean<Object>>() {}.getType());

        assertEquals("网络错误", answer.error.getMessage());
    }

    @Test
    public void aPostWithoutFormFieldsIsSent() throws Exception {
        String url = new SignedUrlBuilder("https://api.example/v3.0/getpushtoken").addParam("token", "push-30").buildSignedUrl();
        // A POST with no form fields must still reach the stub, which records the push token with
        // an empty uid.
        Answer<Object> answer = send(new HttpRequest<>().setUrl(url).setMethod("POST"), new TypeToken<BaseBean<Object>>() {}.getType());

        assertNull(answer.error);
        assertEquals("", StubServer.pushTokenUid("push-30"));
    }

    @Test
    public void downloadsKeepTheWholeFileWithOrWithoutAnAnnouncedLength() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File gif = new File(dir, "1001.gif");
        Answer<Object> whole = new Answer<>();
        // The file size must match the resource the stub serves it from.
        HttpRequest.download("https://img.example/files/1001.gif", gif, whole);
        assertNull(whole.await().error);
        assertEquals(new File(StubServer.class.getResource("/stubserver/files/1001.gif").toURI()).length(), gif.length());

        // A gzipped answer has no length OkHttp can announce; both kinds of download keep it.
        File json = new File(dir, "update.json");
        Answer<Object> unknown = new Answer<>();
        HttpRequest.download(server + "/v3.0/update", json, unknown);
        assertNull(unknown.await().error);
        assertTrue(new String(Files.readAllBytes(json.toPath()), "UTF-8").contains("\"versionCode\""));
        File direct = new File(dir, "update-direct.json");
        Answer<Object> unknownDirect = new Answer<>();
        // downloadFile is the second download path, and it must produce the same length as
        // download.
        HttpRequest.downloadFile(server + "/v3.0/update", direct, unknownDirect);
        assertNull(unknownDirect.await().error);
        assertEquals(json.length(), direct.length());
    }

    @Test
    public void aDownloadCutOffMidwayIsAnError() throws Exception {
        // Port 0 picks a free port; the socket listens on loopback only, with a backlog of one.
        try (ServerSocket cutting = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket socket = cutting.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                    // Consumes the request head up to its blank line before answering.
                    for (String line = request.readLine(); line != null && !line.isEmpty(); line = request.readLine()) {
                    }
                    // Announces 1000 bytes but sends only six; closing the socket cuts the body
                    // short.
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\nGIF89a".getBytes("UTF-8"));
                } catch (IOException ignored) {
                }
            }).start();
            // Points the download's host at this socket; the finally block resets it because the
            // setting is static.
            ApiConfig.setServer("http://127.0.0.1:" + cutting.getLocalPort());
            File gif = new File(RuntimeEnvironment.getApplication().getCacheDir(), "cut.gif");
            Answer<Object> answer = new Answer<>();
            HttpRequest.download("https://img.example/files/1001.gif", gif, answer);

            assertTrue(answer.await().error instanceof IOException);
            // Neither the target file nor its .temp partial may be left behind.
            assertFalse(gif.exists() || new File(gif.getPath() + ".temp").exists());
        } finally {
            ApiConfig.setServer(null);
        }
    }
}
