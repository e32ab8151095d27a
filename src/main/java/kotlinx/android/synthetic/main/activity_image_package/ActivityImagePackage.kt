/*
 * Typed Activity properties that find the activity_image_package layout's views by id. Each read
 * runs findViewById again, so nothing is cached and the content view must already be set.
 */
package kotlinx.android.synthetic.main.activity_image_package

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.widget.ImageView
import android.widget.TextView
import im.weshine.stickers.R

/**
 * The views of layout activity_image_package that ImagePackageActivity uses by id, as Kotlin Android Extensions gave
 * them (looked up in the activity).
 */
val Activity.recycleView: RecyclerView
    get() = findViewById(R.id.recycleView)

val Activity.textTitle: TextView
    get() = findViewById(R.id.textTitle)

val Activity.btnBack: ImageView
    get() = findViewById(R.id.btnBack)
