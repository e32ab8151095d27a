package im.weshine.stickers.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 *切换前四个tab实体类
 */

public class JSMainTab implements Serializable {

    /**
     * 切换目标tab(由左向右，从0开始)
     */
    @Expose
    @SerializedName("index")
    public int index;

}
