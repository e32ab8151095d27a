/*
 * Uploads bitmaps and files to an object storage bucket through a client that is built lazily on
 * the first upload, using temporary credentials fetched from an STS endpoint. Results go to the
 * caller's Handler as messages: what 110 on success, 120 with a "progress" percentage, and -1 with
 * an "error_msg" string on failure. Bitmaps are encoded as PNG and put synchronously on a daemon
 * thread; files under 10 MiB use one asynchronous put, and larger files use a resumable upload.
 * The asynchronous tasks are kept so that cancelAll can stop those still running.
 */
package im.weshine.stickers.net;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.OSSLog;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken;
import com.alibaba.sdk.android.oss.common.utils.IOUtils;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.alibaba.sdk.android.oss.model.ResumableUploadRequest;
import com.alibaba.sdk.android.oss.model.ResumableUploadResult;

import im.weshine.stickers.GifApplication;
import im.weshine.stickers.util.DeviceUtils;
import im.weshine.stickers.util.ThreadUtils;
import im.weshine.stickers.util.ToastUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class OssUploader {

    /**
     * Stays null until initClient succeeds; with no network, initClient leaves it null, so every
     * upload tries again to build it and reports -1 if it is still missing.
     */
    private OSSClient client = null;

    private final String endpoint = "https://oss-cn-beijing.aliyuncs.com/";
    private final String bucket = "weshine-img";
    private final String stsUrl = "https://203.0.113.10:9977/sts";

    /**
     * Every asynchronous task that was started stays in this list; cancelAll skips the ones
     * already completed or canceled.
     */
    private List<OSSAsyncTask> tasks = new ArrayList<OSSAsyncTask>();

    private void initClient() {
        int networkType = DeviceUtils.getNetworkType();
        if (networkType == 0) {
            ToastUtils.showToast("网络异常，请检查您的网络");
        } else {
            OSSFederationCredentialProvider credentialProvider = new OSSFederationCredentialProvider() {

                @Override
                public OSSFederationToken getFederationToken() {
                    OSSFederationToken token = null;
                    try {
                        URL stsUrl = new URL(ApiConfig.resolve(OssUploader.this.stsUrl));
                        HttpURLConnection conn = (HttpURLConnection) stsUrl.openConnection();
                        InputStream input = conn.getInputStream();
                        String jsonText = IOUtils.readStreamAsString(input, "utf-8");
                        JSONObject json = new JSONObject(jsonText);
                        String ak = json.getString("AccessKeyId");
                        String sk = json.getString("AccessKeySecret");
                        String securityToken = json.getString("SecurityToken");
                        String expiration = json.getString("Expiration");
                        token = new OSSFederationToken(ak, sk, securityToken, expiration);
                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                    return token;
                }
            };

            ClientConfiguration conf = new ClientConfiguration();
            conf.setConnectionTimeout(15 * 1000); // 连接超时15秒
            conf.setSocketTimeout(15 * 1000); // socket超时15秒
            conf.setMaxConcurrentRequest(5); // 最大并发请求数
            conf.setMaxErrorRetry(2); // 失败后最大重试次数
            // Reached by IP where ApiConfig points it, the SDK is told the bucket's host for Host.
            if (!TextUtils.isEmpty(ApiConfig.getServer())) {
                conf.setIpWithHeader(bucket + "." + Uri.parse(endpoint).getHost());
            }
            OSSLog.enableLog();

            // The endpoint also goes through ApiConfig.resolve, so an override server receives
            // both the credential requests and the storage requests.
            if (credentialProvider != null)
                client = new OSSClient(GifApplication.getContext(), ApiConfig.resolve(endpoint),
                        credentialProvider, conf);
        }
    }

    /**
     * PNG is lossless, so the quality value of 100 has no effect; the whole encoded image is held
     * in memory as bytes.
     */
    private byte[] toPngBytes(Bitmap bitmap) {
        ByteArrayOutputStream bStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bStream);
        return bStream.toByteArray();
    }

    /**
     * 上传Bitmap
     *
     * @param bitmap  图片
     * @param url     网络路径
     * @param handler 监听结果
     */
    public void uploadBitmap(final Bitmap bitmap,
                             final String url,
                             final Handler handler) {
        // The url is used as the object key in the bucket; with a null bitmap or an empty key, no
        // thread is started and no message is sent.
        if (client == null) {
            initClient();
        }

        if (client == null) {
            reportError(null, handler);
        } else {
            if (bitmap != null && !TextUtils.isEmpty(url)) {
                ThreadUtils.startDaemon(new Thread() {
                    @Override
                    public void run() {
                        // The network is checked again on the worker thread, because connectivity
                        // can change after the client was created.
                        int networkType = DeviceUtils.getNetworkType();
                        if (networkType == 0) {
                            ToastUtils.showToast("网络异常，请检查您的网络");
                            reportError(null, handler);
                        } else {
                            // PNG encoding runs on the worker thread, and putObject blocks until
                            // the upload ends, so bitmap uploads send no progress messages.
                            PutObjectRequest put = new PutObjectRequest(bucket, url,
                                    toPngBytes(bitmap));
                            try {
                                PutObjectResult result = client.putObject(put);
                                Log.d("PutObject", "UploadSuccess");
                                Log.d("ETag", result.getETag());
                                Log.d("RequestId", result.getRequestId());
                                if (handler != null) {
                                    Message msg = new Message();
                                    msg.what = 110;
                                    handler.sendMessage(msg);
                                }
                            } catch (ClientException e) {
                                e.printStackTrace();
                                reportError(null, handler);
                            } catch (ServiceException e) {
                                Log.e("RequestId", e.getRequestId());
                                Log.e("ErrorCode", e.getErrorCode());
                                Log.e("HostId", e.getHostId());
                                Log.e("RawMessage", e.getRawMessage());
                                reportError(null, handler);
                            }
                        }

                    }
                });
            }
        }
    }

    /**
     * Files under 10 * 1024 * 1024 bytes take a single put, while a 12 MiB file, for example, goes
     * through the resumable upload; a missing path or a directory reports -1 with an error
     * message.
     */
    public void uploadFile(String path, String url, Handler handler) {
        if (client == null) {
            initClient();
        }
        if (client == null) {
            reportError(null, handler);
        } else {
            File file = new File(path);
            if (file.exists() &&
                    file.isFile()) {
                if (file.length() < 10 * 1024 * 1024) {
                    putSmallFile(path, url, handler);
                } else {
                    uploadResumable(path, url, handler);
                }
            } else {
                reportError("文件不存在", handler);
            }
        }
    }


    /**
     * 小文件上传
     */
    private void putSmallFile(String path,
                              String url,
                              final Handler handler) {
        PutObjectRequest put = new PutObjectRequest(bucket, url, path);

// 异步上传时可以设置进度回调
        put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
            @Override
            public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                if (handler != null) {
                    Message msg = new Message();
                    msg.what = 120;

                    Bundle bundle = new Bundle();
                    // Progress is a whole percentage computed in long before the cast: 512 KB of
                    // 2048 KB gives 512 * 100 / 2048 = 25.
                    bundle.putInt("progress", (int) (currentSize * 100 / totalSize));
                    msg.setData(bundle);

                    handler.sendMessage(msg);
                }
            }
        });

        // Returns at once; the callbacks arrive later, and sending through the handler delivers
        // the results on the handler's own thread.
        OSSAsyncTask task = client.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                if (handler != null) {
                    Message msg = new Message();
                    msg.what = 110;
                    handler.sendMessage(msg);
                }
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                // Without a handler, a failed small upload is shown as a toast instead.
                if (handler != null) {
                    reportError(null, handler);
                } else {
                    ToastUtils.showToast("文件上传失败");
                }
            }
        });

        // The task is kept so that cancelAll can stop it.
        tasks.add(task);
    }

    /**
     * 大文件断点上传
     */
    private void uploadResumable(String path,
                                 String url, final Handler handler) {
// 创建断点上传请求
        ResumableUploadRequest request = new ResumableUploadRequest(bucket, url, path);
// 设置进度回调
        request.setProgressCallback(new OSSProgressCallback<ResumableUploadRequest>() {
            @Override
            public void onProgress(ResumableUploadRequest request, long currentSize,
                                   long totalSize) {
                if (handler != null) {
                    Message msg = new Message();
                    msg.what = 120;

                    Bundle bundle = new Bundle();
                    bundle.putInt("progress", (int) (currentSize * 100 / totalSize));
                    msg.setData(bundle);

                    handler.sendMessage(msg);
                }
            }
        });

//用OSSAsyncTask来控制请求的行为
        OSSAsyncTask task = client.asyncResumableUpload(request, new OSSCompletedCallback<ResumableUploadRequest, ResumableUploadResult>() {
            @Override
            public void onSuccess(ResumableUploadRequest request, ResumableUploadResult result) {
                if (handler != null) {
                    Message msg = new Message();
                    msg.what = 110;
                    handler.sendMessage(msg);
                }
            }

            @Override
            public void onFailure(ResumableUploadRequest request, ClientException clientException, ServiceException serviceException) {
                reportError(null, handler);
            }
        });

        tasks.add(task);
    }

    /**
     * 上传错误回调
     */
    private void reportError(String msg, Handler handler) {
        if (handler != null) {
            Message message = new Message();
            message.what = -1;

            Bundle bundle = new Bundle();
            bundle.putString("error_msg", msg);
            message.setData(bundle);

            handler.sendMessage(message);
        }
    }

    /**
     * 取消所有正在执行的任务
     */
    public void cancelAll() {
        for (OSSAsyncTask task : tasks) {
            if (!task.isCompleted() && !task.isCanceled()) {
                task.cancel();
            }
        }
    }
}
