package im.weshine.stickers.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * js输入框控制实体类
 */

public class JSInput implements Serializable {

    /**
     * 是否显示
     */
    @Expose
    @SerializedName("show")
    public boolean show;

    /**
     * show字段为true时传递此字段进行赋值，
     */
    @Expose
    @SerializedName("default")
    public String defContent;

    /**
     * 输入框内提示文案
     */
    @Expose
    @SerializedName("placeholder")
    public String placeholder;

    /**
     * 输入框内文案被清空
     */
    @Expose
    @SerializedName("clear")
    public boolean clear;

    /**
     * js函数体
     */
    @Expose
    @SerializedName("callback")
    public String callback;
}
