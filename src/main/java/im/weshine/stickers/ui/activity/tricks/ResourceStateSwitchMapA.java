package im.weshine.stickers.ui.activity.tricks;

import im.weshine.stickers.bean.Resource;

/**
 * Maps each {@link Resource.State} to its switch case index.
 */
public final class ResourceStateSwitchMapA {
    /**
     * Indexed by Resource.State ordinal: SUCCESS 1, ERROR 2, LOADING 3. A state not listed keeps
     * 0.
     */
    public static final int[] CASE_BY_STATE = new int[Resource.State.values().length];

    static {
        CASE_BY_STATE[Resource.State.SUCCESS.ordinal()] = 1;
        CASE_BY_STATE[Resource.State.ERROR.ordinal()] = 2;
        CASE_BY_STATE[Resource.State.LOADING.ordinal()] = 3;
    }
}
