/*
 * Holds the avatar string the server returns after an image upload, read from key avatar.
 */
package im.weshine.stickers.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 上传图片后返回的实体
 */

public class AvatarUp implements Serializable {
    @Expose
    @SerializedName("avatar")
    public String avatar;
}
