/*
 * Groups a nullable Icon list, null by default, with an Int status.
 */
package im.weshine.stickers.bean

data class Icons(
    var list: List<Icon>? = null,
    var status: Int = 0
)
