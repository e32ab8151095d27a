/*
 * Holds one image's address, height, width, id and isvideo value, with each field defaulting to
 * empty or zero.
 */
package im.weshine.stickers.bean.search

data class Image(
    var url: String = "",
    var h: Int = 0,
    var w: Int = 0,
    var id: String = "",
    var isvideo: Int = 0
)
