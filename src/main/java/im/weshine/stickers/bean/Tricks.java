/*
 * Maps one picture item from JSON with an id, an image URL, a detail picture, a description and a
 * name, all kept as strings.
 */
package im.weshine.stickers.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 神奇图片实体类
 */
public class Tricks implements Serializable {
    @Expose
    @SerializedName("id")
    public String id;

    @Expose
    @SerializedName("img")
    public String img;

    @Expose
    @SerializedName("detailpic")
    public String detailpic;

    @Expose
    @SerializedName("desc")
    public String desc;

    @Expose
    @SerializedName("name")
    public String name;

}
