package im.weshine.stickers.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 用户基本信息实体类
 */

public class UserInfo implements Serializable {

    /**
     * 用户id
     */
    @Expose
    @SerializedName("uid")
    public String uid;

    /**
     * 昵称
     */
    @Expose
    @SerializedName("nickname")
    public String nickname;

    /**
     * 简介
     */
    @Expose
    @SerializedName("introduce")
    public String introduce;

    /**
     * 电邮
     */
    @Expose
    @SerializedName("email")
    public String email;

    /**
     * 微信公众号
     */
    @Expose
    @SerializedName("wechat")
    public String wechat;

    /**
     * 微博
     */
    @Expose
    @SerializedName("weibo")
    public String weibo;

    /**
     * 性别
     */
    @Expose
    @SerializedName("gender")
    public int gender;

    /**
     * 关注数
     */
    @Expose
    @SerializedName("follow_num")
    public int follow_num;

    /**
     * 粉丝数
     */
    @Expose
    @SerializedName("fans_num")
    public int fans_num;

    /**
     * 帖子数量
     */
    @Expose
    @SerializedName("post_num")
    public int post_num;

    /**
     * 消息数量
     */
    @Expose
    @SerializedName("message_num")
    public int message_num;

    /**
     * 认证状态, 0: 普通用户, 1: 待审核, 2: 通过, 3: 不通过;
     */
    @Expose
    @SerializedName("verify_status")
    public int verify_status;

    /**
     * 认证信息
     */
    @Expose
    @SerializedName("verify_message")
    public String verify_message;

    /**
     * 注册时间
     */
    @Expose
    @SerializedName("reg_time")
    public long reg_time;

    /**
     * 头像
     */
    @Expose
    @SerializedName("avatar")
    public String avatar;

}
