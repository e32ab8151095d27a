/*
 * Describes a share request sent from a JS page. It holds a share type, a Data block with the
 * content, URLs, title, icon and report id, a list of target platforms, a callback and optional
 * custom buttons. Gson fills it from JSON, while the one-argument constructor lets code build an
 * instance with Data already allocated. Each custom button is a Platform object that names a
 * target platform, a position and its own callback.
 */
package im.weshine.stickers.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * js shareinfo
 */
public class JSShare implements Serializable {

    /**
     * 要分享的类型 ("none", "pic", "video", "web")
     */
    @Expose
    @SerializedName("type")
    public String type;

    /**
     * 要分享的内容
     */
    @Expose
    @SerializedName("data")
    public Data data;

    /**
     * Leaves data null until Gson or the caller sets it.
     */
    public JSShare() {}

    /**
     * 创建时同时初始化分享内容
     */
    public JSShare(boolean withData) {
        // The boolean is never read, so JSShare(true) and JSShare(false) both create an empty
        // Data.
        data = new Data();
    }

    /**
     * This is an inner, non-static class, so new Data() needs an enclosing JSShare, as in the
     * constructor above.
     */
    public class Data implements Serializable {
        /**
         * 分享内容
         */
        @Expose
        @SerializedName("content")
        public String content;

        /**
         * type为"web"的页面的链接地址
         */
        @Expose
        @SerializedName("url")
        public String url;

        /**
         * 当type为web、video、pic时，用于点击分享卡片 的跳转地址
         */
        @Expose
        @SerializedName("videoUrl")
        public String videoUrl;

        @Expose
        @SerializedName("title")
        public String title;

        @Expose
        @SerializedName("icon")
        public String icon;

        @Expose
        @SerializedName("imageblob")
        public String imageblob;

        @Expose
        @SerializedName("reportId")
        public String reportId;

        /**
         * Uses its own type key, separate from the outer type field.
         */
        @Expose
        @SerializedName("type")
        public String type;
    }

    /**
     * 选择分享的平台
     * Ps:为空则分享所有平台
     */
    @Expose
    @SerializedName("list")
    public List<String> platform;

    /**
     * js回调
     */
    @Expose
    @SerializedName("callback")
    public String callback;

    /**
     * 是否自定义分享，ture则调取 custom
     */
    @Expose
    @SerializedName("custom")
    public List<Platform> custom;

    /**
     * Static nested class, so unlike Data, a Platform can be created without a JSShare instance.
     */
    public static class Platform implements Serializable {

        /**
         * 按钮icon
         */
        @Expose
        @SerializedName("icon")
        public String icon;

        /**
         * 按钮title
         */
        @Expose
        @SerializedName("title")
        public String title;

        /**
         * 点击此次按钮后分享平台（"QQ", "QZONE", "WECHAT", "WECHATMOMENT", "SINAWEIBO", "CUSTOM", "COPY"）
         */
        @Expose
        @SerializedName("id")
        public String id;

        /**
         * 按钮顺序
         */
        @Expose
        @SerializedName("index")
        public int index;

        /**
         * 点击此按钮后给予js的回调函数
         */
        @Expose
        @SerializedName("callback")
        public String callback;
    }
}
