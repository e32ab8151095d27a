/*
 * Lists tricks: setupViews creates the view model and asks it to load, then registerEvents
 * observes the list data and fills the adapter on success or shows a toast on error. Tapping an
 * item opens TricksDetailActivity with that trick's fields, and the back button closes the screen.
 * setupViews must run before registerEvents, which reads the view model that setupViews sets.
 */
package im.weshine.stickers.ui.activity.tricks

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.ImageView
import android.widget.TextView

import im.weshine.stickers.GifApplication
import im.weshine.stickers.R
import im.weshine.stickers.bean.Resource
import im.weshine.stickers.bean.Tricks
import im.weshine.stickers.ui.activity.BaseActivity
import im.weshine.stickers.ui.adapter.tricks.TricksListAdapter
import im.weshine.stickers.util.ToastUtils
import im.weshine.stickers.util.ext.setOnSafeClickListener
import im.weshine.stickers.viewmodle.TricksListViewModel

class TricksListActivity : BaseActivity() {
    private lateinit var viewModel: TricksListViewModel
    /**
     * Built on first use in setupViews, after the activity exists, so it gets a live context.
     */
    private val adapter by lazy { TricksListAdapter(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.list)
        setupViews()
        registerEvents()
    }

    private fun setupViews() {
        viewModel = ViewModelProviders.of(this).get(TricksListViewModel::class.java)
        viewModel.loadList()
        val recycleView: RecyclerView = findViewById(R.id.recycleView)
        recycleView.layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recycleView.adapter = adapter

        val textTitle: TextView = findViewById(R.id.textTitle)
        // The title comes from the application's resources rather than the activity's.
        textTitle.text = GifApplication.getInstance().getString(R.string.tricks_gif)
    }

    private fun registerEvents() {
        viewModel.getListData().observe(this@TricksListActivity,
            Observer {
                if (it != null) {
                    when (it.status) {
                        Resource.State.SUCCESS -> {
                            it.data?.let {
                                // The loaded array is handed to the adapter as a list; a success
                                // with null data leaves the adapter untouched.
                                adapter.setData(it.asList())
                            }
                        }
                        Resource.State.ERROR -> ToastUtils.showToast(it.msg)
                        Resource.State.LOADING -> {
                        }
                    }
                }
            })
        adapter.setOnItemClickListener(object : TricksListAdapter.OnItemClickListener {
            override fun onItemClick(tricks: Tricks) {
                // detailpic fills the url parameter of start(), and desc becomes the description
                // that the detail screen later passes to ImagePackageActivity.
                TricksDetailActivity.start(
                    this@TricksListActivity,
                    tricks.id,
                    tricks.name,
                    tricks.detailpic,
                    tricks.desc
                )
            }
        })

        val btnBack: ImageView = findViewById(R.id.btnBack)
        btnBack.setOnSafeClickListener {
            finish()
        }
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
    }

    companion object {
        private val TAG = TricksListActivity::class.java.simpleName
    }
}
