/*
 * Wraps a nullable SearchResultList, so callers must check list for null before reading any of its
 * sections.
 */
package im.weshine.stickers.bean.search

data class SearchResult(
    var list: SearchResultList? = null
)
