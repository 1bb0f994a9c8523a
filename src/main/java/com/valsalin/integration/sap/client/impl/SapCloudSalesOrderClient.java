/*
 * Wraps the sales order calls to an SAP Cloud OData service: creating an order, looking orders up
 * by the customer's purchase order number, and cancelling them item by item. Each public method
 * builds a relative path and sends it through the HTTP helpers inherited from SapCloudClient,
 * using the URL and credentials held in SapCloudConfig. It then turns the raw JSON into a response
 * wrapper that carries an HTTP-style code. Lookups go through parseSelectOrderResponse, which
 * derives pay and delivery statuses from SAP status letters. Cancel first runs the item-list
 * lookup to get the SAP document and item numbers, then patches each item. Failures of the HTTP
 * calls and of parsing are caught inside the public methods and reported as code 500.
 */
package com.valsalin.integration.sap.client.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.valsalin.integration.sap.client.SapCloudClient;
import com.valsalin.integration.sap.client.SapCloudResources;
import com.valsalin.integration.sap.client.config.SapCloudConfig;
import com.valsalin.integration.sap.client.model.enums.SapCloudOrderDeliveryStatus;
import com.valsalin.integration.sap.client.model.enums.SapCloudPayStatus;
import com.valsalin.integration.sap.client.model.request.SapCloudCancelOrderRequest;
import com.valsalin.integration.sap.client.model.request.SapCloudCreateOrderRequest;
import com.valsalin.integration.sap.client.model.response.InvokeSapCloudResponse;
import com.valsalin.integration.sap.client.model.response.SapCloudCancelOrderResponse;
import com.valsalin.integration.sap.client.model.response.SapCloudCreateOrderResponse;
import com.valsalin.integration.sap.client.model.response.SapCloudSelectOrderResponse;
import com.valsalin.integration.sap.client.model.response.SelectSapCloudResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

/**
 * A Spring bean whose only field is final, so Lombok's all-args constructor lets Spring inject the
 * configuration through the constructor.
 */
@Component
@Slf4j
@AllArgsConstructor
public class SapCloudSalesOrderClient extends SapCloudClient {

    /**
     * Supplies a separate base URL for create, select and cancel, plus the user name and password
     * passed on every call.
     */
    private final SapCloudConfig sapCloudConfig;

    /**
     * 创建订单的Path
     */
    private String buildCreateOrderPath() {
        // Relative to the create order URL; the entity set name is sent as is, with no key or
        // query options.
        return "A_SalesOrder";
    }

    /**
     * Builds an OData query that filters on PurchaseOrderByCustomer, so the caller's own order
     * number, not the SAP document number, is the lookup key. For example, AB'1 becomes the
     * literal 'AB''1'. A null number passes through replace unchanged and is concatenated as the
     * text null.
     */
    private String buildSelectOrderPath(String salesOrderNo) {
        // 单引号按OData规则转义
        return "YY1_SalesOrder_Info?$filter=PurchaseOrderByCustomer eq '" + StringUtils.replace(salesOrderNo, "'", "''") + "'";
    }
    /**
     * 取消订单的Path
     */
    private String buildCancelOrderPath(String salesOrder, String salesOrderItem) {
        // Addresses one order item by its composite key, for example
        // A_SalesOrderItem(SalesOrder='100',SalesOrderItem='10'), which the cancel loop then
        // patches.
        return "A_SalesOrderItem(SalesOrder='" + salesOrder + "',SalesOrderItem='" + salesOrderItem + "')";
    }
    /**
     * 创建订单的请求报文
     */
    private String buildCreateOrderRequestBody(SapCloudCreateOrderRequest createOrderRequest) {

        // Writes the reason and order type onto the caller's request object itself, so the caller
        // sees these values after the call, whatever they set before.
        createOrderRequest.setSdDocumentReason("");
        createOrderRequest.setSalesOrderType("OR");

        // Serialization uses fastjson's default field naming, so the JSON keys are whatever the
        // request class's getters or annotations produce.
        return JSONObject.toJSONString(createOrderRequest);
    }

    /**
     * 解析SAP云仓创建返回值
     */
    private SapCloudCreateOrderResponse parseSapCloudCreateOrderResponse(String responseValue) {
        SapCloudCreateOrderResponse createOrderResponse = new SapCloudCreateOrderResponse();

        // Any parse failure thrown here reaches createSapCloudSalesOrder's catch and is reported
        // as code 500, not as a business error.
        JSONObject responseJson = JSONObject.parseObject(responseValue);
        // An error key marks failure even if its inner message is absent; in that case errorMsg
        // stays unset and the caller's message is empty.
        if (responseJson.containsKey("error")) { // 错误的json值
            createOrderResponse.setSuccess(false);

            JSONObject errorJSON = responseJson.getJSONObject("error");
            if (errorJSON != null) {
                JSONObject detailErrorJson = errorJSON.getJSONObject("message");
                if (detailErrorJson != null) {
                    createOrderResponse.setErrorMsg(detailErrorJson.getString("value"));
                }
            }

            return createOrderResponse;
        }

        // Successful OData v2 replies wrap the entity in a d object; neither an error nor d counts
        // as failure with a fixed message.
        JSONObject rootJson = responseJson.getJSONObject("d");
        if (rootJson == null) {
            createOrderResponse.setSuccess(false);
            createOrderResponse.setErrorMsg("创建SAP订单失败。返回值为空。需确认错误编码！");
            return createOrderResponse;
        }

        // Success is set even if SalesOrder is absent, leaving the SAP order id null.
        String salesOrder = rootJson.getString("SalesOrder");
        createOrderResponse.setSapSalesOrderId(salesOrder);
        createOrderResponse.setSuccess(true);

        return createOrderResponse;
    }

    /**
     * 解析订单查询结果
     */
    private List<SapCloudSelectOrderResponse> parseSelectOrderResponse(String responseValue) {
        JSONObject responseJson = JSONObject.parseObject(responseValue);
        // Without the d wrapper this returns null, which both query methods turn into a 404
        // answer.
        JSONObject rootJson = responseJson.getJSONObject("d");
        if (rootJson == null) {
            return null;
        }

        JSONArray resultArray = rootJson.getJSONArray("results");
        // An empty result set is not reported as missing. It yields one placeholder entry with pay
        // status NOT_FOUND and no delivery status. The query methods therefore see a non-empty
        // list and answer 200; cancel answers 404 for it.
        if (CollectionUtils.isEmpty(resultArray)) {
            SapCloudSelectOrderResponse notFoundResponse = new SapCloudSelectOrderResponse();
            notFoundResponse.setSapCloudPayStatus(SapCloudPayStatus.NOT_FOUND);
            return Collections.singletonList(notFoundResponse);
        }

        // Re-serializes the results array so fastjson can bind each element to
        // SapCloudSelectOrderResponse by field name; each element is one order item.
        List<SapCloudSelectOrderResponse> selectOrderResponseList = JSONArray.parseArray(resultArray.toJSONString(), SapCloudSelectOrderResponse.class);
        if (CollectionUtils.isNotEmpty(selectOrderResponseList)) {
            for (SapCloudSelectOrderResponse selectOrderResponse : selectOrderResponseList) {
                String overallSDProcessStatus = selectOrderResponse.getOverallSDProcessStatus();
                String totalCreditCheckStatus = selectOrderResponse.getTotalCreditCheckStatus();
                // 交货状态
                String overallTotalDeliveryStatus = selectOrderResponse.getDeliveryStatus();
                String overallSDDocumentRejectionSts = selectOrderResponse.getOverallSDDocumentRejectionSts();
                // 付款状态：信用检查状态为 A 或 D 表示付款完成；
                // 为 B 且 OverallSDProcessStatus 和 OverallSDDocumentRejectionSts 同时为 C 表示付款失败；其余为付款中
                if (StringUtils.equalsIgnoreCase(totalCreditCheckStatus, "A")
                        || StringUtils.equalsIgnoreCase(totalCreditCheckStatus, "D")) {
                    selectOrderResponse.setSapCloudPayStatus(SapCloudPayStatus.PAY_SUCCESS);
                } else if (StringUtils.equalsIgnoreCase(totalCreditCheckStatus, "B") && StringUtils.equalsIgnoreCase(overallSDProcessStatus, "C") && StringUtils.equalsIgnoreCase(overallSDDocumentRejectionSts, "C")) {
                    selectOrderResponse.setSapCloudPayStatus(SapCloudPayStatus.PAY_FAILED);
                } else {
                    selectOrderResponse.setSapCloudPayStatus(SapCloudPayStatus.PAYING);
                }

                // The branches are tested in order, so overlapping combinations take the first
                // match. With process C, delivery C and rejection C, the first branch fails
                // because it needs rejection A, so the order lands in PART_DELIVERY_FINISHED. With
                // process C, delivery A and rejection B, none of the first four match and the
                // result is PART_DELIVERY_DOING, as it is when all statuses are null.
                if (StringUtils.equalsIgnoreCase(overallSDProcessStatus, "C") && StringUtils.equalsIgnoreCase(overallTotalDeliveryStatus, "C") && StringUtils.equalsIgnoreCase(overallSDDocumentRejectionSts, "A")) { // C-C-A
                    selectOrderResponse.setSapCloudOrderDeliveryStatus(SapCloudOrderDeliveryStatus.ALL_DELIVERY_FINISHED);
                    //订单交货全部完成。
                } else if (StringUtils.equalsIgnoreCase(overallSDProcessStatus, "B") && StringUtils.equalsIgnoreCase(overallTotalDeliveryStatus, "A")) { // B-A
                    selectOrderResponse.setSapCloudOrderDeliveryStatus(SapCloudOrderDeliveryStatus.WAITING_DELIVERY);
                    //订单待Cloud交货。
                } else if (StringUtils.equalsIgnoreCase(overallSDProcessStatus, "C") && StringUtils.equalsIgnoreCase(overallTotalDeliveryStatus, "A") && StringUtils.equalsIgnoreCase(overallSDDocumentRejectionSts, "C")) { // C-A-C
                    //订单被SAP拒绝交货状态。
                    selectOrderResponse.setSapCloudOrderDeliveryStatus(SapCloudOrderDeliveryStatus.CANCEL_DELIVERY);
                } else if (StringUtils.equalsIgnoreCase(overallSDProcessStatus, "C") && (StringUtils.equalsIgnoreCase(overallSDDocumentRejectionSts, "B") || StringUtils.equalsIgnoreCase(overallSDDocumentRejectionSts, "C")) && (StringUtils.equalsIgnoreCase(overallTotalDeliveryStatus, "B") || StringUtils.equalsIgnoreCase(overallTotalDeliveryStatus, "C"))) { // C-B/C-B/C
                    // 部分交货完成
                    selectOrderResponse.setSapCloudOrderDeliveryStatus(SapCloudOrderDeliveryStatus.PART_DELIVERY_FINISHED);
                } else {
                    // 部分交货（执行中）
                    selectOrderResponse.setSapCloudOrderDeliveryStatus(SapCloudOrderDeliveryStatus.PART_DELIVERY_DOING);
                }
            }
        }
        // Returns the list that fastjson bound, with each entry's two statuses filled in place.
        return selectOrderResponseList;
    }

    /**
     * Shared by both query methods; it returns the raw response text and leaves parsing and error
     * mapping to them.
     */
    private String selectSapCloudSalesOrderResponse(String salesOrderNo) {
        String callPath = buildSelectOrderPath(salesOrderNo);
        if (log.isDebugEnabled()) {
            log.debug("selectSapCloudSalesOrder.Path={}", callPath);
        }

        // The GET uses the select URL with the filter path appended; how the helper encodes the
        // path is up to SapCloudClient.
        String response = this.callHttpGetMethod(sapCloudConfig.getSelectOrderUrl(), callPath, sapCloudConfig.getUserName(), sapCloudConfig.getPassword());
        if (log.isDebugEnabled()) {
            log.debug("selectSapCloudSalesOrder.SalesOrderNo={};;;Response={}", salesOrderNo, response);
        }
        return response;
    }

    /**
     * 查询Cloud订单信息
     *
     * @param salesOrderNo 销售订单号
     * @return SapCloudSelectOrderResponse
     * @see #parseSelectOrderResponse
     */
    public SelectSapCloudResponse<SapCloudSelectOrderResponse> selectSapCloudSalesOrder(String salesOrderNo) {
        SelectSapCloudResponse<SapCloudSelectOrderResponse> selectSapCloudResponse = new SelectSapCloudResponse<>();
        try {
            String response = this.selectSapCloudSalesOrderResponse(salesOrderNo);
            System.out.println(response);
            // A null result, meaning no d object, goes to the 404 branch. An empty result set
            // arrives as the NOT_FOUND placeholder and is answered with 200, so callers must check
            // the pay status of the content.
            List<SapCloudSelectOrderResponse> selectOrderResponseList = this.parseSelectOrderResponse(response);
            if (CollectionUtils.isNotEmpty(selectOrderResponseList)) {
                // Only the first item's statuses are reported, so an order whose items differ is
                // summarized by whichever item SAP lists first.
                selectSapCloudResponse.setContent(selectOrderResponseList.get(0)); // 取第一条即可
                selectSapCloudResponse.setCode(HttpStatus.OK.value());
            } else {
                selectSapCloudResponse.setCode(HttpStatus.NOT_FOUND.value());
                selectSapCloudResponse.setError("未查询到订单信息。OrderNo=" + salesOrderNo);
            }

        } catch (Exception ex) {
            // The wrapper carries only the exception message; the stack trace goes to the error
            // log.
            selectSapCloudResponse.setCode(HttpStatus.INTERNAL_SERVER_ERROR.value());
            selectSapCloudResponse.setError(ex.getMessage());
            log.error("selectSapCloudSalesOrder.Exception", ex);
        }
        return selectSapCloudResponse;
    }

    /**
     * 查询Cloud订单信息
     *
     * @param salesOrderNo 销售订单号
     * @return SapCloudSelectOrderResponse
     * @see #parseSelectOrderResponse
     */
    public SelectSapCloudResponse<List<SapCloudSelectOrderResponse>> selectSapCloudSalesOrderItemList(String salesOrderNo) {
        // Same lookup as selectSapCloudSalesOrder but returns every item row, which cancel needs
        // to address each item.
        SelectSapCloudResponse<List<SapCloudSelectOrderResponse>> selectSapCloudResponse = new SelectSapCloudResponse<>();
        try {
            String response = this.selectSapCloudSalesOrderResponse(salesOrderNo);
            List<SapCloudSelectOrderResponse> selectOrderResponseList = this.parseSelectOrderResponse(response);
            if (CollectionUtils.isNotEmpty(selectOrderResponseList)) {
                selectSapCloudResponse.setContent(selectOrderResponseList);
                selectSapCloudResponse.setCode(HttpStatus.OK.value());
            } else {
                selectSapCloudResponse.setCode(HttpStatus.NOT_FOUND.value());
                selectSapCloudResponse.setError("未查询到订单信息。OrderNo=" + salesOrderNo);
            }

        } catch (Exception ex) {
            selectSapCloudResponse.setCode(HttpStatus.INTERNAL_SERVER_ERROR.value());
            selectSapCloudResponse.setError(ex.getMessage());
            log.error("selectSapCloudSalesOrder.Exception", ex);
        }
        return selectSapCloudResponse;
    }

    /**
     * 创建Cloud订单
     *
     * @param createOrderRequest Cloud请求报文
     * @return SapCloudCreateOrderResponse
     * @see #parseSapCloudCreateOrderResponse
     */
    public InvokeSapCloudResponse<SapCloudCreateOrderResponse> createSapCloudSalesOrder(SapCloudCreateOrderRequest createOrderRequest) {
        // The create call's code is set to 200 once the POST returns and is overwritten below if
        // the body reports failure.
        InvokeSapCloudResponse<SapCloudCreateOrderResponse> createOrderResponse = new InvokeSapCloudResponse<>();
        try {
            // 请求路径设置
            String callPath = this.buildCreateOrderPath();
            if (log.isDebugEnabled()) {
                log.debug("createSapCloudSalesOrder.Path={}", callPath);
            }

            // Sets the same field that buildCreateOrderRequestBody sets again before serializing.
            createOrderRequest.setSdDocumentReason("");
            String requestBody = this.buildCreateOrderRequestBody(createOrderRequest);
            if (log.isDebugEnabled()) {
                log.debug("createSapCloudSalesOrder.RequestBody={}", requestBody);
            }

            // The POST helper returns the body text; the HTTP status is not checked here, so
            // success is judged only from the JSON.
            String response = this.callHttpPostMethod(sapCloudConfig.getCreateOrderUrl(), callPath, requestBody, sapCloudConfig.getUserName(), sapCloudConfig.getPassword());
            if (log.isDebugEnabled()) {
                log.debug("createSapCloudSalesOrder.Response={}", response);
            }

            // Raw request and response are kept on the wrapper in both outcomes so callers can log
            // or store them.
            createOrderResponse.setOriginalRequest(requestBody);
            createOrderResponse.setOriginalResponse(response);
            createOrderResponse.setCode(HttpStatus.OK.value());

            // 解析返回值
            SapCloudCreateOrderResponse afterParsedResponse = this.parseSapCloudCreateOrderResponse(response);
            // Both branches attach the parsed content; only failure changes the code to the
            // business exception constant and copies the SAP error text into the message.
            if (afterParsedResponse.isSuccess()) { // 创建成功
                createOrderResponse.setContent(afterParsedResponse);
            } else {
                createOrderResponse.setContent(afterParsedResponse);
                createOrderResponse.setCode(SapCloudResources.SAP_CLOUD_BIZ_EXCEPTION);
                createOrderResponse.setMessage(afterParsedResponse.getErrorMsg());
            }

        } catch (Exception ex) {
            // On an exception only the code is set; unlike the query methods, no error text is
            // placed on the wrapper, so the cause is found only in the log.
            createOrderResponse.setCode(HttpStatus.INTERNAL_SERVER_ERROR.value());
            log.error("createSapCloudSalesOrder.Exception", ex);

        }

        return createOrderResponse;
    }

    /**
     * 取消Cloud订单。可能需要先查询订单下的商品明细行号。
     *
     * @param cancelOrderRequest Cloud请求报文
     * @return InvokeSapCloudResponse
     * @see #parseSelectOrderResponse
     */
    public InvokeSapCloudResponse<SapCloudCancelOrderResponse> cancelSapCloudSalesOrder(SapCloudCancelOrderRequest cancelOrderRequest) {
        InvokeSapCloudResponse<SapCloudCancelOrderResponse> invokeSapCloudResponse = new InvokeSapCloudResponse<>();

        // 查询订单信息
        SelectSapCloudResponse<List<SapCloudSelectOrderResponse>> selectOrderList = selectSapCloudSalesOrderItemList(cancelOrderRequest.getSalesOrderNo());
        // Whatever the lookup failed with, including its own 404, is reported here as 500 with the
        // lookup's error text.
        if (!selectOrderList.success()) {
            invokeSapCloudResponse.setCode(HttpStatus.INTERNAL_SERVER_ERROR.value());
            invokeSapCloudResponse.setError(selectOrderList.getError());
            return invokeSapCloudResponse;
        }
        // 查询结果为空时只有一条未找到的占位行，没有可取消的明细
        if (selectOrderList.getContent().get(0).getSapCloudPayStatus() == SapCloudPayStatus.NOT_FOUND) {
            invokeSapCloudResponse.setCode(HttpStatus.NOT_FOUND.value());
            invokeSapCloudResponse.setError("未查询到订单信息。OrderNo=" + cancelOrderRequest.getSalesOrderNo());
            return invokeSapCloudResponse;
        }

        try {
            // Both item-number lists are filled as the loop goes and attached to the response on
            // every pass, so they are complete once the loop ends.
            SapCloudCancelOrderResponse cancelOrderResponse = new SapCloudCancelOrderResponse();
            List<String> successOrderItemList = new ArrayList<>();
            List<String> failedOrderItemList = new ArrayList<>();
            // 输出参数设置
            if (CollectionUtils.isNotEmpty(selectOrderList.getContent())) {
                for (SapCloudSelectOrderResponse selectOrderResponse : selectOrderList.getContent()) {
                    // These are SAP's own document and item numbers from the lookup, not the
                    // caller's purchase order number.
                    String sapSalesOrderNo = selectOrderResponse.getSalesDocument();
                    String salesOrderItemNo = selectOrderResponse.getSalesDocumentItem();
                    if (log.isDebugEnabled()) {
                        log.debug("CancelSapCloudSalesOrder.Params.SalesOrderNo={}; SealsOrderItemNo={}", sapSalesOrderNo, salesOrderItemNo);
                    }
                    System.out.println("sapSalesOrderNo=" + sapSalesOrderNo + "; salesOrderItemNo=" + salesOrderItemNo);
                    // 请求路径设置
                    String callPath = buildCancelOrderPath(sapSalesOrderNo, salesOrderItemNo);
                    // Cancellation is a PATCH that sets a rejection reason on the item rather than
                    // deleting it; the same fixed body is sent for every item.
                    String requestBody = "{\"SalesDocumentRjcnReason\":\"J5\"}";
                    // Unlike the GET and POST helpers, the PATCH helper returns only the HTTP
                    // status code, which is the sole signal of success per item.
                    int statusCode = this.callHttpPatchMethod(sapCloudConfig.getCancelOrderUrl(), callPath, requestBody, sapCloudConfig.getUserName(), sapCloudConfig.getPassword());
                    if (log.isDebugEnabled()) {
                        log.debug("CancelSapCloudSalesOrder.Response.SalesOrderNo={}; SealsOrderItemNo={};StatusCode={}", sapSalesOrderNo, salesOrderItemNo, statusCode);
                    }
                    System.out.println("cancelSapCloudSalesOrder.StatusCode=" + statusCode);
                    // A failed item does not stop the loop; it is recorded and the remaining items
                    // are still patched.
                    if (statusCode == SapCloudResources.SAP_CLOUD_PATCH_SUCCESS) { // 表示成功
                        successOrderItemList.add(salesOrderItemNo);
                    } else {
                        failedOrderItemList.add(salesOrderItemNo);
                    }
                    cancelOrderResponse.setFailedOrderItemList(failedOrderItemList);
                    cancelOrderResponse.setSuccessOrderItemList(successOrderItemList);
                }
            }

            // 取消成功返回
            invokeSapCloudResponse.setCode(HttpStatus.OK.value());
            // The overall code is 200 even when every item failed, so callers must read the failed
            // list to know the real outcome.
            invokeSapCloudResponse.setContent(cancelOrderResponse);

        } catch (Exception ex) {
            // An exception part way through stops at that item; items already patched stay
            // cancelled, and the lists built so far are not returned.
            invokeSapCloudResponse.setCode(HttpStatus.INTERNAL_SERVER_ERROR.value());
            invokeSapCloudResponse.setError(ex.getMessage());
            log.error("cancelSapCloudSalesOrder.Exception", ex);
        }

        return invokeSapCloudResponse;
    }


}
