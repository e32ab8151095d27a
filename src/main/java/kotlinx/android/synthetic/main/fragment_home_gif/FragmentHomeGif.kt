/*
 * Typed Fragment properties for the fragment_home_gif layout, looked up in the fragment's root
 * view on every read. Because of view!!, any read throws while the fragment has no view, which is
 * before onCreateView or after onDestroyView.
 */
package kotlinx.android.synthetic.main.fragment_home_gif

import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import im.weshine.stickers.R

/**
 * The views of layout fragment_home_gif that HomeFragment uses by id, as Kotlin Android Extensions
 * gave them (looked up in the fragment's view).
 */
val Fragment.rvList: RecyclerView
    get() = view!!.findViewById(R.id.rvList)

val Fragment.swipeRefresh: SwipeRefreshLayout
    get() = view!!.findViewById(R.id.swipeRefresh)

val Fragment.btn_search: TextView
    get() = view!!.findViewById(R.id.btn_search)
