/*
 * Builds and runs asynchronous OkHttp calls for the app's API and for file downloads. A request is
 * set up through chained setters for URL, method, form fields, body type, response type and
 * callback. execute() then builds the body, enqueues the call on one shared client, and parses the
 * JSON reply with Gson into BaseBean or ErrorBean before calling the Callback on OkHttp's worker
 * thread. The static download methods stream a GET response into a sibling ".temp" file and rename
 * it onto the target only when the byte count matches the declared length. The callback field is
 * read only when the reply arrives, so it must be set before then.
 */
package im.weshine.stickers.net;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import im.weshine.stickers.GifApplication;
import im.weshine.stickers.R;
import im.weshine.stickers.bean.BaseBean;
import im.weshine.stickers.bean.ErrorBean;
import im.weshine.stickers.prefs.UserPrefs;
import im.weshine.stickers.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpRequest<T> {

    /**
     * Shared by every instance and by the static downloads, so all calls use one connection pool
     * and dispatcher.
     */
    private static final OkHttpClient httpClient = new OkHttpClient();
    private static final Gson gson = new Gson();

    /**
     * Collects the URL from setUrl; execute() sets the method on it just before building the
     * Request.
     */
    private Request.Builder requestBuilder = new Request.Builder();
    private HashMap<String, String> formFields = new HashMap<>();
    private String method = "GET";
    private Call call;

    private Callback<T> callback;
    /**
     * By default replies are parsed as BaseBean<Object>; setting null makes execute() hand the raw
     * response text to onSuccess.
     */
    private Type responseType = new TypeToken<BaseBean<Object>>() {}.getType();
    /**
     * Only "form-data" and "multipart/form-data" produce a body; any other value leaves the body
     * null even for POST or PUT.
     */
    private String bodyType = "form-data";

    /**
     * 决定使用哪种body来传递上传的表单数据
     *
     * @param bodyType 目前只支持 form-data 和 multipart/form-data
     *
     * @return 当前请求
     */
    public HttpRequest<T> setBodyType(String bodyType) {
        this.bodyType = bodyType;
        return this;
    }

    /**
     * 设置请求的url
     *
     * @param url 请求api的url
     *
     * @return 当前请求
     */
    public HttpRequest<T> setUrl(String url) {
        requestBuilder.url(ApiConfig.resolve(url));
        return this;
    }

    /**
     * 添加一个表单字段和值
     *
     * @param key   字段名称
     * @param value 字段值
     *
     * @return 当前请求
     */
    public HttpRequest<T> addFormField(String key, String value) {
        if (formFields == null) {
            formFields = new HashMap<>();
        }
        // A repeated key replaces the earlier value, so each field is sent once.
        formFields.put(key, value);
        return this;
    }

    /**
     * 设置请求的http方法
     *
     * @param method POST和PUT会带上表单数据，没有设置会默认使用get
     *
     * @return 当前请求
     */
    public HttpRequest<T> setMethod(String method) {
        this.method = method;
        return this;
    }

    /**
     * 取消当前http调用
     */
    public void cancel() {
        // Does nothing before execute() has created a call, or when the call is already cancelled.
        if (call != null) {
            if (!call.isCanceled()) {
                call.cancel();
            }
        }
    }

    /**
     * 指定返回的数据类型
     *
     * @param responseType
     *
     * @return 当前请求
     */
    public HttpRequest<T> setResponseType(Type responseType) {
        this.responseType = responseType;
        return this;
    }

    /**
     * 正式执行http请求
     */
    @SuppressWarnings("ThrowableResultOfMethodCallIgnored")
    public void execute() {
        // Only POST and PUT get a body, so for GET, DELETE and any other method the form fields
        // are not sent.
        RequestBody body = null;
        if (method.equals("POST") || method.equals("PUT")) {
            if (bodyType.equals("form-data")) {
                FormBody.Builder builder = new FormBody.Builder();
                for (Map.Entry<String, String> entry : formFields.entrySet()) {
                    builder.add(entry.getKey(), entry.getValue());
                }
                body = builder.build();
            } else if (bodyType.equals("multipart/form-data")) {
                MultipartBody.Builder builder = new MultipartBody.Builder();
                for (Map.Entry<String, String> entry : formFields.entrySet()) {
                    // In multipart mode each value is tested as a file path. An existing regular
                    // file becomes a file part with its file name and type image/png; anything
                    // else is sent as a plain text field. For example, "avatar" -> "/sdcard/a.png"
                    // becomes a file part named a.png.
                    File file = new File(entry.getValue());
                    if (file.exists() && file.isFile()) {
                        builder.addFormDataPart(entry.getKey(), file.getName(),
                                RequestBody.create(MediaType.parse("image/png"), file));
                    } else {
                        builder.addFormDataPart(entry.getKey(), entry.getValue());
                    }
                }
                builder.setType(MediaType.parse("multipart/form-data"));
                body = builder.build();
            }
        }
        // Multipart requests always go out as POST, whatever method was set; the other body types
        // pass the method and the possibly null body to OkHttp.
        if (!bodyType.equals("multipart/form-data")) {
            requestBuilder.method(method, body);
        } else {
            requestBuilder.post(body);
        }
        // The call is kept so that cancel() can reach it.
        call = httpClient.newCall(requestBuilder.build());
        call.enqueue(new okhttp3.Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                // Every transport failure reports the same generic message, and the IOException
                // itself is not passed on.
                if (callback != null) {
                    callback.onError(new RuntimeException("网络错误"));
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (callback == null) {
                    return;
                }
                if (response == null || response.body() == null) {
                    callback.onError(new RuntimeException("网络错误"));
                    return;
                }
                // Reading the body consumes it, so result is the only copy that the parsing below
                // works from.
                String result = response.body().string();
                // Any 4xx or 5xx status is reported as a failure before any parsing.
                if (response.code() >= 400) {
                    callback.onError(new RuntimeException("网络错误"));
                    return;
                }
                if (TextUtils.isEmpty(result)) {
                    callback.onError(new RuntimeException("网络错误"));
                    return;
                }
                try {
                    System.out.println(result);
                    if (responseType == null) {
                        // The raw text is cast to T unchecked, so this path only fits callers
                        // whose T is String.
                        callback.onSuccess((T) result, null);
                    } else {
                        // A loose parse into a map checks for the auth-failure signal whatever
                        // responseType is.
                        Map<String,Object> map = gson.fromJson(result, new TypeToken<Map<String, Object>>() {}.getType());
                        // 服务端返回认证失败时退出登录
                        if (map.containsKey("request") && map.containsKey("code") && ((Number) map.get("code")).intValue() == 70107) {
                            // Both the "request" and "code" keys must be present. Gson reads JSON
                            // numbers in a map as Number values, hence the cast and intValue().
                            UserPrefs.logout();
                            callback.onError(new RuntimeException("用户认证失败"));
                            return;
                        }

                        // The reply is parsed as the envelope. A meta.status of 400 or above
                        // becomes an error carrying meta.msg; otherwise data and pagination go to
                        // onSuccess. For example, status 200 with a data list delivers that list.
                        BaseBean<T> bean = gson.fromJson(result, responseType);
                        if (bean != null && bean.meta != null) {
                            if (bean.meta.status >= 400) {
                                callback.onError(new RuntimeException(bean.meta.msg));
                            } else {
                                callback.onSuccess(bean.data, bean.pagination);
                            }
                        } else {
                            // With no meta block, the text is read as an ErrorBean and its message
                            // is reported.
                            ErrorBean errorBean = gson.fromJson(result, ErrorBean.class);
                            callback.onError(new RuntimeException(errorBean.message));
                        }
                    }
                } catch (ClassCastException cce) {
                    try {
                        // After a ClassCastException, a second attempt reads the whole reply
                        // directly as responseType and passes it on without pagination.
                        T data = gson.fromJson(result, responseType);
                        callback.onSuccess(data, null);
                    } catch (ClassCastException e) {
                        // If that also fails, the message comes from an ErrorBean when one parses,
                        // otherwise from the localized network_error string; the finally block
                        // makes sure onError runs either way.
                        ErrorBean errorBean = null;
                        try {
                            errorBean = gson.fromJson(result, ErrorBean.class);
                        } catch (Exception e1) {
                            e.printStackTrace();
                        } finally {
                            callback.onError(new RuntimeException(errorBean != null ? errorBean.message : GifApplication.getInstance().getString(R.string.network_error)));
                        }
                    }
                } catch (Exception e) {
                    // Exceptions thrown inside onSuccess also land here, so a callback can get
                    // onError after onSuccess has already run.
                    e.printStackTrace();
                    callback.onError(new RuntimeException(GifApplication.getInstance().getString(R.string.network_error)));
                }
            }
        });

    }

    /**
     * 设置当前http请求的回调
     *
     * @param callback 用来监听http调用结果
     *
     * @return 当前请求
     */
    public HttpRequest<T> setCallback(Callback<T> callback) {
        this.callback = callback;
        return this;
    }

    /**
     * Both methods run on OkHttp's background thread, so implementations must switch to the main
     * thread before touching views.
     */
    public interface Callback<T> {
        void onSuccess(T data, BaseBean.Pagination pagination);
        void onError(Exception e);
    }

    public static void download(String url, File file) {
        // No handler and no callback are given, so only the notification shows the outcome.
        downloadWithHandler(url, file, null, null);
    }

    public static void download(String url, File file, Callback callback) {
        downloadWithHandler(url, file, null, callback);
    }

    private static void downloadWithHandler(final String url, final File file, final Handler handler, final Callback callback) {
        // Returns quietly on a null file or empty URL, without calling back. The handler gets -1
        // on failure, 120 with a "progress" int for each whole-percent step, and 110 one second
        // after success.
        if (file == null || TextUtils.isEmpty(url)) {
            return;
        }
        Request request = new Request.Builder().url(ApiConfig.resolve(url)).method("GET", null).build();
        httpClient.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (handler != null) {
                    handler.sendEmptyMessage(-1);
                }
                if (null != callback) {
                    callback.onError(e);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Statuses outside 200–399 count as failure; OkHttp follows redirects by default,
                // so 3xx replies rarely arrive here.
                if (response.code() < 200 || response.code() >= 400) {
                    if (handler != null) {
                        handler.sendEmptyMessage(-1);
                    }
                    if (null != callback) {
                        callback.onError(new Exception("网络错误:" + response.code()));
                    }
                    return;
                }
                InputStream inputStream = response.body().byteStream();
                FileOutputStream fileOutputStream = null;
                long totalBytes = response.body().contentLength();
                long currentBytes = 0;
                int lastProgress = 0;
                int currentProgress = 0;
                if (inputStream != null) {
                    // Writing to name + ".temp" keeps a partial download from ever appearing under
                    // the target name.
                    File tmp = new File(file.getParent(), file.getName() + ".temp");
                    if (!tmp.exists()) {
                        FileUtils.ensureFileExists(tmp);
                    }
                    fileOutputStream = new FileOutputStream(tmp);
                    byte[] buf = new byte[4096];
                    int len;
                    NotificationManager nm =
                            (NotificationManager) GifApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
                    try {
                        while ((len = inputStream.read(buf)) != -1) {
                            fileOutputStream.write(buf, 0, len);
                            currentBytes += len;
                            // Without a declared length (-1) there is no progress to tell.
                            currentProgress = totalBytes > 0 ? (int)(currentBytes * 100 / totalBytes) : 0;
                            // Reports only when the progress gains a whole percent. For a
                            // 1,000,000-byte file read in 4096-byte chunks, 1% is first reached
                            // after 3 reads (12288 bytes), which limits handler and notification
                            // traffic.
                            if (currentProgress - lastProgress >= 1) {
                                lastProgress = currentProgress;
                                if (handler != null) {
                                    Message msg = new Message();
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("progress", currentProgress);
                                    msg.setData(bundle);
                                    msg.what = 120;//下载更新
                                    handler.sendMessage(msg);
                                }
                                updateNotification(nm, currentProgress, 1, null);
                            }
                        }
                    } catch (IOException e) {
                        // On a read or write error the temp file is removed and this callback's
                        // own onFailure reports it; the finally block still closes both streams.
                        tmp.delete();
                        onFailure(call, e);
                        return;
                    } finally {
                        inputStream.close();
                        fileOutputStream.close();
                    }
                    // Shows the finished notification; cancel(0) then removes notification id 0,
                    // the same id that updateNotification posts under.
                    updateNotification(nm, 100, 2, file.getPath());
                    nm.cancel(0);
                    // A length of -1 (unknown) skips the size check. Otherwise the temp file must
                    // match exactly before it replaces the target: 1,000,000 bytes declared but
                    // 999,000 written deletes the temp file and reports an error.
                    if (totalBytes < 0 || tmp.length() == totalBytes) {
                        tmp.renameTo(file);
                        if (handler != null) {
                            handler.sendEmptyMessageDelayed(110, 1000);//下载完成
                        }
                        if (null != callback) {
                            callback.onSuccess(null, null);
                        }
                    } else {
                        tmp.delete();
                        if (handler != null) {
                            handler.sendEmptyMessage(-1);
                        }
                        if (null != callback) {
                            callback.onError(new Exception("网络错误"));
                        }
                    }
                }
            }
        });
    }

    /**
     * 直接下载文件
     * @param url
     * @param file
     * @param callback
     */
    public static void downloadFile(final String url, final File file, final Callback callback) {
        // Uses the same temp-file and length checks as downloadWithHandler, without progress
        // messages or notifications.
        if (file == null || TextUtils.isEmpty(url)) {
            return;
        }
        Request request = new Request.Builder().url(ApiConfig.resolve(url)).method("GET", null).build();
        httpClient.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (null != callback) {
                    callback.onError(e);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.code() < 200 || response.code() >= 400) {
                    if (null != callback) {
                        callback.onError(new Exception("网络错误:" + response.code()));
                    }
                    return;
                }
                InputStream inputStream = response.body().byteStream();
                FileOutputStream fileOutputStream = null;
                long totalBytes = response.body().contentLength();
                if (inputStream != null) {
                    File tmp = new File(file.getParent(), file.getName() + ".temp");
                    if (!tmp.exists()) {
                        FileUtils.ensureFileExists(tmp);
                    }
                    fileOutputStream = new FileOutputStream(tmp);
                    byte[] buf = new byte[4096];
                    int len;
                    try {
                        while ((len = inputStream.read(buf)) != -1) {
                            fileOutputStream.write(buf, 0, len);
                        }
                    } catch (IOException e) {
                        tmp.delete();
                        onFailure(call, e);
                        return;
                    } finally {
                        inputStream.close();
                        fileOutputStream.close();
                    }
                    if (totalBytes < 0 || tmp.length() == totalBytes) {
                        tmp.renameTo(file);
                        if (null != callback) {
                            callback.onSuccess(null, null);
                        }
                    } else {
                        tmp.delete();
                        if (null != callback) {
                            callback.onError(new Exception("网络错误"));
                        }
                    }
                }
            }
        });
    }

    /**
     * Builds a new notification on each call and posts it under id 0, so each update replaces the
     * last. Type 1 shows the in-progress title, type 2 shows the finished title, the target path
     * and the default sound, and any other type shows only the bar.
     */
    private static void updateNotification(NotificationManager nm, int progress, int type, String path) {
        Notification.Builder notificationBuilder;
        notificationBuilder = new Notification.Builder(GifApplication.getInstance());
        notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(GifApplication.getInstance().getResources(), R.drawable.ic_launcher));
        notificationBuilder.setSmallIcon(R.drawable.notify_icon);
        notificationBuilder.setProgress(100, progress, false);
        switch (type) {
            case 1:
                notificationBuilder.setContentTitle("正在下载，请稍等...");
                break;
            case 2:
                notificationBuilder.setContentTitle("完成");
                notificationBuilder.setContentText("目录：" + path);
                notificationBuilder.setDefaults(Notification.DEFAULT_SOUND);
                break;
        }
        nm.notify(0, notificationBuilder.build());
    }

}
