/*
 * Carries a JS request to show a list of images. It holds the report id, the index of the image to
 * open first, and a list where each Image has a URL and a link.
 */
package im.weshine.stickers.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * js图片请求实体类
 */

public class JSBigImage implements Serializable {

    /**
     * 上报id
     */
    @Expose
    @SerializedName("id")
    public String reportId;

    /**
     *默认第几张（中心页）
     */
    @Expose
    @SerializedName("index")
    public int index;

    /**
     * 图片list
     */
    @Expose
    @SerializedName("list")
    public ArrayList<Image> list;

    public class Image implements Serializable {
        /**
         * 图片url
         */
        @Expose
        @SerializedName("url")
        public String url;

        /**
         * 跳转链接
         */
        @Expose
        @SerializedName("link")
        public String link;
    }
}
