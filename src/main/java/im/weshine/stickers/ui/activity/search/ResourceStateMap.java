package im.weshine.stickers.ui.activity.search;

import im.weshine.stickers.bean.Resource;

// Ordinal lookup tables for switches over Resource.State
public final class ResourceStateMap {
    /**
     * SUCCESS maps to 1 and ERROR to 2. Any other state stays 0, so a switch using this table
     * falls to its default.
     */
    public static final int[] $SwitchMap$im$weshine$stickers$bean$Resource$State = new int[Resource.State.values().length];
    public static final int[] $SwitchMap$im$weshine$stickers$bean$Resource$State$;

    static {
        $SwitchMap$im$weshine$stickers$bean$Resource$State[Resource.State.SUCCESS.ordinal()] = 1;
        $SwitchMap$im$weshine$stickers$bean$Resource$State[Resource.State.ERROR.ordinal()] = 2;
        // This second table maps only SUCCESS, to 1.
        $SwitchMap$im$weshine$stickers$bean$Resource$State$ = new int[Resource.State.values().length];
        $SwitchMap$im$weshine$stickers$bean$Resource$State$[Resource.State.SUCCESS.ordinal()] = 1;
    }
}
