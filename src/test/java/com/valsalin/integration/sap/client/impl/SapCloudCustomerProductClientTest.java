/*
 * Tests the customer product client: a paged list of rows changed in a window and a lookup by
 * customer, sales organisation, channel and group, checking the filter text and how returned rows
 * are cleaned up and compared.
 */
package com.valsalin.integration.sap.client.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import cn.hutool.core.date.DateUtil;
import com.alibaba.fastjson.JSON;
import com.valsalin.integration.sap.client.SapClientTestSupport;
import com.valsalin.integration.sap.client.model.response.SapCloudCustomerProduct;
import com.valsalin.integration.sap.client.model.response.SelectSapCloudResponse;

import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Jobs 7 and 8: customer product lists.
 */
class SapCloudCustomerProductClientTest extends SapClientTestSupport {

    @Autowired
    private SapCloudCustomerProductClient customerProductClient;

    /**
     * Builds one product-list row with fixed customer keys and dates; only the product number and
     * last-change time vary.
     */
    private static String row(String productNum, String lastChangeTime) {
        return """
                {"Customer":"C1","SalesOrganization":"1010","DistributionChannel":"20","SalesGroupNum":"G1","ProductNum":"%s",
                 "EffStartDate":"/Date(1704067200000)/","EffEndDate":"/Date(1735603200000)/",
                 "LastChangeDate":"/Date(1709596800000)/","LastChangeTime":"%s"}""".formatted(productNum, lastChangeTime);
    }

    @Test
    void productListsChangedSinceADay() {
        // The two 000123 rows differ only in change time; 0456 is another product.
        answer(results(3, row("000123", "PT10H00M00S") + "," + row("000123", "PT11H30M00S") + "," + row("0456", "PT09H00M00S")));

        SelectSapCloudResponse<List<SapCloudCustomerProduct>> response = customerProductClient.selectSapCloudCustomerProductList(
                DateUtil.parse("2024-03-05 15:30:00"), DateUtil.parse("2024-03-06 00:00:00"), 1, 2);

        // The start bound is cut to the start of its day, 15:30:00 going out as 00:00:00, while
        // the end bound is sent as given; at least one of the two sales groups must be set.
        assertEquals("YY1_CUSTOMER_PRODUCTLIST?$filter=(SalesGroup2 ne null or SalesGroup1 ne null) and (LastChangeDate ge datetime'2024-03-05T00:00:00')"
                + " and (LastChangeDate le datetime'2024-03-06T00:00:00')&$top=2&$skip=0&$inlinecount=allpages", CALLS.get(0).path());
        assertEquals("customerProductUrl", CALLS.get(0).url());
        // rows equal but for their last change are kept once
        assertEquals(List.of("123", "456"), response.getContent().stream().map(SapCloudCustomerProduct::getProductNum).toList());
        // Leading zeros are dropped, 000123 becoming 123, and the kept row has a last-change
        // date-time set.
        assertNotNull(response.getContent().get(0).getLastChangeDateTime());
        // equal records hash alike, codes compared ignoring case
        SapCloudCustomerProduct sameInOtherCase = JSON.parseObject(JSON.toJSONString(response.getContent().get(0)), SapCloudCustomerProduct.class);
        // Changing only the case of the customer code keeps the two records equal, so the set
        // holds one.
        sameInOtherCase.setCustomer("c1");
        assertEquals(1, new HashSet<>(List.of(response.getContent().get(0), sameInOtherCase)).size());
        // Three rows at 2 per page give 2 pages.
        assertEquals(2, response.getPages());
        assertEquals(3, response.getTotal());
    }

    @Test
    void oneCustomersProductList() {
        answer(results(1, row("000789", "PT10H00M00S")));

        SelectSapCloudResponse<List<SapCloudCustomerProduct>> response = customerProductClient.selectSapCloudCustomerProductList(
                "C'1", "1010", "20", "G1");

        // All four keys are quoted, C'1's quote doubled, and no paging options are sent.
        assertEquals("YY1_CUSTOMER_PRODUCTLIST?$filter=Customer eq 'C''1' and SalesOrganization eq '1010' and DistributionChannel eq '20'"
                + " and SalesGroupNum eq 'G1'&$inlinecount=allpages", CALLS.get(0).path());
        assertEquals("789", response.getContent().get(0).getProductNum());
        // Pages and total stay 0 for this lookup although the answer carries a count of 1.
        assertEquals(0, response.getPages());
        assertEquals(0, response.getTotal());
    }
}
