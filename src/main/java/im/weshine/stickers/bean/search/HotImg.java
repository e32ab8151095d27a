/*
 * An ArrayList of Image entries that carries one extra public flag, showAsLastUpdate, which starts
 * as false.
 */
package im.weshine.stickers.bean.search;

import java.util.ArrayList;

public class HotImg extends ArrayList<Image> {
    public boolean showAsLastUpdate = false;
}
