/*
 * Detection runs on every global layout pass of the view tree while this layout is attached,
 * because the listener is added in onAttachedToWindow and removed in onDetachedFromWindow.
 * checkKeyBoard compares the window's visible frame with the root view's bottom on screen and
 * turns the keyboard's top into this layout's coordinates. It acts only when the open state or
 * that top changes. keyBoardOpen and lastKeyBoardTop hold the last state, so repeated layout
 * passes with the same keyboard neither re-shift the move view nor notify again.
 */
package im.weshine.stickers.ui.custom;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

/**
 * Root of an input panel. It watches the window's visible frame: when the soft keyboard covers
 * its bottom, the move view is shifted up until its bottom sits on the keyboard's top, and put
 * back when the keyboard closes. Each change is reported to the KeyBoardChangeListener.
 */
public class InputRootRelativeLayout extends RelativeLayout {

    /**
     * Reused on every layout pass so that checkKeyBoard allocates nothing; location holds first
     * the root view's screen position and then this layout's.
     */
    private final Rect visibleFrame = new Rect();
    private final Rect moveRect = new Rect();
    private final int[] location = new int[2];

    private View moveView;
    private boolean animateMove;
    private KeyBoardChangeListener keyBoardChangeListener;

    private boolean keyBoardOpen;
    /**
     * Compared only while the keyboard is open; while closed it equals this layout's height.
     */
    private int lastKeyBoardTop;

    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            checkKeyBoard();
        }
    };

    public InputRootRelativeLayout(Context context) {
        super(context);
    }

    public InputRootRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InputRootRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The view kept above the keyboard; it jumps to its place.
     */
    public void setMoveView(View view) {
        setMoveView(view, false);
    }

    /**
     * The view kept above the keyboard; with animate it slides to its place.
     */
    public void setMoveView(View view, boolean animate) {
        this.moveView = view;
        this.animateMove = animate;
    }

    public void setOnKeyBoardChangeListener(KeyBoardChangeListener listener) {
        this.keyBoardChangeListener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        super.onDetachedFromWindow();
    }

    private void checkKeyBoard() {
        View window = getRootView();
        // Before the first measure the heights are 0, and the quarter test and coordinates would
        // mean nothing, so nothing happens until both views have a size.
        if (getHeight() == 0 || window.getHeight() == 0) {
            return;
        }
        getWindowVisibleDisplayFrame(visibleFrame);
        // Window top on screen plus its height gives its bottom. For example, a window at y 0 that
        // is 2000 tall with a visible bottom of 1200 has 800 covered, more than the 500 quarter,
        // so the keyboard counts as open; a 120 px navigation bar would not.
        window.getLocationOnScreen(location);
        // What the keyboard covers of the window; less than a quarter of it is a system bar.
        boolean open = location[1] + window.getHeight() - visibleFrame.bottom > window.getHeight() / 4;
        // Overwrites the window's position with this layout's own, so the visible bottom can be
        // turned into local coordinates.
        getLocationOnScreen(location);
        int rootBottom = getHeight();
        // The keyboard's top in this layout's coordinates.
        int keyBoardTop = open ? Math.min(visibleFrame.bottom - location[1], rootBottom) : rootBottom;
        // Reported when the keyboard opens or closes, or moves while open.
        if (open == keyBoardOpen && (!open || keyBoardTop == lastKeyBoardTop)) {
            return;
        }
        // Saved before acting, so the next layout pass with the same keyboard takes the early
        // return.
        keyBoardOpen = open;
        lastKeyBoardTop = keyBoardTop;

        if (moveView != null) {
            // Stays 0 while the keyboard is closed, which puts the view back at its layout
            // position.
            float shift = 0f;
            if (open) {
                // The view's bounds come from its layout position and the shift is set rather than
                // added, so each keyboard move is worked out afresh.
                moveRect.set(0, 0, moveView.getWidth(), moveView.getHeight());
                offsetDescendantRectToMyCoords(moveView, moveRect);
                // Only a view reaching below the keyboard's top moves, by a negative shift. For
                // example, a bottom at 1800 with the keyboard top at 1100 gives -700; a view
                // already above the keyboard stays at 0.
                if (moveRect.bottom > keyBoardTop) {
                    shift = keyBoardTop - moveRect.bottom;
                }
            }
            // The slide starts from the current translation, so an interrupted slide carries on
            // from where the view is instead of jumping.
            if (animateMove) {
                ObjectAnimator.ofFloat(moveView, View.TRANSLATION_Y, moveView.getTranslationY(), shift)
                        .setDuration(200)
                        .start();
            } else {
                moveView.setTranslationY(shift);
            }
        }
        if (keyBoardChangeListener != null) {
            // rootBottom is this layout's height, so a listener can take rootBottom - keyBoardTop
            // as the covered height, which is 0 when the keyboard is closed.
            keyBoardChangeListener.onKeyBoardChanged(open, keyBoardTop, rootBottom);
        }
    }

    public interface KeyBoardChangeListener {
        /**
         * @param open        whether the keyboard is showing
         * @param keyBoardTop the keyboard's top in this layout's coordinates (its height when closed)
         * @param rootBottom  this layout's bottom in its own coordinates
         */
        void onKeyBoardChanged(boolean open, int keyBoardTop, int rootBottom);
    }
}
