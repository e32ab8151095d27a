/*
 * Holds one image variant's URL, an int id, and a height and width from keys h and w.
 * EmojiPackage.Images uses it for both of its fields.
 */
package im.weshine.stickers.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class TricksDetail implements Serializable {

    @Expose
    @SerializedName("url")
    public String url;

    @Expose
    @SerializedName("id")
    public int id;

    @Expose
    @SerializedName("h")
    public int height;

    @Expose
    @SerializedName("w")
    public int width;
}
