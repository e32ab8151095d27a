/*
 * Maps a collection from JSON: its name, cover picture, a favorite flag and an array of Image
 * entries. Each entry wraps an Emoji that carries the picture's URLs and size.
 */
package im.weshine.stickers.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 合集实体类
 */
public class EmojiList implements Serializable {

    @Expose
    @SerializedName("list")
    public Image[] list;

    /**
     * 是否被收藏
     */
    @Expose
    @SerializedName("isfavorite")
    public int favorite;

    /**
     * 合集名称
     */
    @Expose
    @SerializedName("name")
    public String name;

    /**
     * 合集封面
     */
    @Expose
    @SerializedName("coverpic")
    public String coverpic;

    /**
     * One entry in the collection. Its type is kept as a string exactly as sent, and its favorite
     * flag is separate from the collection's own.
     */
    public class Image {

        /**
         * 图片的ID
         */
        @Expose
        @SerializedName("id")
        public String id;

        /**
         * 图片的类型
         */
        @Expose
        @SerializedName("type")
        public String type;

        /**
         * 是否被收藏
         */
        @Expose
        @SerializedName("isfavorite")
        public int favorite;

        @Expose
        @SerializedName("images")
        public Emoji images;
    }

}
