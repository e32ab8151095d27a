/*
 * A plain ArrayList of Emotions.Emotion entries that adds no fields or methods of its own.
 */
package im.weshine.stickers.bean.home;

import im.weshine.stickers.bean.Emotions;

import java.util.ArrayList;

public class HotEmotions extends ArrayList<Emotions.Emotion> {}
