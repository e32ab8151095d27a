/*
 * View helpers shared across the app: a toast and a dimension lookup through AppContext.ctx, a
 * visibility toggle, a click listener that drops rapid repeat taps, and a random Fresco
 * placeholder colour. The placeholder colours and the Random instance are file-level state that
 * all placeholder resets share. ViewUtils wraps the same helpers as object members.
 */
package im.weshine.stickers.util.ext

import android.view.View
import android.widget.Toast
import com.facebook.drawee.view.SimpleDraweeView
import im.weshine.gif.context.AppContext
import im.weshine.stickers.R
import im.weshine.stickers.util.ext.setOnSafeClickListener as safeClick
import java.text.DecimalFormat
import java.util.Random

private val decimalFormat = DecimalFormat("#0.00")
/**
 * Colour resource ids; each reset picks one of the six uniformly.
 */
private var placeholderColors = intArrayOf(R.color.placeholder1, R.color.placeholder2, R.color.placeholder3,
        R.color.placeholder4, R.color.placeholder5, R.color.placeholder6)
private var random = Random()

fun showToast(msg: String) {
    Toast.makeText(AppContext.ctx, msg, Toast.LENGTH_SHORT)
            .show()
}

fun getPixelOffset(id: Int): Int {
    return AppContext.ctx.resources
            .getDimensionPixelOffset(id)
}

fun View.setVisible(visible: Boolean) {
    // GONE rather than INVISIBLE, so a hidden view takes no layout space.
    visibility = if (visible) View.VISIBLE else View.GONE
}

/**
 * Each call keeps its own lastClickTime. A tap is accepted only if more than 300 ms have passed
 * since the last accepted one: taps at t, t+200 and t+350 run the listener at t and t+350. The
 * listener gets the receiver view, not onClick's argument.
 */
fun View.setOnSafeClickListener(listener: (View) -> Unit) {
    var lastClickTime = 0L
    setOnClickListener(object : View.OnClickListener {

        override fun onClick(v: View?) {
            val curTime = System.currentTimeMillis()
            if (curTime - lastClickTime > 300) {
                lastClickTime = curTime
                listener(this@setOnSafeClickListener)
            }
        }
    })
}

/**
 * A null view or a null hierarchy leaves things unchanged.
 */
fun resetPlaceholder(view: SimpleDraweeView?) {
    view?.hierarchy?.setPlaceholderImage(placeholderColors[random.nextInt(placeholderColors.size)])
}

/**
 * Without the JvmName, both resetPlaceholder functions would compile to the same static JVM method
 * taking a SimpleDraweeView.
 */
@JvmName("resetPlaceholderOf")
fun SimpleDraweeView?.resetPlaceholder() = resetPlaceholder(this)

/**
 * The functions above for callers that write ViewUtils.setVisible(view, ...) and the like, or
 * that import ViewUtils.setOnSafeClickListener and call it on a view.
 */
object ViewUtils {
    // The member extension and the two-argument overload below both compile to (View, Function1),
    // so one needs a JvmName; safeClick refers to the top-level function, so this does not call
    // itself.
    @JvmName("setOnSafeClickListenerOf")
    fun View.setOnSafeClickListener(listener: (View) -> Unit) = safeClick(listener)

    fun setOnSafeClickListener(view: View, listener: (View) -> Unit) = view.safeClick(listener)

    fun setVisible(view: View, visible: Boolean) = view.setVisible(visible)

    fun resetPlaceholder(view: SimpleDraweeView?) = view.resetPlaceholder()

    fun getPixelOffset(id: Int) = im.weshine.stickers.util.ext.getPixelOffset(id)

    // Unlike getPixelOffset, which truncates, getDimensionPixelSize rounds and makes any non-zero
    // size at least 1 px.
    fun getDimen(id: Int) = AppContext.ctx.resources.getDimensionPixelSize(id)

    fun showToast(msg: String) = im.weshine.stickers.util.ext.showToast(msg)
}
