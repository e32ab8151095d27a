package im.weshine.gif.context

import android.app.Application

object AppContext {
    /**
     * Reading ctx before init has run throws UninitializedPropertyAccessException.
     */
    lateinit var ctx: Application

    // Stores the application instance for later global access
    fun init(app: Application) {
        ctx = app
    }
}
