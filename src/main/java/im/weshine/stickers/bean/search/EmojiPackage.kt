/*
 * Holds a package's id, count, name, summary and a nullable image list; it is Serializable so it
 * can be stored or passed as serialized data.
 */
package im.weshine.stickers.bean.search

data class EmojiPackage(
    var id: String = "",
    var count: Int = 0,
    var name: String = "",
    var summary: String = "",
    var img: List<String>? = null
) : java.io.Serializable
