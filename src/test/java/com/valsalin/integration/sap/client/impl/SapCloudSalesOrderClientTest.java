/*
 * Tests the sales order client against answers queued with answer(), then reads back from CALLS
 * the requests it made. Status lookups and row lists filter YY1_SalesOrder_Info by customer order
 * number and map each row's SAP status codes to pay and delivery enums. Create posts one
 * A_SalesOrder body with its items, partners and prices nested inside it. Cancel looks up the
 * rows, then sends one PATCH per row. Answers are queued in the order of the client's calls, and
 * the last test changes the shared config bean and restores it.
 */
package com.valsalin.integration.sap.client.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.core.date.DateUtil;
import com.alibaba.fastjson.JSONObject;
import com.valsalin.integration.sap.client.SapClientTestSupport;
import com.valsalin.integration.sap.client.config.SapCloudConfig;
import com.valsalin.integration.sap.client.model.enums.SapCloudOrderDeliveryStatus;
import com.valsalin.integration.sap.client.model.enums.SapCloudPayStatus;
import com.valsalin.integration.sap.client.model.request.SapCloudCancelOrderRequest;
import com.valsalin.integration.sap.client.model.request.SapCloudCreateOrderDetail;
import com.valsalin.integration.sap.client.model.request.SapCloudCreateOrderItem;
import com.valsalin.integration.sap.client.model.request.SapCloudCreateOrderRequest;
import com.valsalin.integration.sap.client.model.request.SapCloudOrderPricingElement;
import com.valsalin.integration.sap.client.model.request.SapCloudOrderPricingElementDetail;
import com.valsalin.integration.sap.client.model.request.SapCloudOrderToPartner;
import com.valsalin.integration.sap.client.model.response.InvokeSapCloudResponse;
import com.valsalin.integration.sap.client.model.response.SapCloudCancelOrderResponse;
import com.valsalin.integration.sap.client.model.response.SapCloudCreateOrderResponse;
import com.valsalin.integration.sap.client.model.response.SapCloudSelectOrderResponse;
import com.valsalin.integration.sap.client.model.response.SelectSapCloudResponse;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Jobs 15-18: sales order status, rows, create and cancel.
 */
class SapCloudSalesOrderClientTest extends SapClientTestSupport {

    @Autowired
    private SapCloudSalesOrderClient salesOrderClient;

    /**
     * The same config bean the client reads; the last test swaps its cancel URL so that a PATCH
     * fails.
     */
    @Autowired
    private SapCloudConfig sapCloudConfig;

    /**
     * Builds one YY1_SalesOrder_Info record of order 5000001. The arguments fill the item number,
     * credit check, overall process, delivery and rejection status, in that order.
     */
    private static String row(String item, String credit, String process, String delivery, String rejection) {
        return """
                {"SalesDocument":"5000001","SalesDocumentItem":"%s","PurchaseOrderByCustomer":"PO1","TotalCreditCheckStatus":"%s",
                 "OverallSDProcessStatus":"%s","DeliveryStatus":"%s","OverallSDDocumentRejectionSts":"%s"}"""
                .formatted(item, credit, process, delivery, rejection);
    }

    @Test
    void orderStatusFromItsFirstRow() {
        // Two rows with different statuses; the result must come from the first row, item 10.
        answer(results(2, row("10", "D", "C", "C", "A") + "," + row("20", "B", "C", "A", "C")));

        SelectSapCloudResponse<SapCloudSelectOrderResponse> response = salesOrderClient.selectSapCloudSalesOrder("PO'1");

        assertEquals("YY1_SalesOrder_Info?$filter=PurchaseOrderByCustomer eq 'PO''1'", CALLS.get(0).path());
        assertEquals("selectOrderUrl", CALLS.get(0).url());
        assertEquals(200, response.getCode());
        assertEquals("10", response.getContent().getSalesDocumentItem());
        // Row 10 has credit D, process C, delivery C and rejection A, which the test expects to
        // read as paid and fully delivered.
        assertEquals(SapCloudPayStatus.PAY_SUCCESS, response.getContent().getSapCloudPayStatus());
        assertEquals(SapCloudOrderDeliveryStatus.ALL_DELIVERY_FINISHED, response.getContent().getSapCloudOrderDeliveryStatus());

        // A 404 from SAP is passed on as code 404, with a not-found message naming the order
        // number.
        answer(404, "{\"error\":{\"code\":\"404\"}}");
        SelectSapCloudResponse<SapCloudSelectOrderResponse> missing = salesOrderClient.selectSapCloudSalesOrder("PO2");
        assertEquals(404, missing.getCode());
        assertEquals("未查询到订单信息。OrderNo=PO2", missing.getError());

        // An empty result is no error: it gives code 200, pay status NOT_FOUND and no delivery
        // status.
        answer(results(0, ""));
        SelectSapCloudResponse<SapCloudSelectOrderResponse> empty = salesOrderClient.selectSapCloudSalesOrder("PO3");
        assertEquals(200, empty.getCode());
        assertEquals(SapCloudPayStatus.NOT_FOUND, empty.getContent().getSapCloudPayStatus());
        assertNull(empty.getContent().getSapCloudOrderDeliveryStatus());
    }

    @Test
    void orderRowsWithTheirStatuses() {
        answer(results(4, String.join(",", row("10", "B", "C", "A", "C"), row("20", "C", "B", "A", "A"),
                row("30", "A", "C", "B", "B"), row("40", "B", "A", "A", "A"))));

        List<SapCloudSelectOrderResponse> rows = salesOrderClient.selectSapCloudSalesOrderItemList("PO1").getContent();

        // Credit B gives PAY_FAILED on row 10 but PAYING on row 40, and delivery A gives three
        // different delivery states. So each mapped status depends on other fields of the row as
        // well, not on one code alone.
        assertEquals(List.of(SapCloudPayStatus.PAY_FAILED, SapCloudPayStatus.PAYING, SapCloudPayStatus.PAY_SUCCESS, SapCloudPayStatus.PAYING),
                rows.stream().map(SapCloudSelectOrderResponse::getSapCloudPayStatus).toList());
        assertEquals(List.of(SapCloudOrderDeliveryStatus.CANCEL_DELIVERY, SapCloudOrderDeliveryStatus.WAITING_DELIVERY,
                        SapCloudOrderDeliveryStatus.PART_DELIVERY_FINISHED, SapCloudOrderDeliveryStatus.PART_DELIVERY_DOING),
                rows.stream().map(SapCloudSelectOrderResponse::getSapCloudOrderDeliveryStatus).toList());
        assertEquals("40", rows.get(3).getSalesDocumentItem());
    }

    /**
     * Builds a minimal order: type ZOR, sold-to C1, an order date with a time of day, one item M1,
     * one partner S2 and one PR00 price of 9.90. It is rebuilt for each of the three create calls.
     */
    private static SapCloudCreateOrderRequest createOrderRequest() {
        SapCloudCreateOrderRequest request = new SapCloudCreateOrderRequest();
        request.setSalesOrderType("ZOR");
        request.setSoldToParty("C1");
        request.setPurchaseOrderByCustomer("PO1");
        request.setSalesOrderDate(DateUtil.parse("2024-01-10 15:30:00"));
        SapCloudCreateOrderItem item = new SapCloudCreateOrderItem();
        item.setMaterial("M1");
        item.setRequestedQuantity("2");
        SapCloudCreateOrderDetail detail = new SapCloudCreateOrderDetail();
        detail.setOrderItemList(List.of(item));
        request.setOrderDetail(detail);
        SapCloudOrderToPartner partner = new SapCloudOrderToPartner();
        SapCloudOrderToPartner.SapCloudOrderToPartnerDetail partnerDetail = new SapCloudOrderToPartner.SapCloudOrderToPartnerDetail();
        partnerDetail.setCustomer("S2");
        partner.setOrderToPartnerDetailList(List.of(partnerDetail));
        request.setOrderToPartner(partner);
        SapCloudOrderPricingElementDetail price = new SapCloudOrderPricingElementDetail();
        price.setConditionType("PR00");
        price.setConditionRateValue("9.90");
        SapCloudOrderPricingElement pricing = new SapCloudOrderPricingElement();
        pricing.setOrderPricingElementDetailList(List.of(price));
        request.setOrderPricingElement(pricing);
        return request;
    }

    @Test
    void createOrderPostsTheBodySapReads() {
        answer(201, "{\"d\":{\"SalesOrder\":\"5000002\"}}");

        InvokeSapCloudResponse<SapCloudCreateOrderResponse> response = salesOrderClient.createSapCloudSalesOrder(createOrderRequest());

        assertEquals("POST", CALLS.get(0).method());
        assertEquals("createOrderUrl", CALLS.get(0).url());
        assertEquals("A_SalesOrder", CALLS.get(0).path());
        JSONObject body = JSONObject.parseObject(CALLS.get(0).body());
        // The body shows the mapping: type ZOR is sent as OR and an unset reason as an empty
        // string. The division is sent as 00, and the order date is cut to midnight (15:30 →
        // T00:00:00).
        assertEquals("OR", body.getString("SalesOrderType"));
        assertEquals("", body.getString("SDDocumentReason"));
        assertEquals("00", body.getString("OrganizationDivision"));
        assertEquals("2024-01-10T00:00:00", body.getString("SalesOrderDate"));
        // Items, partners and prices each go under results of their navigation property, and the
        // partner is given function SH.
        assertEquals("M1", body.getJSONObject("to_Item").getJSONArray("results").getJSONObject(0).getString("Material"));
        assertEquals("SH", body.getJSONObject("to_Partner").getJSONArray("results").getJSONObject(0).getString("PartnerFunction"));
        assertEquals("9.90", body.getJSONObject("to_PricingElement").getJSONArray("results").getJSONObject(0).getString("ConditionRateValue"));
        // SAP's 201 becomes code 200 and success, with the new order number taken from
        // d.SalesOrder.
        assertEquals(200, response.getCode());
        assertTrue(response.getContent().isSuccess());
        assertEquals("5000002", response.getContent().getSapSalesOrderId());
        // The stored request is exactly the text that was posted, and the stored response is the
        // raw answer.
        assertEquals(CALLS.get(0).body(), response.getOriginalRequest());
        assertEquals("{\"d\":{\"SalesOrder\":\"5000002\"}}", response.getOriginalResponse());

        // A 400 carrying SAP's error JSON is reported as code 700, with error.message.value used
        // as both message and error text.
        answer(400, "{\"error\":{\"code\":\"V1/391\",\"message\":{\"lang\":\"en\",\"value\":\"Sold-to party C1 unknown\"}}}");
        InvokeSapCloudResponse<SapCloudCreateOrderResponse> refused = salesOrderClient.createSapCloudSalesOrder(createOrderRequest());
        assertEquals(700, refused.getCode());
        assertEquals("Sold-to party C1 unknown", refused.getMessage());
        assertEquals("Sold-to party C1 unknown", refused.getContent().getErrorMsg());

        // An error whose body is not SAP's error JSON, such as an HTML page, is reported as 500
        // with the raw body kept.
        answer(502, "<html>bad gateway</html>");
        InvokeSapCloudResponse<SapCloudCreateOrderResponse> broken = salesOrderClient.createSapCloudSalesOrder(createOrderRequest());
        assertEquals(500, broken.getCode());
        assertEquals("<html>bad gateway</html>", broken.getOriginalResponse());
    }

    @Test
    void cancelOrderPatchesEachRow() {
        // Queued for one lookup and two PATCHes: item 10 is answered 204 and item 20 is answered
        // 404.
        answer(results(2, row("10", "A", "B", "A", "A") + "," + row("20", "A", "B", "A", "A")));
        answer(204, "");
        answer(404, "{\"error\":{\"code\":\"404\"}}");
        SapCloudCancelOrderRequest request = new SapCloudCancelOrderRequest();
        request.setSalesOrderNo("PO1");

        InvokeSapCloudResponse<SapCloudCancelOrderResponse> response = salesOrderClient.cancelSapCloudSalesOrder(request);

        assertEquals("YY1_SalesOrder_Info?$filter=PurchaseOrderByCustomer eq 'PO1'", CALLS.get(0).path());
        assertEquals("PATCH", CALLS.get(1).method());
        assertEquals("cancelOrderUrl", CALLS.get(1).url());
        // The PATCH key uses the found row's SalesDocument, 5000001, not the customer order number
        // PO1. It sends If-Match * with rejection reason J5.
        assertEquals("A_SalesOrderItem(SalesOrder='5000001',SalesOrderItem='10')", CALLS.get(1).path());
        assertEquals("*", CALLS.get(1).ifMatch());
        assertEquals("{\"SalesDocumentRjcnReason\":\"J5\"}", CALLS.get(1).body());
        assertEquals("A_SalesOrderItem(SalesOrder='5000001',SalesOrderItem='20')", CALLS.get(2).path());
        // One failed item does not fail the call: the code stays 200 and the items are split into
        // success and failed lists.
        assertEquals(200, response.getCode());
        assertEquals(List.of("10"), response.getContent().getSuccessOrderItemList());
        assertEquals(List.of("20"), response.getContent().getFailedOrderItemList());

        // A body without results is a failed lookup: it gives 500 with the not-found message, and
        // no PATCH follows, so the count reaches only 4.
        answer("{}");
        InvokeSapCloudResponse<SapCloudCancelOrderResponse> failed = salesOrderClient.cancelSapCloudSalesOrder(request);
        assertEquals(500, failed.getCode());
        assertEquals("未查询到订单信息。OrderNo=PO1", failed.getError());
        assertEquals(4, CALLS.size());

        // an order SAP doesn't know: no PATCH, not found
        answer(results(0, ""));
        InvokeSapCloudResponse<SapCloudCancelOrderResponse> unknown = salesOrderClient.cancelSapCloudSalesOrder(request);
        assertEquals(404, unknown.getCode());
        assertEquals(5, CALLS.size());

        // a PATCH that can't be sent fails the call
        answer(results(1, row("10", "A", "B", "A", "A")));
        // The client reads the cancel URL from the config bean at call time, so swapping it here
        // reaches the next PATCH. Port 1 on loopback is expected to refuse the connection.
        String cancelOrderUrl = sapCloudConfig.getCancelOrderUrl();
        sapCloudConfig.setCancelOrderUrl("http://127.0.0.1:1/cancelOrderUrl");
        try {
            // The lookup still gets its queued answer; only the PATCH fails, and the call reports
            // 500.
            assertEquals(500, salesOrderClient.cancelSapCloudSalesOrder(request).getCode());
        } finally {
            // Restored in finally because the bean belongs to the shared Spring context; otherwise
            // later tests would send their PATCHes to the unreachable URL.
            sapCloudConfig.setCancelOrderUrl(cancelOrderUrl);
        }
    }
}
