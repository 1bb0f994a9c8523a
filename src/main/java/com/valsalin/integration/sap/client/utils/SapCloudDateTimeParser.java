/*
 * Converts SAP-style date strings of the form /Date(millis)/ and duration-style time strings into
 * java.util.Date values. Each date method strips the /Date( and )/ wrappers, reads the rest as
 * epoch milliseconds and moves that instant back eight hours. The 000000 and 235959 variants then
 * format that day in the default time zone and pin it to the day's first or last second.
 * parseDateTime uses parseDate for the day part and joins it with a parsed time. Empty input gives
 * null in every method.
 */
package com.valsalin.integration.sap.client.utils;

import java.util.Date;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.lang3.time.FastDateFormat;

@Slf4j
public class SapCloudDateTimeParser {

    public static Date parseDate(String dateValue) {
        if(StringUtils.isEmpty(dateValue))
            return null;
        String afterParseValue = StringUtils.replace(dateValue, "/Date(", "");
        afterParseValue = StringUtils.replace(afterParseValue, ")/", "");
        // Anything left here other than an optional sign and digits throws NumberFormatException,
        // which is passed on to the caller.
        long timeStamp = Long.parseLong(afterParseValue);
        Date localBJDate = new Date(timeStamp);
        localBJDate = DateUtils.addHours(localBJDate, -8);
        return localBJDate;
    }

    public static Date parseDate000000(String dateValue) {
        if(StringUtils.isEmpty(dateValue))
            return null;
        String afterParseValue = StringUtils.replace(dateValue, "/Date(", "");
        afterParseValue = StringUtils.replace(afterParseValue, ")/", "");
        long timeStamp = Long.parseLong(afterParseValue);
        Date localBJDate = new Date(timeStamp);
        localBJDate = DateUtils.addHours(localBJDate, -8);
        String formatBJDate = FastDateFormat.getInstance("yyyy-MM-dd").format(localBJDate);
        try{
            // Formatting the day and parsing it again with a fixed time drops the hour part. If
            // the parse fails, the error is logged and the shifted instant is returned, not
            // midnight.
            localBJDate = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss").parse(formatBJDate + " 00:00:00");
        }catch (Exception ex){
            log.error("SapCloudDateTimeParser.ParseDateTime.Exception.formatBJDate={}", formatBJDate);
        }
        return localBJDate;
    }

    public static Date parseDate235959(String dateValue) {
        if(StringUtils.isEmpty(dateValue))
            return null;
        String afterParseValue = StringUtils.replace(dateValue, "/Date(", "");
        afterParseValue = StringUtils.replace(afterParseValue, ")/", "");
        long timeStamp = Long.parseLong(afterParseValue);
        Date localBJDate = new Date(timeStamp);
        localBJDate = DateUtils.addHours(localBJDate, -8);
        String formatBJDate = FastDateFormat.getInstance("yyyy-MM-dd").format(localBJDate);
        try{
            localBJDate = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss").parse(formatBJDate + " 23:59:59");
        }catch (Exception ex){
            log.error("SapCloudDateTimeParser.ParseDateTime.Exception.formatBJDate={}", formatBJDate);
        }
        return localBJDate;
    }

    public static Date parseDateTime(String sapDate, String sapTime) {
        if(StringUtils.isEmpty(sapDate)||StringUtils.isEmpty(sapTime))
            return null;
        try{
            // The input must match a shape like PT14H30M00S. Only hours, minutes and seconds are
            // read, and they land on a placeholder day.
            Date timeValue = FastDateFormat.getInstance("'PT'HH'H'mm'M'ss'S'").parse(sapTime);
            String afterParsedDate = FastDateFormat.getInstance("yyyy-MM-dd").format(parseDate(sapDate));
            String afterParsedTime = FastDateFormat.getInstance("HH:mm:ss").format(timeValue);
            String totalDateTimeValue = afterParsedDate + " " + afterParsedTime;
            Date localBJDate = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss").parse(totalDateTimeValue);
            // parseDate already moved the day back eight hours, and the joined value moves back
            // another eight. For example, day D with PT14H30M00S becomes D 06:30:00.
            localBJDate = DateUtils.addHours(localBJDate, -8);
            return localBJDate;
        }catch (Exception ex){
            log.error("SapCloudDateTimeParser.ParseDateTime.Exception.SapDate={};SapTime={}", sapDate, sapTime);
            return null;
        }
    }

}
