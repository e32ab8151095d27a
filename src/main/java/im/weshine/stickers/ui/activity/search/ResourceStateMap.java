/*
 * Maps each Resource.State ordinal to a case number. In CASE_BY_STATE, SUCCESS is 1, ERROR is 2
 * and every other state is 0; SUCCESS_CASE_BY_STATE gives 1 to SUCCESS only.
 */
package im.weshine.stickers.ui.activity.search;

import im.weshine.stickers.bean.Resource;

// Ordinal lookup tables for switches over Resource.State
public final class ResourceStateMap {
    public static final int[] CASE_BY_STATE = new int[Resource.State.values().length];
    public static final int[] SUCCESS_CASE_BY_STATE;

    static {
        CASE_BY_STATE[Resource.State.SUCCESS.ordinal()] = 1;
        CASE_BY_STATE[Resource.State.ERROR.ordinal()] = 2;
        SUCCESS_CASE_BY_STATE = new int[Resource.State.values().length];
        SUCCESS_CASE_BY_STATE[Resource.State.SUCCESS.ordinal()] = 1;
    }
}
