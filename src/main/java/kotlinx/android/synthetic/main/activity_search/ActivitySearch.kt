/*
 * Typed Activity properties for the activity_search layout: the search box and its clear button,
 * the hot and history area, the result list, and the no-network panel with its refresh. Each read
 * runs findViewById on the activity again, and nothing is cached.
 */
package kotlinx.android.synthetic.main.activity_search

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import im.weshine.stickers.R

/**
 * The views of layout activity_search that search.SearchActivity uses by id, as Kotlin Android
 * Extensions gave them (looked up in the activity).
 */
val Activity.edit_search: EditText
    get() = findViewById(R.id.edit_search)

val Activity.btn_remove_content: ImageView
    get() = findViewById(R.id.btn_remove_content)

val Activity.hot_his_container: ScrollView
    get() = findViewById(R.id.hot_his_container)

/**
 * The view under each id must be of the declared class, because the generic findViewById result is
 * cast to that class when the property is read.
 */
val Activity.vSearchHistoryBtn: FrameLayout
    get() = findViewById(R.id.vSearchHistoryBtn)

val Activity.btn_history_control: TextView
    get() = findViewById(R.id.btn_history_control)

val Activity.rvSearchResult: RecyclerView
    get() = findViewById(R.id.rvSearchResult)

val Activity.vNoNet: LinearLayout
    get() = findViewById(R.id.vNoNet)

val Activity.tvRefresh: TextView
    get() = findViewById(R.id.tvRefresh)

val Activity.tvBack: ImageView
    get() = findViewById(R.id.tvBack)
