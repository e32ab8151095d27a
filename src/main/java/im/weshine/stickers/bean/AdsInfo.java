/*
 * Maps one advertisement from JSON through Gson annotations: an id, a nested set of image URLs
 * keyed by resolution, a jump URL, a name, a modification time, start and end strings, and an open
 * type. It has no logic, so callers read the public fields directly.
 */
package im.weshine.stickers.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 广告实体
 */

public class AdsInfo implements Serializable {

    @Expose
    @SerializedName("id")
    public String id;

    /**
     * 图片地址
     */
    @Expose
    @SerializedName("imgurl")
    public ImageUrl imgurl;

    /**
     * Holds three image URLs, and each field binds to one resolution-named JSON key.
     */
    public class ImageUrl {
        @Expose
        @SerializedName("1280_720")
        public String x;

        @Expose
        @SerializedName("1920_1080")
        public String xx;

        @Expose
        @SerializedName("2560_1440")
        public String xxx;

    }


    public String image;

    /**
     * 跳转地址
     */
    @Expose
    @SerializedName("url")
    public String url;

    /**
     * 更新时间
     */
    @Expose
    @SerializedName("lastmodify")
    public long lastmodify;

    /**
     * 广告名
     */
    @Expose
    @SerializedName("name")
    public String name;

    @Expose
    @SerializedName("startDateTime")
    public String startDateTime;

    @Expose
    @SerializedName("endDateTime")
    public String endDateTime;

    @Expose
    @SerializedName("openType")
    public int openType;

}
