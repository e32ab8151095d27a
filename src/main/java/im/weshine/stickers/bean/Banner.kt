/*
 * Holds a domain string paired with an Icons group; the domain defaults to empty.
 */
package im.weshine.stickers.bean

data class Banner(
    var domain: String = "",
    var icons: Icons
)
