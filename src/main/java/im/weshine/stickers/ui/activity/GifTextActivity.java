/*
 * Lets the user pick a GIF from the gallery, type a caption, and save a new GIF with that caption
 * painted on every frame. Tapping the image opens the picker, and its result sets gifUri and
 * previews it. Tapping the caption or long-pressing the image opens one reused input dialog that
 * writes into captionView. The download button reads the caption on the UI thread, then decodes,
 * draws and encodes on the shared executor. The progress indicator is hidden either by the
 * writer's callback or, when no save was started, by the finally block.
 */
package im.weshine.stickers.ui.activity;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import im.weshine.stickers.R;
import im.weshine.stickers.share.gif.GifDecoder;
import im.weshine.stickers.share.gif.GifWriter;
import im.weshine.stickers.ui.adapter.gif.GifTextAdapter;
import im.weshine.stickers.ui.dialog.TextInputDialog;
import im.weshine.stickers.util.AppConfig;
import im.weshine.stickers.util.ImageUtils;
import im.weshine.stickers.util.ThreadUtils;
import im.weshine.stickers.util.ToastUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class GifTextActivity extends BaseActivity implements View.OnClickListener {

    private GifTextAdapter gifAdapter;
    private ImageView downloadButton;
    /**
     * Set only by a successful pick in onActivityResult; download does nothing while it is null.
     */
    private Uri gifUri;
    private ImageView backButton;
    private SimpleDraweeView gifImage;
    private RecyclerView recyclerView;
    private TextView captionView;
    private TextInputDialog inputDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_gif_text);

        findViews();
        initRecycler();
        bindListeners();
    }

    private void findViews() {
        downloadButton = findViewById(R.id.btn_download);
        backButton = findViewById(R.id.btn_back);
        gifImage = findViewById(R.id.image_gif);
        recyclerView = findViewById(R.id.recycle_view);
        captionView = findViewById(R.id.text_show);
    }

    private void initRecycler(){
        GridLayoutManager layoutManager = new GridLayoutManager(GifTextActivity.this, 3);
        recyclerView.setLayoutManager(layoutManager);
        gifAdapter = new GifTextAdapter(this);
        recyclerView.setAdapter(gifAdapter);
    }

    private void bindListeners() {
        backButton.setOnClickListener(this);
        gifImage.setOnClickListener(this);
        downloadButton.setOnClickListener(this);
        captionView.setOnClickListener(this);

        gifImage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showInputDialog();
                return false;
            }
        });
    }

    private void showInputDialog() {
        // The dialog is created on first use and then kept, so its listener is attached only once.
        if (inputDialog == null) {
            inputDialog = new TextInputDialog();
            inputDialog.setListener(new TextInputDialog.TextInputListener() {
                @Override
                public void onSubmitted(String content) {
                    captionView.setText(content);
                }

                @Override
                public void onCancelled() {

                }
            });
        }
        inputDialog.show(getSupportFragmentManager(), "input_dialog_gif_text");
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.btn_back:
                finish();
                break;

            case R.id.btn_download:
                if (gifUri!=null){
                    // The progress cannot be dismissed by the user, because only the save paths
                    // below hide it.
                    setProgressCancelable(false);
                    //开始加载动画
                    showProgress();

                    final ExecutorService executorService = ThreadUtils.getExecutor();
                    // The caption is read here on the UI thread, before the work moves to the
                    // executor.
                    final String caption = captionView.getText().toString();
                    // Decoding and drawing run off the UI thread; the animation hides once the save is done
                    executorService.execute(new Runnable() {
                        @Override
                        public void run() {
                            final GifDecoder decoder = new GifDecoder();
                            // A real file path is tried first; when none can be resolved, the
                            // stream is opened through the ContentResolver instead.
                            String gifPath = getPathFromUri(gifUri);
                            InputStream in = null;
                            boolean saving = false;
                            try {
                                in = gifPath != null ? new FileInputStream(new File(gifPath)) : getContentResolver().openInputStream(gifUri);
                                decoder.read(in);
                                int frameNum = decoder.getFrameCount();
                                List<Bitmap> frames = new ArrayList<>();
                                for (int i = 0; i < frameNum; i++) {
                                    Bitmap bitmap = decoder.getFrame(i);
                                    // Each decoded frame is copied and captioned, so the list
                                    // holds one new bitmap per frame, e.g. 12 source frames give
                                    // 12 captioned bitmaps.
                                    Bitmap newBmp = drawTextOnBitmap(caption, bitmap);
                                    frames.add(newBmp);
                                }
                                // Every save writes to the same temp.gif in the app storage
                                // directory, overwriting the previous result.
                                String path = AppConfig.appStorageDir + "/temp.gif";
                                // The output uses the delay of frame 0 for every frame, and the
                                // writer runs its encoding on the same executor.
                                GifWriter writer = new GifWriter(decoder.getFrameDelay(0), executorService);
                                writer.save(frames, path, new GifWriter.OnGifSavedListener() {
                                    @Override
                                    public void onGifSaved(String path) {
                                        hideProgress();
                                        // The preview and toast are skipped when the activity is
                                        // already finishing.
                                        if (!isFinishing()){
                                            ImageUtils.loadImage(gifImage, Uri.parse("file://" + path));
                                            ToastUtils.showToast("ok");
                                        }
                                    }
                                });
                                saving = frameNum > 0; // with no frame the writer never calls back
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            } finally {
                                // When decoding threw or there were no frames, no callback will
                                // come, so the progress is hidden here, posted to the UI thread.
                                if (!saving) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            hideProgress();
                                        }
                                    });
                                }

                                // The stream is closed whether or not decoding succeeded; a
                                // failure to close is only logged.
                                if (in != null) {
                                    try {
                                        in.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    });
                }
                break;

            case R.id.image_gif:
                Intent intent = new Intent(Intent.ACTION_PICK, null);
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/gif");
                // The request code 324 is the one onActivityResult matches to accept the picked
                // GIF.
                startActivityForResult(intent, 324);
                break;

            case R.id.text_show:
                showInputDialog();
                break;
            default:
                break;
        }
    }

    /**
     * Returns the Uri's own path when it has no scheme or the file scheme. For the content scheme
     * it returns the DATA column of the first row. Any other scheme, an empty cursor or a missing
     * column gives null, and the caller then opens a stream instead.
     */
    private String getPathFromUri(Uri uri) {
        String path = null;
        if (uri != null) {

            String scheme = uri.getScheme();
            if (scheme == null)
                path = uri.getPath();
            else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
                path = uri.getPath();
            } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
                Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
                if (null != cursor) {
                    if (cursor.moveToFirst()) {
                        int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                        if (index > -1) {
                            path = cursor.getString(index);
                        }
                    }
                    cursor.close();
                }
            }
        }
        return path;
    }
    /**
     * 在bitmap上添加文字
     *
     * @param text   传入的文字(可多行，可自动换行)
     * @param bitmap 背景图
     * @return 添加文字后的图
     */
    public Bitmap drawTextOnBitmap(String text, Bitmap bitmap) {
        // The copy is mutable so the Canvas can draw on it, and because RGB_565 has no alpha
        // channel, any transparency in the frame is lost.
        Bitmap newBitmap = bitmap.copy(Bitmap.Config.RGB_565, true);
        Canvas canvas = new Canvas(newBitmap);
        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);// 抗锯齿
        textPaint.setTextSize(30F);//设置文字大小
        textPaint.setStrokeWidth(20F);

        int canvasWidth = newBitmap.getWidth();// 背景图宽
        // Text wraps at the bitmap width minus this margin, e.g. a 240-pixel frame gives a
        // 232-pixel wrap width, centred within that width.
        int textMarginRight = 8;
        // 文字白到红的渐变色
        textPaint.setShader(new LinearGradient(0F, 0F, 0F, 30F,
                                Color.WHITE, Color.RED, Shader.TileMode.MIRROR));
        // 居中排版，自动换行
        StaticLayout layout = new StaticLayout(text, textPaint, canvasWidth - textMarginRight, Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, false);
        // The text block is shifted 6 px right and 40 px down before drawing. The gradient uses
        // the same shifted coordinates, so it runs white to red over each 30 px band from that
        // offset, mirrored on the next band.
        canvas.translate(6F, 40F);
        layout.draw(canvas);
        return newBitmap;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick keeps the previous gifUri and only shows a toast.
        if (resultCode == RESULT_CANCELED) {
            ToastUtils.showToast(R.string.btn_cancel);
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            switch (requestCode) {
                case 324:
                    // A new pick replaces gifUri, so the next download uses this GIF while the
                    // caption stays unchanged.
                    gifUri = data.getData();
                    ImageUtils.loadImage(gifImage, gifUri);
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        }
    }
}
