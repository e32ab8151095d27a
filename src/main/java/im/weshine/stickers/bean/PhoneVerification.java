package im.weshine.stickers.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 *  手机验证码返回信息
 */

public class PhoneVerification implements Serializable {

    /**
     * 返回值
     */
    @Expose
    @SerializedName("phone")
    public String phone;
}
