/*
 * Holds one feed entry's id, image address, width and height, with each field defaulting to empty
 * or zero.
 */
package im.weshine.stickers.bean.home

data class FeedItem(
    var uniqid: String = "",
    var imgurl: String = "",
    var width: Int = 0,
    var height: Int = 0
)
