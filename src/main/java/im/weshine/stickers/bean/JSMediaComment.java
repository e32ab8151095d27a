package im.weshine.stickers.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 调起评论实体类
 */
public class JSMediaComment implements Serializable {

    /**
     * 回调函数名称
     */
    @Expose
    @SerializedName("callback")
    public String callback;

    /**
     * 贴子ID
     */
    @Expose
    @SerializedName("postId")
    public String postId;

    /**
     * act为reply时评论针对评论的id, 没有(postId发布评论)后台返回
     */
    @Expose
    @SerializedName("replytoCommentId")
    public String replytoCommentId;

    /**
     * act为reply 时@的人的昵称, 没有(postId发布评论)后台返回
     */
    @Expose
    @SerializedName("replytoAuthorNick")
    public String replytoAuthorNick;

    /**
     * 是否需要调起浮窗
     */
    @Expose
    @SerializedName("call")
    public boolean call;

}
