/*
 * Splits a time span into one begin/end pair per calendar day, with the first and last pairs
 * clipped to the given bounds. The UTC variant shifts both bounds back eight hours before
 * splitting.
 */
package com.valsalin.integration.sap.client.utils;

import cn.hutool.core.date.DateField;
import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;
import lombok.Data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class ValsaLinDateUtils {

    /**
     * With only one bound, returns a single pair that runs from that bound to the edge of its day.
     * With both bounds null, returns an empty list.
     */
    public static List<ValsaLinBeginEndDate>  parseBeingEndDateList(Date beginDate, Date endDate) {
        if (beginDate == null) {
            if (endDate == null) {
                return new ArrayList<>();
            } else {
                ValsaLinBeginEndDate beginEndDate = new ValsaLinBeginEndDate();
                beginEndDate.setBeginDate(DateUtil.beginOfDay(endDate));
                beginEndDate.setEndDate(endDate);
                return Collections.singletonList(beginEndDate);
            }
        } else {
            if (endDate == null) {
                ValsaLinBeginEndDate beginEndDate = new ValsaLinBeginEndDate();
                beginEndDate.setBeginDate(beginDate);
                beginEndDate.setEndDate(DateUtil.endOfDay(beginDate));
                return Collections.singletonList(beginEndDate);
            } else {
                DateTime beginOfDay =  DateUtil.beginOfDay(beginDate);
                // Despite its name, this holds the start of endDate's day, so the range still ends
                // with that day.
                DateTime endOfDay =  DateUtil.beginOfDay(endDate);
                List<DateTime>  list = DateUtil.rangeToList(beginOfDay, endOfDay, DateField.DAY_OF_YEAR);
                int index = 0;
                List<ValsaLinBeginEndDate> beginEndDateList = new ArrayList<>();
                for(DateTime dateTime : list){
                    ValsaLinBeginEndDate beginEndDate = new ValsaLinBeginEndDate();
                    beginEndDate.setBeginDate(DateUtil.beginOfDay(dateTime));
                    // On a one-day span, index 0 is also the last index, so that pair keeps both
                    // original bounds. For begin day 1 10:00 and end day 3 15:00, the pairs are
                    // day 1 10:00 to the end of day 1, all of day 2, and day 3 00:00 to 15:00.
                    if(index == 0)
                        beginEndDate.setBeginDate(beginDate);
                    beginEndDate.setEndDate(DateUtil.endOfDay(dateTime));
                    if(index == list.size() - 1)
                        beginEndDate.setEndDate(endDate);
                    beginEndDateList.add(beginEndDate);
                    index++;
                }
                return beginEndDateList;
            }
        }

    }

    public static List<ValsaLinBeginEndDate>  parseUTCBeingEndDateList(Date beginDate, Date endDate) {
        Date utcBeginDate = null, utcEndDate = null;

        if(beginDate != null)
            utcBeginDate = DateUtil.offsetHour(beginDate, -8);
        if(endDate != null)
            utcEndDate = DateUtil.offsetHour(endDate, -8);
        return parseBeingEndDateList(utcBeginDate, utcEndDate);
    }


    /**
     * Lombok generates the getters, setters, equals, hashCode and toString.
     */
    @Data
    public static class ValsaLinBeginEndDate {

        private Date beginDate;

        private Date endDate;

    }
}
