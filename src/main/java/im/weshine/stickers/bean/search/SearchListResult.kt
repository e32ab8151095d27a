/*
 * Carries an untyped nullable list, related keyword groups, a mutable image list that is never
 * null, and an integer list_status.
 */
package im.weshine.stickers.bean.search

data class SearchListResult(
    var list: List<Any>? = null,
    var relate_gifs: List<KeywordResult>? = null,
    var data: MutableList<Image> = arrayListOf(),// 关键词查找到的表情
    var list_status: Int = 0
)
