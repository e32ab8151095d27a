package im.weshine.stickers.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 蜂鸟页面显示title icon 实体类
 */

public class JSNavigationItems implements Serializable {

    /**
     * 要显示的图标，不传表示不显示
     */
    @Expose
    @SerializedName("icon")
    public String icon;

    /**
     * 要显示的标题，不传表示不显示
     */
    @Expose
    @SerializedName("title")
    public String title;

    /**
     * js函数
     */
    @Expose
    @SerializedName("callback")
    public String callback;
}
