/*
 * Wraps a value of any type with a load state, message and progress; companion factories build
 * each state.
 */
package im.weshine.stickers.bean

data class Resource<T>(
    var status: State = State.LOADING,
    var msg: String = "",
    var data: T? = null,
    var step: Int = 0,
    var progress: Int = 0
) {

    enum class State {
        LOADING,
        SUCCESS,
        ERROR
    }

    companion object {

        fun <T> success(data: T? = null): Resource<T> {
            return Resource(State.SUCCESS, "", data)
        }

        /**
         * Progress comes before step here, so named arguments map them onto the constructor's
         * reversed order.
         */
        fun <T> loading(progress: Int = 0, step: Int = 0, data: T? = null): Resource<T> {
            return Resource(State.LOADING, data = data, step = step, progress = progress)
        }

        fun <T> error(msg: String = ""): Resource<T> {
            return Resource(State.ERROR, msg)
        }

    }
}
