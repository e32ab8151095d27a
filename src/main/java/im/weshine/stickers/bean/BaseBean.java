/*
 * Generic response envelope that Gson fills: meta holds the status and message, data holds the
 * payload of type T, and pagination holds the paging counters. list_status is a plain field with
 * no annotation. Because the payload type comes from T, one class can wrap the results of
 * different endpoints.
 */
package im.weshine.stickers.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class BaseBean<T> implements Serializable {
    @Expose
    @SerializedName("meta")
    public Meta meta;

    @Expose
    @SerializedName("data")
    public T data;

    @Expose
    @SerializedName("pagination")
    public Pagination pagination;

    public int list_status;   //1表示网络超时 2表示没有网络 3表示网络超时或者没有网络 4表示正常显示

    public class Meta {

        @Expose
        @SerializedName("msg")
        public String msg;

        @Expose
        @SerializedName("status")
        public int status;
    }

    /**
     * Paging details. Offsets and counts are ints taken as sent, and the first and last page flags
     * come from snake_case keys.
     */
    public class Pagination {

        @Expose
        @SerializedName("first_page")
        public boolean firstPage;

        @Expose
        @SerializedName("totalCount")
        public int totalCount;

        @Expose
        @SerializedName("totalPage")
        public int totalPage;

        @Expose
        @SerializedName("count")
        public int count;

        @Expose
        @SerializedName("last_page")
        public boolean lastPage;

        @Expose
        @SerializedName("offset")
        public int offset;
    }

}
