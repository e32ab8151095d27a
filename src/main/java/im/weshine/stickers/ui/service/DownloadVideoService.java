/*
 * Runs each download request it is started with, and stops itself once none is left. pending
 * counts the downloads that have begun but not yet ended. onStartCommand increments it before
 * calling HttpRequest.download, and both callbacks end in finishOne, which decrements it and stops
 * the service at zero. lastStartId keeps the latest start id, and stopSelf(int) only stops the
 * service when that id is the most recent one delivered.
 */
package im.weshine.stickers.ui.service;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.text.TextUtils;

import im.weshine.stickers.bean.BaseBean;
import im.weshine.stickers.net.HttpRequest;
import im.weshine.stickers.util.FileUtils;
import im.weshine.stickers.util.ToastUtils;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Saves a video in the background: each start downloads the "video_url" extra from the server to
 * the "download_path" extra (a file in the app's storage folder) and tells the media scanner, so
 * gallery apps see it. The service stops when its last download has ended.
 */
public class DownloadVideoService extends Service {

    private final AtomicInteger pending = new AtomicInteger();
    private volatile int lastStartId;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recorded before the extras are checked, so even a rejected start becomes the id that
        // finishOne stops with.
        lastStartId = startId;
        String videoUrl = intent == null ? null : intent.getStringExtra("video_url");
        String downloadPath = intent == null ? null : intent.getStringExtra("download_path");
        if (TextUtils.isEmpty(videoUrl) || TextUtils.isEmpty(downloadPath)) {
            ToastUtils.showLongToast("视频保存失败");
            // A bad request stops the service only when no earlier download is still running;
            // otherwise the last finishOne stops it.
            if (pending.get() == 0) {
                stopSelf(startId);
            }
            // START_NOT_STICKY: a service killed with work pending is not recreated, so such a
            // request is not retried.
            return START_NOT_STICKY;
        }
        final File videoFile = new File(downloadPath);
        // The parent folder is made before the request, so the file can be created inside it; the
        // boolean answer is not checked.
        FileUtils.ensureParentDirExists(downloadPath);
        // Counted before the request is sent, so a callback that comes back at once cannot take
        // the count below zero and stop the service early.
        pending.incrementAndGet();
        HttpRequest.download(videoUrl, videoFile, new HttpRequest.Callback() {
            @Override
            public void onSuccess(Object data, BaseBean.Pagination pagination) {
                ToastUtils.showToast("视频已保存至" + videoFile.getPath());
                // The scan broadcast adds the new file to the media store, which is how gallery
                // apps come to list it.
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(videoFile)));
                finishOne();
            }

            @Override
            public void onError(Exception e) {
                ToastUtils.showLongToast("视频保存失败");
                finishOne();
            }
        });
        return START_NOT_STICKY;
    }

    private void finishOne() {
        // With two downloads running, the first to end takes pending from 2 to 1 and the service
        // stays up; the second takes it to 0 and stops it.
        if (pending.decrementAndGet() == 0) {
            stopSelf(lastStartId);
        }
    }
}
