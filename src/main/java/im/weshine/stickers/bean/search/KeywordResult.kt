/*
 * Groups a nullable list of Image items under one keyword name, along with a count.
 */
package im.weshine.stickers.bean.search

data class KeywordResult(
    var items: List<Image>? = null,
    var count: Int = 0,
    var name: String = ""//关键字
)
