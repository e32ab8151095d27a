package im.weshine.stickers.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 蜂鸟页面里的视频热点点击后实体类
 */
public class ShowWeb implements Serializable {
    /**
     * 是否为视频
     */
    @Expose
    @SerializedName("isVideo")
    public boolean isVideo;

    /**
     * 要显示的标题
     */
    @Expose
    @SerializedName("name")
    public String name;

    /**
     * 链接地址
     */
    @Expose
    @SerializedName("url")
    public String url;
}
