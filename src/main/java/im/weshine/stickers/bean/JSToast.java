package im.weshine.stickers.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * js toast实体类
 */

public class JSToast implements Serializable {

    /**
     * 提示类型 0为网络错误 1为无网络 2为网络异常 3为其他提示，可以显示具体提示文案
     */
    @Expose
    @SerializedName("type")
    public int type;//0为网络错误 1为无网络 2为网络异常 3为其他提示，可以显示具体提示文案

    /**
     * 提示具体文案
     */
    @Expose
    @SerializedName("content")
    public String content;

}
