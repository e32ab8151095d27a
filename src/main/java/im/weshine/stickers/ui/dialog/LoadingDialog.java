package im.weshine.stickers.ui.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import im.weshine.stickers.GifApplication;
import im.weshine.stickers.R;

import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Loading dialog that plays frameResIds as a frame animation: 80 ms between frames, and 1200 ms
 * after the last frame of each cycle.
 */
public class LoadingDialog extends SafeDialog implements View.OnClickListener {

    private ImageView imageView;
    private Handler frameHandler;
    /**
     * Grows without bound; frameIndex % frameCount picks the frame.
     */
    private int frameIndex = 0;
    private int frameCount;
    /**
     * Written by initViews and the decode thread, then taken (shown and cleared in one step) by the
     * main-thread handler.
     */
    private final AtomicReference<Bitmap> decodedFrame = new AtomicReference<>();
    /**
     * One decode thread for every loading dialog, so frames land in the order they were asked for.
     */
    private static final ExecutorService frameDecoder = Executors.newSingleThreadExecutor();

    public LoadingDialog(Context context) {
        super(context, R.style.InputTranslucentNoTitleBar);
        initViews(context);
    }

    public LoadingDialog(Context context, int themeResId) {
        super(context, themeResId);
        initViews(context);
    }


    private void initViews(Context context) {
        setContentView(R.layout.dialog_loading);

        imageView = findViewById(R.id.loading_image);
        imageView.setOnClickListener(this);

        frameCount = frameResIds.length;


        // The first frame is decoded on the calling thread so an image shows at once.
        decodedFrame.set(BitmapFactory.decodeStream(GifApplication.getInstance().getResources().openRawResource(frameResIds[frameIndex % frameCount]), null, null));
        imageView.setImageBitmap(decodedFrame.get());

        // decodes the next frame in the background and shows the previously decoded one
        frameHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 234:
                        // The chain ends once the dialog is not showing; show() starts it again.
                        if (!isShowing()) {
                            break;
                        }
                        // The decode thread takes this tick's frame, read here on the main thread.
                        final int index = frameIndex;
                        frameDecoder.execute(new Runnable() {
                            @Override
                            public void run() {
                                Log.e(getOwnerActivity().getLocalClassName(), "+++++++++++++loading pic" + index + "start+++++++++++++++++++");
                                if (frameResIds == null || frameCount <= 0 || imageView == null) {
                                    return;
                                }

                                BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inPurgeable = true;
                                options.inInputShareable = true;
                                options.inJustDecodeBounds = false;

                                try {
                                    InputStream inputStream = GifApplication.getInstance().getResources().openRawResource(frameResIds[index % frameCount]);
                                    decodedFrame.set(BitmapFactory.decodeStream(inputStream, null, options));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    Log.e(getOwnerActivity().getLocalClassName(), "+++++++++++++loading pic" + index + "end+++++++++++++++++++");
                                }
                            }
                        });


                        // Taken and cleared at once, so the same bitmap is not set twice and a frame
                        // that lands meanwhile waits for the next tick; a missing decode keeps the
                        // last image on screen.
                        Bitmap frame = decodedFrame.getAndSet(null);
                        if (frame != null) {
                            imageView.setImageBitmap(frame);
                        }
                        frameIndex++;

                        // With 61 frames, indexes 61, 122 and so on get the 1200 ms pause.
                        long delay = frameIndex % frameCount == 0 ? 1200 : 80;

                        this.sendEmptyMessageDelayed(234, delay);
                        break;
                }
            }
        };

        if (!frameHandler.hasMessages(234)) {
            // A tick 240 ms after construction; it goes on only once the dialog shows.
            frameHandler.sendEmptyMessageDelayed(234, 240L);
        }
    }

    @Override
    public void dismiss() {
        // Each tick posts the next one, so removing the pending message stops the loop.
        if (frameHandler.hasMessages(234)) {
            frameHandler.removeMessages(234);
        }
        super.dismiss();
    }

    @Override
    public void cancel() {
        if (frameHandler.hasMessages(234)) {
            frameHandler.removeMessages(234);
        }
        super.cancel();
    }

    @Override
    public void show() {
        // Same owner check as SafeDialog.show. On show the animation restarts at frame 0 and ticks
        // at once.
        if (isActivityAlive(getOwnerActivity())) {
            frameIndex = 0;

            if (frameHandler != null) {
                // Replaces any pending tick, so only one chain runs.
                frameHandler.removeMessages(234);
                frameHandler.sendEmptyMessage(234);
            }
            super.show();
        }
    }

    /**
     * Array order is playback order, and the length sets frameCount.
     */
    private int[] frameResIds = new int[]{
            R.raw.jump1_00000,
            R.raw.jump1_00003, R.raw.jump1_00004, R.raw.jump1_00005, R.raw.jump1_00006, R.raw.jump1_00007, R.raw.jump1_00008, R.raw.jump1_00009, R.raw.jump1_00010, R.raw.jump1_00011,
            R.raw.jump1_00012, R.raw.jump1_00013, R.raw.jump1_00014, R.raw.jump1_00015, R.raw.jump1_00016, R.raw.jump1_00017, R.raw.jump1_00018, R.raw.jump1_00019, R.raw.jump1_00020,
            R.raw.jump1_00021, R.raw.jump1_00022, R.raw.jump1_00023, R.raw.jump1_00024, R.raw.jump1_00025, R.raw.jump1_00026, R.raw.jump1_00027, R.raw.jump1_00028, R.raw.jump1_00029,
            R.raw.jump1_00030, R.raw.jump1_00031, R.raw.jump1_00032, R.raw.jump1_00033, R.raw.jump1_00034, R.raw.jump1_00035, R.raw.jump1_00036, R.raw.jump1_00037, R.raw.jump1_00038,
            R.raw.jump1_00039, R.raw.jump1_00040, R.raw.jump1_00041, R.raw.jump1_00042, R.raw.jump1_00043, R.raw.jump1_00044, R.raw.jump1_00045, R.raw.jump1_00046, R.raw.jump1_00047,
            R.raw.jump1_00048, R.raw.jump1_00049, R.raw.jump1_00050, R.raw.jump1_00051, R.raw.jump1_00052, R.raw.jump1_00053, R.raw.jump1_00054, R.raw.jump1_00055, R.raw.jump1_00056,
            R.raw.jump1_00057, R.raw.jump1_00058, R.raw.jump1_00059, R.raw.jump1_00060, R.raw.jump1_00061, R.raw.jump1_00062,
    };

    @Override
    public void onClick(View v) {

    }
}
