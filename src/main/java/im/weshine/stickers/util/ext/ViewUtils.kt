package im.weshine.stickers.util.ext

import android.view.View
import android.widget.Toast
import com.facebook.drawee.view.SimpleDraweeView
import im.weshine.gif.context.AppContext
import im.weshine.stickers.R
import java.text.DecimalFormat
import java.util.Random

private val decimalFormat = DecimalFormat("#0.00")
private var placeholderColors = intArrayOf(R.color.placeholder1, R.color.placeholder2, R.color.placeholder3,
        R.color.placeholder4, R.color.placeholder5, R.color.placeholder6)
private var random = Random()

fun showToast(msg: String) {
    Toast.makeText(AppContext.instance.application, msg, Toast.LENGTH_SHORT)
            .show()
}

fun getPixelOffset(id: Int): Int {
    return AppContext.instance.application.resources
            .getDimensionPixelOffset(id)
}

fun View.setVisible(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.GONE
}

/**
 * Clicks within 300 ms of the last accepted one are dropped. Example: accepted at 1000, ignored at
 * 1200, accepted at 1301. Each call keeps its own timer.
 */
fun View.setOnSafeClickListener(listener: (View) -> Unit) {
    var lastClickTime = 0L
    setOnClickListener(object : View.OnClickListener {

        override fun onClick(v: View?) {
            val curTime = System.currentTimeMillis()
            if (curTime - lastClickTime > 300) {
                lastClickTime = curTime
                // Passes the receiver view, not the clicked view argument.
                listener(this@setOnSafeClickListener)
            }
        }
    })
}

fun resetPlaceholder(view: SimpleDraweeView?) {
    // Picks one of the six placeholder colors, index 0 to 5.
    view?.hierarchy?.setPlaceholderImage(placeholderColors[random.nextInt(placeholderColors.size)])
}
