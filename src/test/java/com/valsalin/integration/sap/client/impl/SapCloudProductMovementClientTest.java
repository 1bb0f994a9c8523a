/*
 * Tests the goods-movement client against answers queued with answer(), then reads back the
 * requests it sent from CALLS. The three lookups build OData $filter paths on one entity set, and
 * sign-for runs such a lookup and then posts to a second service using the first row found. Each
 * test queues its answers in the order the client makes its calls. The n given to results(n, rows)
 * is what the client reports as the total, as the paged test's total of 21 shows.
 */
package com.valsalin.integration.sap.client.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.hutool.core.date.DateUtil;
import com.alibaba.fastjson.JSONObject;
import com.valsalin.integration.sap.client.SapClientTestSupport;
import com.valsalin.integration.sap.client.model.request.SapCloudSignForSalesOrderRequest;
import com.valsalin.integration.sap.client.model.response.InvokeSapCloudResponse;
import com.valsalin.integration.sap.client.model.response.SapCloudProductMovement;
import com.valsalin.integration.sap.client.model.response.SelectSapCloudResponse;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Jobs 11-14: stock movements and sign-for.
 */
class SapCloudProductMovementClientTest extends SapClientTestSupport {

    /**
     * Entity set and filter prefix shared by every GET path asserted below.
     */
    private static final String SET = "YY1_GOODSMOVEMENT_DLVSO01?$filter=";

    @Autowired
    private SapCloudProductMovementClient movementClient;

    @Test
    void movementsOfACustomerOrderNumber() {
        answer(results(3, """
                {"Material":"M1","QuantityInBaseUnit":"12","DebitCreditCode":"H","GoodsMovementType":"601","PurchaseOrderByCustomer":"X1"},
                {"Material":"M1","QuantityInBaseUnit":"5","DebitCreditCode":"s","GoodsMovementType":"601","PurchaseOrderByCustomer":"pcdd1"},
                {"Material":"M2","QuantityInBaseUnit":"7","DebitCreditCode":"S","GoodsMovementType":"101"}"""));

        SelectSapCloudResponse<List<SapCloudProductMovement>> response = movementClient.selectSapCloudProductMovementList("PCDD'1");

        // The quote in the order number is doubled, as OData string literals require, so PCDD'1
        // becomes 'PCDD''1'.
        assertEquals(SET + "PurchaseOrderByCustomer eq 'PCDD''1'", CALLS.get(0).path());
        assertEquals("productMovementUrl", CALLS.get(0).url());
        List<SapCloudProductMovement> movements = response.getContent();
        // Only the H row comes back negated (12 → -12); the lowercase s row stays positive like
        // the S row.
        assertEquals(List.of("-12", "5", "7"), movements.stream().map(SapCloudProductMovement::getTotalGdsMvtQtyInBaseUnit).toList());
        // That same first row alone gets 01- in front of its movement type, while the other two
        // types pass through unchanged.
        assertEquals(List.of("01-601", "601", "101"), movements.stream().map(SapCloudProductMovement::getGoodsMovementType).toList());
        assertEquals("M1", movements.get(0).getChangedSkuCode());
        // A lookup by order number sends no $top or $skip, so the page count stays 0.
        assertEquals(0, response.getPages());
    }

    @Test
    void movementsInAWindowGetOneClauseADay() {
        answer(results(21, "{\"Material\":\"M1\",\"QuantityInBaseUnit\":\"1\",\"DebitCreditCode\":\"S\"}"));

        SelectSapCloudResponse<List<SapCloudProductMovement>> response = movementClient.selectSapCloudProductMovementList(
                DateUtil.parse("2024-01-10 18:30:00"), DateUtil.parse("2024-01-11 20:15:00"), 2, 10);

        // A window over two days becomes one clause per day, joined by or. Each time is the given
        // time less eight hours (18:30 → 10:30, 20:15 → 12:15), while the date stays the given
        // day. The first day runs to 23:59:59 and the last day starts at 00:00:00. Page 2 of size
        // 10 gives $top=10 and $skip=(2-1)*10=10.
        assertEquals(SET + "((CreationDate ge datetime'2024-01-10T00:00:00' and CreationTime ge time'PT10H30M00S')"
                + " and (CreationDate le datetime'2024-01-10T00:00:00' and CreationTime le time'PT23H59M59S'))"
                + " or ((CreationDate ge datetime'2024-01-11T00:00:00' and CreationTime ge time'PT00H00M00S')"
                + " and (CreationDate le datetime'2024-01-11T00:00:00' and CreationTime le time'PT12H15M00S'))"
                + "&$top=10&$skip=10&$inlinecount=allpages", CALLS.get(0).path());
        assertEquals(1, response.getContent().size());
        // Pages come from the reported total, not from the one row returned: 21 rows at 10 a page
        // give 3 pages.
        assertEquals(3, response.getPages());
        assertEquals(21, response.getTotal());
    }

    @Test
    void movementOfOneOrderDeliveryProductAndBatch() {
        answer(results(1, "{\"Material\":\"P1\",\"DeliveryDocumentItem\":\"20\"}"));

        SelectSapCloudResponse<List<SapCloudProductMovement>> response = movementClient.selectSapCloudProductMovementList("S'1", "D1", "P1", "B1");

        // The arguments arrive as sales order, delivery, product, batch, but the filter puts Batch
        // before Material.
        assertEquals(SET + "ReferenceSDDocument eq 'S''1' and DeliveryDocument eq 'D1' and Batch eq 'B1' and Material eq 'P1'", CALLS.get(0).path());
        assertEquals("20", response.getContent().get(0).getDeliveryDocumentItem());
    }

    @Test
    void signForPostsTheFirstMovementsDeliveryItem() {
        SapCloudSignForSalesOrderRequest request = new SapCloudSignForSalesOrderRequest();
        request.setSalesOrder("S1");
        request.setDeliveryDocument("D1");
        request.setProduct("P1");
        request.setBatch("B1");
        request.setQuantity(3);
        request.setSignDate(DateUtil.parse("2024-01-10 09:30:00"));
        request.setRemark("ok");
        // Two answers for the two calls: first the movement lookup, then the sign-for POST.
        answer(results(2, "{\"DeliveryDocumentItem\":\"20\"},{\"DeliveryDocumentItem\":\"30\"}"));
        answer(201, "{\"d\":{\"DeliveryOrder\":\"D1\"}}");

        InvokeSapCloudResponse<String> response = movementClient.signForSapCloudSalesOrder(request);

        assertEquals(SET + "ReferenceSDDocument eq 'S1' and DeliveryDocument eq 'D1' and Batch eq 'B1' and Material eq 'P1'", CALLS.get(0).path());
        assertEquals("POST", CALLS.get(1).method());
        assertEquals("signForOrderUrl", CALLS.get(1).url());
        assertEquals("YY1_ZCBO004", CALLS.get(1).path());
        JSONObject body = JSONObject.parseObject(CALLS.get(1).body());
        assertEquals("D1", body.getString("DeliveryOrder"));
        // Only the first row's item, 20, is posted; the second row's 30 is not used.
        assertEquals("20", body.getString("DeliveryOrderItem"));
        assertEquals("P1", body.getString("Product"));
        // Quantity 3 goes out as the string "3". The sign date is sent with its time of day, and
        // that time is also sent as an OData duration, not shifted as in the window query.
        assertEquals("3", body.getString("Quantity"));
        assertEquals("2024-01-10T09:30:00", body.getString("SignDate"));
        assertEquals("PT09H30M00S", body.getString("SignTime"));
        assertEquals("ok", body.getString("Remark"));
        // SAP's 201 is reported as 200, with the raw answer body as content.
        assertEquals(200, response.getCode());
        assertEquals("{\"d\":{\"DeliveryOrder\":\"D1\"}}", response.getContent());

        answer(results(0, ""));
        InvokeSapCloudResponse<String> empty = movementClient.signForSapCloudSalesOrder(request);
        assertEquals(500, empty.getCode());
        assertEquals("查询异动流水失败！查询数据为空！", empty.getError());
        // With no movement found, the call fails with 500 before posting, so only the lookup is
        // added and the count reaches 3.
        assertEquals(3, CALLS.size());
    }
}
