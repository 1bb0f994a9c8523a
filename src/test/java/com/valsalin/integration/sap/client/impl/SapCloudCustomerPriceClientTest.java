/*
 * Tests the price client's two list queries: an older one whose path is only a filter and whose
 * answer is a converted record shape rather than OData results, and a group query that turns each
 * record's validity entries into rows. The path checks pin the filter text, the paging and the
 * handling of the JVM's time zone.
 */
package com.valsalin.integration.sap.client.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.core.date.DateUtil;
import com.valsalin.integration.sap.client.SapClientTestSupport;
import com.valsalin.integration.sap.client.model.response.SapCloudCustomerPrice;
import com.valsalin.integration.sap.client.model.response.SelectSapCloudResponse;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.time.FastDateFormat;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Jobs 5 and 6: price records.
 */
class SapCloudCustomerPriceClientTest extends SapClientTestSupport {

    @Autowired
    private SapCloudCustomerPriceClient priceClient;

    @Test
    void legacyPriceListReadsTheConvertedShape() throws Exception {
        // This answer nests records under A_SlsPrcgConditionRecord and its Type array instead of
        // d.results.
        answer("""
                {"A_SlsPrcgConditionRecord":{"A_SlsPrcgConditionRecordType":[
                  {"ConditionRecord":"R1","Material":"M1","ConditionRateValue":"12.5"},{"ConditionRecord":"R2","Material":"M2"}]}}""");

        // Run with the JVM at UTC+8 while the expected path shows the instants' UTC wall times,
        // 00:00:00 and 12:00:00, so the filter is written in UTC.
        SelectSapCloudResponse<List<SapCloudCustomerPrice>> response = inShanghai(() -> priceClient.selectCustomerPriceListV01(
                Date.from(Instant.parse("2024-03-01T00:00:00Z")), Date.from(Instant.parse("2024-03-02T12:00:00Z")), 5, 100));

        // The path holds only the filter, with no entity name, paging or count options.
        assertEquals("(LastChangeDateTime ge datetimeoffset'2024-03-01T00:00:00') and (LastChangeDateTime le datetimeoffset'2024-03-02T12:00:00')",
                CALLS.get(0).path());
        assertEquals("customerPriceUrl", CALLS.get(0).url());
        assertEquals(2, response.getContent().size());
        assertEquals("M1", response.getContent().get(0).getMaterial());
        assertEquals(new BigDecimal("12.5"), response.getContent().get(0).getConditionRateValue());
        // Paging comes from the rows read, not the request: two rows give one page of size two and
        // a total of two, though page 5 of size 100 was asked.
        assertEquals(1, response.getPages());
        assertEquals(2, response.getPageSize());
        assertEquals(2, response.getTotal());

        // An OData-shaped answer is not read by this method, so the content is empty; with both
        // dates null the path is empty.
        answer(results(1, "{\"ConditionRecord\":\"R1\"}"));
        assertTrue(priceClient.selectCustomerPriceListV01(null, null, 1, 10).getContent().isEmpty());
        assertEquals("", CALLS.get(1).path());
    }

    /**
     * The day of a /Date(ms)/ value after SapCloudDateTimeParser's 8-hour shift, in this JVM's zone.
     */
    private static String shiftedDay(long millis) {
        // Subtracts 8 hours from the instant, then takes the calendar day in the JVM's zone.
        return Instant.ofEpochMilli(millis).minusSeconds(8 * 3600).atZone(ZoneId.systemDefault()).toLocalDate().toString();
    }

    @Test
    void groupPricesGiveOneRowPerValidityEntry() {
        // Millisecond values written into /Date(...)/ literals; the checks derive their days
        // through shiftedDay.
        long start = 1704067200000L;
        long end = 1735603200000L;
        answer(results(11, """
                {"ConditionRecord":"R1","ConditionTable":"901","ConditionRateValue":"8.80","ConditionCurrency":"CNY",
                 "ConditionQuantity":"1","ConditionValidityStartDate":"/Date(%d)/","ConditionValidityEndDate":"/Date(%d)/",
                 "to_SlsPrcgCndnRecdValidity":{"results":[
                   {"Material":"M1","SalesOrganization":"1010","CustomerGroup":"G1"},{"Material":"M2","Customer":"C1"}]}},
                {"ConditionRecord":"R2","ConditionTable":"902"}""".formatted(start, end)));

        // Page 2 of size 10 skips 10; a total of 11 gives 2 pages.
        SelectSapCloudResponse<List<SapCloudCustomerPrice>> response = priceClient.selectCustomerGroupPriceList(
                null, DateUtil.parse("2024-03-02 12:00:00"), 2, 10);

        // Condition tables 901 and 902 come first; with only an end date just the le bound
        // follows.
        assertEquals("A_SlsPrcgConditionRecord?$expand=to_SlsPrcgCndnRecdValidity&$filter=(ConditionTable eq '901' or ConditionTable eq '902')"
                + " and (LastChangeDateTime le datetimeoffset'2024-03-02T12:00:00')&$top=10&$skip=10&$inlinecount=allpages", CALLS.get(0).path());
        List<SapCloudCustomerPrice> prices = response.getContent();
        // R1's two validity entries give two rows; R2 has none and yields no row.
        assertEquals(List.of("M1", "M2"), prices.stream().map(SapCloudCustomerPrice::getMaterial).toList());
        assertEquals("R1", prices.get(1).getConditionRecord());
        // Each row copies its record's own fields, such as record number and rate.
        assertEquals(new BigDecimal("8.80"), prices.get(1).getConditionRateValue());
        // Validity fields differ per row: the first carries customer group G1, the second customer
        // C1.
        assertEquals("G1", prices.get(0).getCustomerGroup());
        assertEquals("C1", prices.get(1).getCustomer());
        FastDateFormat format = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
        // The start date is moved to the start of its day and the end date to the last second of
        // its day.
        assertEquals(shiftedDay(start) + " 00:00:00", format.format(prices.get(0).getConditionValidityStartDate()));
        assertEquals(shiftedDay(end) + " 23:59:59", format.format(prices.get(0).getConditionValidityEndDate()));
        assertEquals(2, response.getPages());
        assertEquals(11, response.getTotal());

        priceClient.selectCustomerGroupPriceList(DateUtil.parse("2024-03-01 00:00:00"), null, 1, 10);
        // With only a start date just the ge bound follows the table clause, and page 1 skips 0.
        assertTrue(CALLS.get(1).path().contains("'902') and (LastChangeDateTime ge datetimeoffset'2024-03-01T00:00:00')&$top=10&$skip=0"));
    }
}
