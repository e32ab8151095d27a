/*
 * Holds a section heading's text and the drawable resource id used for its icon.
 */
package im.weshine.stickers.ui.activity.searchresult

data class Label(val name: String, val icon: Int)
