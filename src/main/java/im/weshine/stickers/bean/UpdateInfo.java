package im.weshine.stickers.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 版本更新实体类
 **/
public class UpdateInfo implements Serializable {
    /**
     * 版本CODE
     **/
    @Expose
    @SerializedName("versionCode")
    public int versionCode;
    /**
     * 版本名
     **/
    @Expose
    @SerializedName("versionName")
    public String versionName;

    /**
     * 版本更新内容
     **/
    @Expose
    @SerializedName("msg")
    public String msg;

    /**
     * 版本下载地址
     **/
    @Expose
    @SerializedName("apk")
    public String apk;

}
