package im.weshine.stickers.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * “未登录状态下”提交收藏操作后接受数据的实体类
 */

public class IsFavorite implements Serializable {
    /***
     * isFavored: "0"/"1", ＃ 0为没有收藏，1为已收藏
     */
    @Expose
    @SerializedName("isFavored")
    public int favorite;
}
