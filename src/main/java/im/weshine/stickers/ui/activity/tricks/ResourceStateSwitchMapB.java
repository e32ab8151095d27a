package im.weshine.stickers.ui.activity.tricks;

import im.weshine.stickers.bean.Resource;

/**
 * Maps each {@link Resource.State} to its switch case index.
 */
public final class ResourceStateSwitchMapB {
    /**
     * Indexed by Resource.State ordinal: SUCCESS 1, ERROR 2, LOADING 3. A state not listed keeps
     * 0.
     */
    public static final int[] $SwitchMap$im$weshine$stickers$bean$Resource$State = new int[Resource.State.values().length];

    static {
        $SwitchMap$im$weshine$stickers$bean$Resource$State[Resource.State.SUCCESS.ordinal()] = 1;
        $SwitchMap$im$weshine$stickers$bean$Resource$State[Resource.State.ERROR.ordinal()] = 2;
        $SwitchMap$im$weshine$stickers$bean$Resource$State[Resource.State.LOADING.ordinal()] = 3;
    }
}
