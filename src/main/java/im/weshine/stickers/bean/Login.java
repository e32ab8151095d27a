package im.weshine.stickers.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 登录相关返回信息,包括邮箱、手机验证
 */

public class Login implements Serializable {

    /**
     * uid
     */
    @Expose
    @SerializedName("uid")
    public String uid;

    /**
     * token
     */
    @Expose
    @SerializedName("token")
    public String token;

    /**
     * 失效时间
     */
    @Expose
    @SerializedName("expired")
    public long expired;
}
