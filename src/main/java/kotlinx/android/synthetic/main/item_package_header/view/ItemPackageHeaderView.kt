/*
 * Typed View properties for item_package_header's title and its download-all and collect buttons,
 * found under the receiver view on each read, with no caching.
 */
package kotlinx.android.synthetic.main.item_package_header.view

import android.view.View
import android.widget.TextView
import im.weshine.stickers.R

/**
 * The views of layout item_package_header that PackageHeaderBinder uses by id, looked up in the
 * item view.
 */
val View.tvTitleHead: TextView
    get() = findViewById(R.id.tvTitleHead)

val View.vDownloadAll: TextView
    get() = findViewById(R.id.vDownloadAll)

val View.vCollect: TextView
    get() = findViewById(R.id.vCollect)
