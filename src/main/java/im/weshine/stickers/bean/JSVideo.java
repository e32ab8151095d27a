/*
 * Maps a video's details from a JS page: title, id, video and cover URLs, summary, like count and
 * share URL.
 */
package im.weshine.stickers.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * js视频详情实体类
 */

public class JSVideo implements Serializable {

    /**
     * 视频标题
     */
    @Expose
    @SerializedName("title")
    public String title;

    /**
     * vid
     */
    @Expose
    @SerializedName("id")
    public String id;

    /**
     * 视频地址
     *
     */
    @Expose
    @SerializedName("videoUrl")
    public String url;

    /**
     * 视频封面
     */
    @Expose
    @SerializedName("coverUrl")
    public String poster;

    /**
     * 视频简介
     */
    @Expose
    @SerializedName("summary")
    public String summary;

    /**
     * 点赞数
     */
    @Expose
    @SerializedName("favorite")
    public int favorite;

    /**
     * Read from key shareUrl. It is the only URL field whose Java name matches its key, since url
     * reads videoUrl and poster reads coverUrl.
     */
    @Expose
    @SerializedName("shareUrl")
    public String shareUrl;

}
