package im.weshine.stickers.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.imagepipeline.image.ImageInfo;

import im.weshine.stickers.R;
import im.weshine.stickers.ui.custom.drawable.LoadingProgressDrawable;
import im.weshine.stickers.ui.custom.frescozoom.zoomable.ZoomableDraweeView;
import im.weshine.stickers.util.StringUtils;

import java.util.ArrayList;

/**
 * Pager of zoomable images, one page per URL. Animated images play only on the current page.
 */
public class ImagePagerAdapter extends PagerAdapter {
    private Context context;
    private ArrayList<String> imageUrls;
    private OnImageClickListener listener;
    private int currentPosition;
    private Object primaryItem;
    public ImagePagerAdapter(Context context, ArrayList<String> imgList) {
        this.context = context;
        this.imageUrls = imgList;
    }

    /**
     * Return the number of views available.
     */
    @Override
    public int getCount() {
        return imageUrls == null? 0 : imageUrls.size();
    }

    /**
     * Determines whether a page View is associated with a specific key object
     * as returned by {@link #instantiateItem(ViewGroup, int)}.
     *
     * @param view   Page View to check for association with <code>object</code>
     * @param object Object to check for association with <code>view</code>
     * @return true if <code>view</code> is associated with the key object <code>object</code>
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity check, because instantiateItem returns the page view itself as the key.
        return view == object;
    }

    /**
     * Remove a page for the given position by removing its view from the container.
     *
     * @param container The containing View from which the page will be removed.
     * @param position  The position of the page to be removed.
     * @param object    The same object that was returned by
     *                  {@link #instantiateItem(ViewGroup, int)}.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if(object instanceof View) {
            container.removeView((View) object);
        }
    }

    /**
     * Called to inform the adapter of which item is currently considered to
     * be the "primary", that is the one show to the user as the current page.
     *
     * @param container The containing View of the page.
     * @param position  The position of the primary page.
     * @param object    The same object that was returned by
     *                  {@link #instantiateItem(ViewGroup, int)}.
     */
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // Stops the animation of the page that was current before, then starts the animation of a
        // page that was loaded off screen once it becomes the current page.
        if(primaryItem != object && primaryItem instanceof ZoomableDraweeView) {
            DraweeController previous = ((ZoomableDraweeView) primaryItem).getController();
            if(previous != null && previous.getAnimatable() != null) {
                previous.getAnimatable().stop();
            }
        }
        primaryItem = object;
        if(object instanceof ZoomableDraweeView) {
            DraweeController controller = ((ZoomableDraweeView) object).getController();
            if(controller != null) {
                Animatable animatable = controller.getAnimatable();
                if(animatable != null && !animatable.isRunning()) {
                    animatable.start();
                }
            }
        }
        // Read by the load listener, so an image that finishes loading starts animating only if
        // its page is current.
        this.currentPosition = position;
        super.setPrimaryItem(container, position, object);
    }

    /**
     * Create the page for the given position and add it to the container.
     *
     * @param container The containing View in which the page will be shown.
     * @param position  The page position to be instantiated.
     * @return Returns the page view.
     */
    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // The page is added to the container before its image is set up. The pager later removes
        // it in destroyItem.
        ZoomableDraweeView zoomableDraweeView = (ZoomableDraweeView) View.inflate(context, R.layout.adapter_big_image, null);
        container.addView(zoomableDraweeView);
        String url = imageUrls.get(position);
        GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(context.getResources())
                .setFadeDuration(GenericDraweeHierarchyBuilder.DEFAULT_FADE_DURATION)
                .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                .setProgressBarImage(new LoadingProgressDrawable())
                .build();
        zoomableDraweeView.setHierarchy(hierarchy);
        // With a null or empty URL no controller is set, so the page shows only the hierarchy's
        // placeholder.
        if (!StringUtils.isNullOrEmpty(url)) {
            Uri imgUri = Uri.parse(url);
            BaseControllerListener<ImageInfo> controllerListener = new BaseControllerListener<ImageInfo>() {
                @Override
                public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
                    // position is fixed when the page is created and compared with the live
                    // currentPosition.
                    if (animatable != null && currentPosition == position) {
                        // Start animation
                        animatable.start();
                    }
                }
            };
            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setUri(imgUri)
                    .setControllerListener(controllerListener)
                    .build();
            zoomableDraweeView.setController(controller);
        }
        zoomableDraweeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onImageClick(v);
                }
            }
        });
        zoomableDraweeView.setTapListener(new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                super.onLongPress(e);
                if (listener != null) {
                    // The listener receives null rather than the view, and its boolean result is
                    // ignored.
                    listener.onImageLongClick(null);
                }
            }
        });
        return zoomableDraweeView;
    }

    public void setListener(OnImageClickListener listener) {
        this.listener = listener;
    }

    public interface OnImageClickListener {
        void onImageClick(View v);
        boolean onImageLongClick(View v);
    }
}
