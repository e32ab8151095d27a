/*
 * A plain ArrayList of SearchHot entries that adds no fields or methods of its own.
 */
package im.weshine.stickers.bean.home;

import im.weshine.stickers.bean.SearchHot;

import java.util.ArrayList;

public class HotWords extends ArrayList<SearchHot> {}
