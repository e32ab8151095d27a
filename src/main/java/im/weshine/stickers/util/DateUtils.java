/*
 * Parses date strings in three fixed patterns and formats millisecond timestamps with Android's
 * DateFormat.
 */
package im.weshine.stickers.util;

import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateUtils {
    /**
     * Raw offset in milliseconds, which leaves out daylight saving.
     */
    private final static long timeZoneOffset = TimeZone.getDefault().getRawOffset(); // 获取默认时区的偏移时区
    /**
     * Integer division truncates, so a zone at +5:30 gives 5 hours.
     */
    private final static int timeZoneHours = (int) (timeZoneOffset / (1000 * 60 * 60)); // 计算相对于目标时区的小时数偏移值

    /**
     * (0)、yyyy-MM-dd'T'HH:mm:ss+SS：2015-09-20T16:00:00+00:00
     * (1)、yyyy-MM-dd：2015-09-17
     * (2)、yyyy-MM-dd HH:mm:ss：2015-09-17 02:37:04
     *
     * @param strDate 日期字符串
     * @param dFormat 日期格式
     * @return 成功解析的时间格式
     */
    public static Date parseDate(String strDate, String dFormat) throws ParseException {
        Date result = null;
        // Only these three exact pattern strings are handled. Any other returns null, and a string
        // that does not fit throws ParseException. This one is read in UTC, the other two in the
        // device zone.
        if ("yyyy-MM-dd'T'HH:mm:ss+SS".equals(dFormat)) {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss+SS");
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            result = df.parse(strDate);
        } else if ("yyyy-MM-dd".equals(dFormat)) {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            result = df.parse(strDate);
        } else if ("yyyy-MM-dd HH:mm:ss".equals(dFormat)) {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            result = df.parse(strDate);
        }
        return result;
    }

    public static final CharSequence formatDate(long longDate, String format) {
        Date date = new Date(longDate);
        return DateFormat.format(format, date);
    }
}
