package im.weshine.stickers.ui.activity.emojidetail;

/**
 * The item of the header row above the related emojis (RelatedTagDelegate); it holds nothing.
 */
public final class EmojiDetailPlaceholder {
}
