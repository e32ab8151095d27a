/*
 * Groups four nullable sections (packages, hot images, related keyword groups and feed images),
 * each of which may be null on its own.
 */
package im.weshine.stickers.bean.search

data class SearchResultList(
    var emolist: List<EmojiPackage>? = null,// 表情包
    var hot: List<Image>? = null,// 热门
    var relate_gifs: List<KeywordResult>? = null,// 等同于SearchListResult.relate_gifs
    var feeds: List<Image>? = null// 瀑布流
)
