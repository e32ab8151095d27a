/*
 * Lets the user pick media from the device and returns the picks to the caller. Once the storage
 * permission is held, loadMedia reads images and videos on a worker thread and sorts them newest
 * first. It then hands them to showMedia on the main thread, which restores any handed-in
 * selection and splits the items into folders. The folders and folderMedia lists are filled
 * together, and showFolder swaps the grid to one folder's items while the title toggles the folder
 * list. GalleryAdapter tracks the picking, and onClick reads its selection when done is pressed.
 */
package im.weshine.stickers.ui.activity.multifileselector;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import im.weshine.stickers.R;
import im.weshine.stickers.bean.CustomGalleryBean;
import im.weshine.stickers.bean.GalleryPathBean;
import im.weshine.stickers.share.ThrowingRunnable;
import im.weshine.stickers.ui.activity.BaseActivity;
import im.weshine.stickers.ui.adapter.gallery.GalleryAdapter;
import im.weshine.stickers.ui.adapter.gallery.GalleryPathAdapter;
import im.weshine.stickers.util.ThreadUtils;
import im.weshine.stickers.util.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Media picker: the device's images, GIFs and videos from MediaStore, newest first, shown by folder.
 * Up to "max" items are picked, numbered in pick order; done returns them under "all" with
 * RESULT_OK, back returns RESULT_CANCELED. A selection handed in is shown picked again.
 */
public class CustomGalleryActivity extends BaseActivity implements View.OnClickListener {

    private static final String EXTRA_MAX = "max";
    private static final String EXTRA_SELECTED = "selected";
    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_STORAGE = 0;
    /**
     * Only the first entry is checked, both before loading and in the grant result.
     */
    private static final String[] storagePermissions = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    /**
     * Most picks allowed, read from the intent with 9 as the default; it caps the adapter and
     * appears in the done label.
     */
    private int max;
    private TextView titleText;
    private TextView doneButton;
    private RecyclerView pathList;
    private GalleryAdapter galleryAdapter;
    private GalleryPathAdapter pathAdapter;
    /**
     * The folders, "all" first; folderMedia holds each one's items at the same index.
     */
    private final ArrayList<GalleryPathBean> folders = new ArrayList<>();
    private final ArrayList<ArrayList<CustomGalleryBean>> folderMedia = new ArrayList<>();

    /**
     * Same as startForResult: the picks come back to the activity's onActivityResult.
     */
    public static void start(Activity activity, int max, int requestCode,
                             ArrayList<CustomGalleryBean> selected) {
        startForResult(activity, max, requestCode, selected);
    }

    public static void startForResult(Activity activity, int max, int requestCode,
                                      ArrayList<CustomGalleryBean> selected) {
        activity.startActivityForResult(newIntent(activity, max, selected), requestCode);
    }

    /**
     * The picks come back to the fragment's onActivityResult.
     */
    public static void startForResult(DialogFragment fragment, int max, int requestCode) {
        fragment.startActivityForResult(newIntent(fragment.getActivity(), max, null), requestCode);
    }

    /**
     * The selection goes in as a new list; without one the extra is absent and nothing starts
     * picked.
     */
    private static Intent newIntent(Context context, int max, ArrayList<CustomGalleryBean> selected) {
        Intent intent = new Intent(context, CustomGalleryActivity.class);
        intent.putExtra(EXTRA_MAX, max);
        if (selected != null) {
            intent.putParcelableArrayListExtra(EXTRA_SELECTED, new ArrayList<>(selected));
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_gallery);
        // Set first so that back, a denied permission or any other exit except done reports
        // canceled.
        setResult(Activity.RESULT_CANCELED);
        max = getIntent().getIntExtra(EXTRA_MAX, 9);

        titleText = findViewById(R.id.text_title);
        doneButton = findViewById(R.id.btn_done);
        pathList = findViewById(R.id.recycle_view_path);
        RecyclerView mediaGrid = findViewById(R.id.recycle_view);

        galleryAdapter = new GalleryAdapter(this);
        galleryAdapter.setMultiSelect(true);
        galleryAdapter.setMaxSelect(max);
        galleryAdapter.setOnItemSelectListener(new GalleryAdapter.OnItemSelectListener() {
            @Override
            public void onItemSelected(View view, int selectPosition, boolean multi) {
                // The count that toggleSelect returns is shown on the done button.
                showCount(galleryAdapter.toggleSelect(view, selectPosition));
            }
        });
        mediaGrid.setLayoutManager(new GridLayoutManager(this, 4));
        mediaGrid.setAdapter(galleryAdapter);

        pathAdapter = new GalleryPathAdapter(this);
        pathAdapter.setOnPathClickListener(new GalleryPathAdapter.OnPathClickListener() {
            @Override
            public void onPathClick(int selectPosition) {
                showFolder(selectPosition);
            }
        });
        // A one-column grid gives the rows (inflated without a parent) the full width.
        pathList.setLayoutManager(new GridLayoutManager(this, 1));
        pathList.setAdapter(pathAdapter);

        findViewById(R.id.btn_back).setOnClickListener(this);
        titleText.setOnClickListener(this);
        doneButton.setOnClickListener(this);
        // Shows zero picks until showMedia shows the restored count.
        showCount(0);

        if (ContextCompat.checkSelfPermission(this, storagePermissions[0])
                == PackageManager.PERMISSION_GRANTED) {
            loadMedia();
        } else {
            ActivityCompat.requestPermissions(this, storagePermissions, REQUEST_STORAGE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_STORAGE) {
            // An empty grantResults, as when the request is interrupted, counts as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                loadMedia();
            } else {
                ToastUtils.showToast("缺少外部存储空间读写权限，无法读取媒体信息");
                // Leaves with the canceled result already set in onCreate.
                finish();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                onBackPressed();
                break;
            case R.id.text_title:
                // The title button opens and closes the folder list.
                pathList.setVisibility(pathList.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                break;
            case R.id.btn_done:
                ArrayList<CustomGalleryBean> picked = galleryAdapter.getSelectedBeans();
                Intent data = new Intent();
                data.putParcelableArrayListExtra("all",
                        picked == null ? new ArrayList<CustomGalleryBean>() : new ArrayList<>(picked));
                setResult(Activity.RESULT_OK, data);
                finish();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // With the folder list open, back only closes it; a second back leaves with the canceled
        // result.
        if (pathList.getVisibility() == View.VISIBLE) {
            pathList.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    private void showCount(int count) {
        // The label text comes from label_gallery_done filled with the count and max, e.g. 3 and
        // 9.
        doneButton.setText(getString(R.string.label_gallery_done, count, max));
    }

    private void showFolder(int position) {
        // Ignores a position outside folders; once showMedia has run, index 0 is always "all".
        if (position < 0 || position >= folders.size()) {
            return;
        }
        titleText.setText(folders.get(position).name);
        galleryAdapter.setBeans(folderMedia.get(position));
        pathList.setVisibility(View.GONE);
    }

    /**
     * Reads MediaStore off the main thread, then groups by folder and shows "all".
     */
    private void loadMedia() {
        ThreadUtils.execute(new ThrowingRunnable() {
            @Override
            protected void execute() {
                final ArrayList<CustomGalleryBean> all = new ArrayList<>();
                // Images go in before videos; the sort below then mixes them by date.
                queryMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, all);
                queryMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, all);
                Collections.sort(all, new Comparator<CustomGalleryBean>() {
                    @Override
                    public int compare(CustomGalleryBean a, CustomGalleryBean b) {
                        // Sorts descending by modified, so larger values come first. Comparing
                        // instead of subtracting keeps the long difference from being cut to int.
                        // Because Collections.sort is stable, equal dates keep images ahead of
                        // videos.
                        return a.modified == b.modified ? 0 : (a.modified > b.modified ? -1 : 1);
                    }
                });
                ThreadUtils.runOnMainThread(new ThrowingRunnable() {
                    @Override
                    protected void execute() {
                        // Skips the UI when the activity was closed while the query ran.
                        if (!isFinishing()) {
                            showMedia(all);
                        }
                    }
                });
            }
        });
    }

    private void queryMedia(Uri uri, boolean video, ArrayList<CustomGalleryBean> into) {
        // Columns are read by position, so the order here must match the indices below; column 6
        // is the duration for videos and the MIME type for images.
        String[] projection = video
                ? new String[]{MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DATE_MODIFIED, MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.WIDTH, MediaStore.Video.Media.HEIGHT,
                MediaStore.Video.Media.DURATION}
                : new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DATE_MODIFIED, MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT,
                MediaStore.Images.Media.MIME_TYPE};
        Cursor cursor = null;
        try {
            // No sort order is asked for; loadMedia sorts afterwards.
            cursor = getContentResolver().query(uri, projection, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                String path = cursor.getString(1);
                // Rows whose file is gone cannot be shown or uploaded.
                if (path == null || !new File(path).isFile()) {
                    continue;
                }
                CustomGalleryBean bean = new CustomGalleryBean();
                bean.id = cursor.getString(0);
                bean.sdcardPath = path;
                bean.modified = cursor.getLong(2);
                bean.size = (int) cursor.getLong(3);
                bean.width = cursor.getInt(4);
                bean.height = cursor.getInt(5);
                // Type codes set here: 0 still image, 1 GIF, 2 video.
                if (video) {
                    bean.type = 2;
                    bean.dur = cursor.getLong(6);
                } else {
                    String mime = cursor.getString(6);
                    // The MIME type decides when present, e.g. image/jpeg on a file named a.gif
                    // gives 0; only a null type falls back to the .gif extension, with case
                    // ignored.
                    boolean gif = "image/gif".equalsIgnoreCase(mime)
                            || (mime == null && path.toLowerCase().endsWith(".gif"));
                    bean.type = gif ? 1 : 0;
                }
                into.add(bean);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Runs on the main thread with the sorted items; it first restores the handed-in selection,
     * then rebuilds the folder lists and shows "all".
     */
    private void showMedia(ArrayList<CustomGalleryBean> all) {
        // The handed-in selection is matched to the listed items (same type and id), so their
        // badges show the pick order; a pick no longer listed is still returned.
        ArrayList<CustomGalleryBean> selected = getIntent().getParcelableArrayListExtra(EXTRA_SELECTED);
        ArrayList<CustomGalleryBean> restored = new ArrayList<>();
        if (selected != null) {
            for (CustomGalleryBean pick : selected) {
                // Picks without an id are dropped from the restored selection.
                if (pick == null || pick.id == null) {
                    continue;
                }
                CustomGalleryBean match = pick;
                for (CustomGalleryBean bean : all) {
                    if (bean.equals(pick)) {
                        match = bean;
                        break;
                    }
                }
                // contains uses equals, so two handed-in picks for the same item count once.
                // isSelected then numbers the picks from 1, e.g. handed-in B then A gives B 1 and
                // A 2.
                if (!restored.contains(match)) {
                    restored.add(match);
                    match.isSelected = restored.size();
                }
            }
        }
        galleryAdapter.setSelectedBeans(restored);
        showCount(restored.size());

        // Cleared first so a second load does not add the folders again.
        folders.clear();
        folderMedia.clear();
        // Maps a folder's absolute path to its index in folders; a file with no parent directory
        // gets its own group named "/".
        Map<String, Integer> folderIndex = new LinkedHashMap<>();
        GalleryPathBean allFolder = new GalleryPathBean();
        allFolder.name = getString(R.string.label_gallery_all);
        folders.add(allFolder);
        // The "all" entry shares the full list itself rather than a copy.
        folderMedia.add(all);
        for (CustomGalleryBean bean : all) {
            File dir = new File(bean.sdcardPath).getParentFile();
            String key = dir == null ? "" : dir.getAbsolutePath();
            Integer index = folderIndex.get(key);
            if (index == null) {
                GalleryPathBean folder = new GalleryPathBean();
                folder.name = dir == null ? "/" : dir.getName();
                // Items come newest first, so the first one of a folder is its cover.
                folder.cover = bean.sdcardPath;
                folder.modified = bean.modified;
                // Folders get indices in order of first appearance, so the folder holding the
                // newest item comes right after "all".
                index = folders.size();
                folderIndex.put(key, index);
                folders.add(folder);
                folderMedia.add(new ArrayList<CustomGalleryBean>());
            }
            // size counts the items per folder, e.g. three files in one directory give size 3.
            folders.get(index).size++;
            folderMedia.get(index).add(bean);
        }
        // The cover and date of "all" come from the newest item; with no items it keeps no cover.
        allFolder.size = all.size();
        if (!all.isEmpty()) {
            allFolder.cover = all.get(0).sdcardPath;
            allFolder.modified = all.get(0).modified;
        }

        pathAdapter.setPaths(folders);
        // Shows "all" and sets the title to its name.
        showFolder(0);
    }
}
