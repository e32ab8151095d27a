package kotlinx.android.synthetic.main.item_image.view

import android.view.View
import com.facebook.drawee.view.SimpleDraweeView
import im.weshine.stickers.R

/**
 * The views of layout item_image that ImageItemBinder uses by id, looked up in the item view.
 */
val View.ivImage: SimpleDraweeView
    get() = findViewById(R.id.ivImage)
