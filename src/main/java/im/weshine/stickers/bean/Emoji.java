/*
 * Holds one image's basic data as parsed by Gson: an id, thumbnail, still and original URLs, and a
 * height and width from keys h and w.
 */
package im.weshine.stickers.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 图片简单信息实体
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
    @SerializedName("url_thumb")
    public String url;

    @Expose
    @SerializedName("url_still")
    public String url_still;


    /**
     * Some Java names differ from their JSON keys: url reads url_thumb, and origin_url reads
     * url_origin.
     */
    @Expose
    @SerializedName("url_origin")
    public String origin_url;

    /**
     * 图片高、宽
     */
    @Expose
    @SerializedName("h")
    public int height;
    @Expose
    @SerializedName("w")
    public int width;
}
