/*
 * Plain data holder for five string fields, each defaulting to empty.
 */
package im.weshine.stickers.bean

data class Icon(
    var name: String = "",
    var img: String = "",
    var url: String = "",
    var path: String = "",
    var appId: String = ""
)
