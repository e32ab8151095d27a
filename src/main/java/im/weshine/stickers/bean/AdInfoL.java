/*
 * Flattens an AdsInfo into a storable object whose two dates are already epoch milliseconds, so a
 * reader can compare them with the current time without parsing. The no-argument constructor and
 * setters let it be rebuilt field by field.
 */
package im.weshine.stickers.bean;

import im.weshine.stickers.util.DateUtils;

import java.text.ParseException;

/**
 * The splash ad as kept in prefs (UserPrefs.saveAdInfo/getAdInfo): the chosen AdsInfo with its
 * local image path and its start and end as epoch milliseconds.
 */
public class AdInfoL {

    /**
     * This is a 24-hour pattern. The server's date strings must match it exactly, or toMillis
     * falls back to 0.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private String id;
    private String name;
    private String url;
    private String image;
    private int openType;
    /**
     * Both dates are 0 when the server's date was missing or unparsable, which reads as the start
     * of the epoch in any comparison.
     */
    private long startDateTime;
    private long endDateTime;
    private long lastModify;

    public AdInfoL() {
    }

    /**
     * Takes the server's dates ("2019-05-01 08:00:00", device time zone) as epoch ms; a missing or
     * unparsable date gives 0. image is the local file path MainActivity set on info.
     */
    public AdInfoL(AdsInfo info) {
        id = info.id;
        name = info.name;
        url = info.url;
        image = info.image;
        openType = info.openType;
        startDateTime = toMillis(info.startDateTime);
        endDateTime = toMillis(info.endDateTime);
        // Copied as is, not converted like the two dates.
        lastModify = info.lastmodify;
    }

    /**
     * Parses with DateUtils in the device time zone. Null gives 0 without parsing, and a
     * ParseException is printed and also gives 0, so that exception never reaches the constructor.
     */
    private static long toMillis(String date) {
        if (date == null) {
            return 0;
        }
        try {
            return DateUtils.parseDate(date, DATE_FORMAT).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public int getOpenType() {
        return openType;
    }

    public void setOpenType(int openType) {
        this.openType = openType;
    }

    public long getStartDateTime() {
        return startDateTime;
    }

    public void setStartDateTime(long startDateTime) {
        this.startDateTime = startDateTime;
    }

    public long getEndDateTime() {
        return endDateTime;
    }

    public void setEndDateTime(long endDateTime) {
        this.endDateTime = endDateTime;
    }

    public long getLastModify() {
        return lastModify;
    }

    public void setLastModify(long lastModify) {
        this.lastModify = lastModify;
    }
}
