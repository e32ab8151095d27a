package im.weshine.stickers.ui.activity.emojidetail;

/**
 * Final class that declares no fields or methods, so it holds no state.
 */
public final class EmojiDetailPlaceholder {
}
