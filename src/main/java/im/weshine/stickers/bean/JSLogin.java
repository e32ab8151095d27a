package im.weshine.stickers.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 登录相关实体类
 */

public class JSLogin implements Serializable {

    /**
     * 是否已登录
     */
    @Expose
    @SerializedName("islogin")
    public boolean islogin;

    /**
     * 用户id
     */
    @Expose
    @SerializedName("uid")
    public String uid;

    /**
     * 用户Token
     */
    @Expose
    @SerializedName("token")
    public String token;
}
