/*
 * Holds an image-detail response that Gson fills: the favorite flag, the current image, its tags,
 * related images and its source. Each related entry points through Images to two TricksDetail
 * objects that carry a URL and a size. The fields ids, emolist and position have no Gson
 * annotations, so no annotation binds them to JSON keys.
 */
package im.weshine.stickers.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * 图片详情页面实体类
 */
public class EmojiPackage implements Serializable {

    /**
     * 是否被收藏；
     */
    @Expose
    @SerializedName("favorite")
    public int favorite;

    /**
     * 当前图片
     */

    @Expose
    @SerializedName("image")
    public Emoji emoji;

    /**
     * 该图片的tag
     */
    @Expose
    @SerializedName("tags")
    public List<Tags> tags;

    public class Tags implements Serializable {
        @Expose
        @SerializedName("id")
        public String id;

        @Expose
        @SerializedName("name")
        public String name;
    }

    /**
     * Unannotated field. emolist uses the fully qualified search.EmojiPackage because that class
     * shares this class's simple name.
     */
    public List<String> ids;
    public List<im.weshine.stickers.bean.search.EmojiPackage> emolist;
    public int position;

    @Expose
    @SerializedName("related")
    public List<Related> relateds;

    /**
     * 该图片的出处
     */
    @Expose
    @SerializedName("source")
    public String source;

    /**
     * One related image. Its images field holds two fixed-width variants rather than an Emoji.
     */
    public class Related implements Serializable {
        @Expose
        @SerializedName("id")
        public String id;
        @Expose
        @SerializedName("images")
        public Images images;
        @Expose
        @SerializedName("type")
        public String type;
    }

    public class Images implements Serializable {
        @Expose
        @SerializedName("fixed_w")
        public TricksDetail fixed_w;

        @Expose
        @SerializedName("fixed_w_still")
        public TricksDetail fixed_w_still;
    }


    /**
     * A nested Emoji, separate from the top-level bean.Emoji. Here the thumbnail reads key url and
     * the original reads origin_url, not url_thumb and url_origin.
     */
    public class Emoji implements Serializable {

        /**
         * 图片的ID
         */
        @Expose
        @SerializedName("id")
        public String id;
        /**
         * 缩略图链接
         */
        @Expose
        @SerializedName("url")
        public String url;
        /**
         * 图片高、宽
         */
        @Expose
        @SerializedName("h")
        public int height;
        @Expose
        @SerializedName("w")
        public int width;

        /**
         * 静态图片
         */
        @Expose
        @SerializedName("url_still")
        public String url_still;

        @Expose
        @SerializedName("origin_url")
        public String origin_url;
    }
}
