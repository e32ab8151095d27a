/*
 * Wraps an optional SearchVM.TextImage; because this is a plain class rather than a data class,
 * two instances are equal only if they are the same object.
 */
package im.weshine.stickers.bean.search

import im.weshine.stickers.ui.activity.search.SearchVM

class NoResult(var textImage: SearchVM.TextImage? = null)
