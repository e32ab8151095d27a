package im.weshine.stickers.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 蜂鸟页面里的JS回调实体类
 */

public class JSCallback implements Serializable {

    /**
     * 函数名称
     */
    @Expose
    @SerializedName("name")
    public String name;


    /**
     * js函数体
     */
    @Expose
    @SerializedName("callback")
    public String callback;
}
