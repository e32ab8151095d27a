/*
 * A plain holder with public fields and no checks, so any field may be null. The type, platform
 * and contentType values are free strings that are not validated here.
 */
package im.weshine.stickers.bean;

/**
 * What a share dialog hands to ShareHelper: the content (type "app", "web", "image" ...;
 * contentType "video" for a video page), its texts and link, the image (url or local path), the
 * platform it goes to ("WeChatTimeline", "DingTalk", "store", "StoreVideo", "report",
 * "small_program" ...), the id reported back to the server and, for videos, the video address.
 */
public class ShareContent {

    public String type;
    public String title;
    public String description;
    public String link;
    public String image;
    public String platform;
    public String reportId;
    public String contentType;
    public String videoUrl;
}
