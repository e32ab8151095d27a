package im.weshine.stickers.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * js打开魔表实体类
 */

public class JSMagic implements Serializable {

    /**
     * 要转换的word
     */
    @Expose
    @SerializedName("word")
    public String word;

    /**
     * js函数
     */
    @Expose
    @SerializedName("callback")
    public String callback;
}
