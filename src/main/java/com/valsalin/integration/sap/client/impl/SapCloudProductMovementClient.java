/*
 * Reads goods movement records from a custom SAP OData entity and posts delivery sign-off records.
 * Three query forms build a path: a creation date-time window split into sub-ranges with paging, a
 * customer purchase order number, and an exact delivery, material and batch match. All three pass
 * the path to one shared method, which runs the GET, parses "d.results" into
 * SapCloudProductMovement objects with signed quantities, and sets paging data only for the paged
 * form. Signing first runs the exact-match query and takes the delivery item from its first hit,
 * then posts a JSON body to a separate entity; a failed or empty lookup returns an error without
 * posting.
 */
package com.valsalin.integration.sap.client.impl;

import cn.hutool.core.util.NumberUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.valsalin.integration.sap.client.SapCloudClient;
import com.valsalin.integration.sap.client.SapCloudResources;
import com.valsalin.integration.sap.client.config.SapCloudConfig;
import com.valsalin.integration.sap.client.model.request.SapCloudSignForSalesOrderRequest;
import com.valsalin.integration.sap.client.model.response.InvokeSapCloudResponse;
import com.valsalin.integration.sap.client.model.response.SapCloudProductMovement;
import com.valsalin.integration.sap.client.model.response.SelectSapCloudResponse;
import com.valsalin.integration.sap.client.utils.ValsaLinDateUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 存货移动
 */
@Component
public class SapCloudProductMovementClient extends SapCloudClient {

    private static final Logger log = LoggerFactory.getLogger(SapCloudProductMovementClient.class);

    /**
     * SAP系统配置
     */
    private final SapCloudConfig sapCloudConfig;

    /**
     * 构建存货移动查询路径
     */
    private String buildSelectProductMovementPath(Date lastChangeBeginDate, Date lastChangeEndDate, int pageIndex, int pageSize) {
        StringBuilder sb = new StringBuilder();
        sb.append("YY1_GOODSMOVEMENT_DLVSO01?$filter=");

        // The window is split into a list of begin/end pairs; each pair becomes one parenthesized
        // group and the groups are joined with " or ".
        List<ValsaLinDateUtils.ValsaLinBeginEndDate> beginEndDateList = ValsaLinDateUtils.parseUTCBeingEndDateList(lastChangeBeginDate, lastChangeEndDate);
        StringBuilder sbFilter = new StringBuilder();
        for (ValsaLinDateUtils.ValsaLinBeginEndDate beginEndDate : beginEndDateList) {
            if (StringUtils.isNotEmpty(sbFilter.toString())) {
                sbFilter.append(" or ");
            }

            sbFilter.append("(");
            // Each bound checks CreationDate with its time part forced to midnight by the pattern,
            // and CreationTime as a duration literal, so 14:05:09 is written time'PT14H05M09S'.
            sbFilter.append("(CreationDate ge datetime'");
            sbFilter.append(FastDateFormat.getInstance("yyyy-MM-dd'T'00:00:00").format(beginEndDate.getBeginDate()));
            sbFilter.append("' and CreationTime ge time'");
            sbFilter.append(FastDateFormat.getInstance("'PT'HH'H'mm'M'ss'S'").format(beginEndDate.getBeginDate()));
            sbFilter.append("')");

            // The begin group was just appended, so at this point the buffer is never empty and "
            // and " is always written between the two bounds.
            if (StringUtils.isNotEmpty(sbFilter.toString())) {
                sbFilter.append(" and ");
            }
            sbFilter.append("(CreationDate le datetime'");
            sbFilter.append(FastDateFormat.getInstance("yyyy-MM-dd'T'00:00:00").format(beginEndDate.getEndDate()));
            sbFilter.append("' and CreationTime le time'");
            sbFilter.append(FastDateFormat.getInstance("'PT'HH'H'mm'M'ss'S'").format(beginEndDate.getEndDate()));
            sbFilter.append("')");
            sbFilter.append(")");
        }

        sb.append(sbFilter);

        // Same paging rule as elsewhere: pageIndex 2 with pageSize 20 gives $skip=20.
        int skip = (pageIndex - 1) * pageSize;
        sb.append("&$top=").append(pageSize);
        sb.append("&$skip=").append(skip);
        sb.append("&$inlinecount=allpages");
        return sb.toString();
    }

    /**
     * 转义OData过滤条件中的单引号
     */
    private static String escapeFilterValue(String value) {
        // Doubles single quotes so a value such as A'B is sent as A''B and cannot end the quoted
        // literal early.
        return StringUtils.replace(value, "'", "''");
    }

    private String buildSelectProductMovementPath(String salesOrderNo) {
        // This path has no paging or $inlinecount, which is why its caller passes 0 for both
        // paging arguments.
        return "YY1_GOODSMOVEMENT_DLVSO01?$filter=PurchaseOrderByCustomer eq '" + escapeFilterValue(salesOrderNo) + "'";
    }

    private String buildSelectProductMovementPath(String salesOrderNo, String deliveryDocument, String product, String batch) {
        // All four values must match; here the sales order number is compared with
        // ReferenceSDDocument, not with PurchaseOrderByCustomer as in the single-argument query.
        return "YY1_GOODSMOVEMENT_DLVSO01?$filter=ReferenceSDDocument eq '" + escapeFilterValue(salesOrderNo) + "' and DeliveryDocument eq '" + escapeFilterValue(deliveryDocument) + "' and Batch eq '" + escapeFilterValue(batch) + "' and Material eq '" + escapeFilterValue(product) + "'";
    }

    /**
     * 解析商品响应数据
     */
    private List<SapCloudProductMovement> parseSapCloudProductMovement(String responseValue) {

        List<SapCloudProductMovement> productMovementList = new ArrayList<>();

        JSONObject productMovementResponseJson = JSONObject.parseObject(responseValue);
        JSONObject rootJsonObject = productMovementResponseJson.getJSONObject("d");
        if (rootJsonObject == null) {
            return productMovementList;
        }

        JSONArray resultsArray = rootJsonObject.getJSONArray("results");
        if (CollectionUtils.isEmpty(resultsArray)) {
            return productMovementList;
        }

        for (int index = 0; index < resultsArray.size(); ++index) {
            JSONObject productMovementJsonObj = resultsArray.getJSONObject(index);
            // Each record is bound field by field onto SapCloudProductMovement by fastjson, then
            // the derived fields below are filled in.
            SapCloudProductMovement productMovement = JSONObject.parseObject(productMovementJsonObj.toJSONString(), SapCloudProductMovement.class);
            productMovement.setChangedSkuCode(productMovement.getMaterial());

            productMovement.setTotalGdsMvtQtyInBaseUnit(productMovement.getQuantityInBaseUnit());
            // The base-unit quantity is parsed as a long and falls back to 0 when it cannot be
            // read.
            Long qty = NumberUtil.parseLong(productMovement.getTotalGdsMvtQtyInBaseUnit(), 0L);
            BigDecimal changeQty = BigDecimal.valueOf(qty);
            // Debit/credit code "S" (any case) keeps the sign and every other code negates it, so
            // "12" becomes 12 or -12; multiplying by one and scaling to 0 leaves a whole number
            // unchanged.
            if (StringUtils.equalsIgnoreCase(productMovement.getDebitCreditCode(), "S")) {
                changeQty = changeQty.multiply(BigDecimal.valueOf(1L)).setScale(0, RoundingMode.HALF_UP);
            } else {
                changeQty = changeQty.multiply(BigDecimal.valueOf(-1L)).setScale(0, RoundingMode.HALF_UP);
            }
            productMovement.setTotalGdsMvtQtyInBaseUnit(changeQty.toString());

            // A "601" movement whose customer purchase order is empty or does not start with
            // "PCDD" (any case) is logged at warn and relabelled "01-601"; other types pass
            // through unchanged.
            if (StringUtils.equalsIgnoreCase(productMovement.getGoodsMovementType(), "601")) {
                if (StringUtils.isEmpty(productMovement.getPurchaseOrderByCustomer()) || !StringUtils.startsWithIgnoreCase(productMovement.getPurchaseOrderByCustomer(), "PCDD")) {
                    log.warn("ProductMovement.GoodsMovementType.Other.Type={};OrderByCustomer={}", productMovement.getGoodsMovementType(), productMovement.getPurchaseOrderByCustomer());
                    productMovement.setGoodsMovementType("01-601");
                }
            }
            productMovementList.add(productMovement);
        }

        return productMovementList;
    }

    /**
     * Shared by all three queries: it sends the built path to the goods movement base URL with the
     * configured credentials.
     */
    private SelectSapCloudResponse<List<SapCloudProductMovement>> selectSapCloudProductMovementListMethod(String callPath, int pageIndex, int pageSize) {
        String response = super.callHttpGetMethod(sapCloudConfig.getProductMovementUrl(), callPath, sapCloudConfig.getUserName(), sapCloudConfig.getPassword());
        if (log.isDebugEnabled()) {
            log.debug("callSapCustomerProductMethod.Response={}", response);
        }
        System.out.println("response===" +response);
        SelectSapCloudResponse<List<SapCloudProductMovement>> selectSapCloudResponse = new SelectSapCloudResponse<>();
        selectSapCloudResponse.setCode(SapCloudResources.SAP_CLOUD_RESPONSE_SUCCESS);
        // Content is always parsed, whether or not paging data is filled in.
        selectSapCloudResponse.setContent(parseSapCloudProductMovement(response));

        // Only the paged query passes positive values; the others pass 0 and 0, leaving the paging
        // fields unset. A total of 45 with pageSize 20 gives 3 pages.
        if (pageIndex > 0 && pageSize > 0) {
            int totalCount = parseResponseTotalCount(response);
            int totalPages = totalCount % pageSize == 0 ? (totalCount / pageSize) : (totalCount / pageSize + 1);
            selectSapCloudResponse.setPages(totalPages);
            selectSapCloudResponse.setPageIndex(pageIndex);
            selectSapCloudResponse.setPageSize(pageSize);
            selectSapCloudResponse.setTotal(totalCount);
        }
        return selectSapCloudResponse;
    }

    /**
     * Being the only constructor, this is what the container uses to inject the config.
     */
    public SapCloudProductMovementClient(final SapCloudConfig sapCloudConfig) {
        this.sapCloudConfig = sapCloudConfig;
    }

    /**
     * 根据销售订单，查询存货移动
     */
    public SelectSapCloudResponse<List<SapCloudProductMovement>> selectSapCloudProductMovementList(String salesOrderNo) {
        String callPath = this.buildSelectProductMovementPath(salesOrderNo);
        if (log.isDebugEnabled()) {
            log.debug("callSapCustomerProductMethod.Path={}", callPath);
        }

        // Passing 0 for both paging values skips the count and page fields.
        return selectSapCloudProductMovementListMethod(callPath, 0, 0);
    }

    /**
     * 查询相关移动
     *
     * @param lastChangeBeginDate 开始时间
     * @param lastChangeEndDate   结束时间
     * @param pageIndex           开始页
     * @param pageSize            每页条数
     */
    public SelectSapCloudResponse<List<SapCloudProductMovement>> selectSapCloudProductMovementList(Date lastChangeBeginDate, Date lastChangeEndDate, int pageIndex, int pageSize) {
        String callPath = this.buildSelectProductMovementPath(lastChangeBeginDate, lastChangeEndDate, pageIndex, pageSize);
        if (log.isDebugEnabled()) {
            log.debug("callSapCustomerProductMethod.Path={}", callPath);
        }
        System.out.println(callPath);
        return selectSapCloudProductMovementListMethod(callPath, pageIndex, pageSize);
    }

    public SelectSapCloudResponse<List<SapCloudProductMovement>> selectSapCloudProductMovementList(String salesOrderNo, String deliveryDocument, String product, String batch) {
        String callPath = this.buildSelectProductMovementPath(salesOrderNo, deliveryDocument, product, batch);
        if (log.isDebugEnabled()) {
            log.debug("selectSapCloudProductMovementList.Path={}", callPath);
        }
        return selectSapCloudProductMovementListMethod(callPath, 0, 0);
    }

    /**
     * The sign-off entity name is fixed and is appended to the sign-for-order base URL.
     */
    private String buildSignForOrderPath() {
        return "YY1_ZCBO004";
    }

    /**
     * 签收 接口
     */
    public InvokeSapCloudResponse<String> signForSapCloudSalesOrder(SapCloudSignForSalesOrderRequest signForSalesOrder) {

        InvokeSapCloudResponse<String> invokeSapCloudResponse = new InvokeSapCloudResponse<>();

        // The exact-match lookup provides the delivery item number that the sign-off body needs.
        SelectSapCloudResponse<List<SapCloudProductMovement>> selectSapCloudResponse = this.selectSapCloudProductMovementList(signForSalesOrder.getSalesOrder(),
                signForSalesOrder.getDeliveryDocument(), signForSalesOrder.getProduct(), signForSalesOrder.getBatch());
        // A lookup that reports failure stops here, with its error text appended to the message.
        if (!selectSapCloudResponse.success()) {
            invokeSapCloudResponse.setCode(SapCloudResources.SAP_CLOUD_RESPONSE_ERROR);
            invokeSapCloudResponse.setError("查询异动流水失败！" + selectSapCloudResponse.getError());
            return invokeSapCloudResponse;
        }
        // With no matching movement there is no delivery item to send, so an error is returned and
        // nothing is posted.
        if (selectSapCloudResponse.getContent() == null || CollectionUtils.isEmpty(selectSapCloudResponse.getContent())) {
            invokeSapCloudResponse.setCode(SapCloudResources.SAP_CLOUD_RESPONSE_ERROR);
            invokeSapCloudResponse.setError("查询异动流水失败！查询数据为空！");
            return invokeSapCloudResponse;
        } else {

            // Both strings come from the same sign date: SignDate as a full timestamp and SignTime
            // as a duration literal, both formatted in the JVM default time zone.
            String sapSignDate = FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss").format(signForSalesOrder.getSignDate());
            String sapSignTime = FastDateFormat.getInstance("'PT'HH'H'mm'M'ss'S'").format(signForSalesOrder.getSignDate());

            JSONObject requestSapSignForOrderJson = new JSONObject();
            requestSapSignForOrderJson.put("DeliveryOrder", signForSalesOrder.getDeliveryDocument());
            // When several movements match, only the first one's DeliveryDocumentItem is sent.
            requestSapSignForOrderJson.put("DeliveryOrderItem", selectSapCloudResponse.getContent().get(0).getDeliveryDocumentItem());
            requestSapSignForOrderJson.put("Product", signForSalesOrder.getProduct());
            // The quantity is sent as a string.
            requestSapSignForOrderJson.put("Quantity", String.valueOf(signForSalesOrder.getQuantity()));
            requestSapSignForOrderJson.put("SignDate", sapSignDate);
            requestSapSignForOrderJson.put("SignTime", sapSignTime);
            requestSapSignForOrderJson.put("Remark", signForSalesOrder.getRemark());

            try {
                String callPath = this.buildSignForOrderPath();
                if (log.isDebugEnabled()) {
                    log.debug("signForSapCloudSalesOrder.Path={}", callPath);
                }

                String requestBody = requestSapSignForOrderJson.toJSONString();
                if (log.isDebugEnabled()) {
                    log.debug("signForSapCloudSalesOrder.RequestBody={}", requestBody);
                }
                System.out.println(requestBody);
                // Posts the JSON body to the sign-off base URL with the same credentials as the
                // queries.
                String response = super.callHttpPostMethod(sapCloudConfig.getSignForOrderUrl(), callPath, requestBody, sapCloudConfig.getUserName(), sapCloudConfig.getPassword());
                if (log.isDebugEnabled()) {
                    log.debug("signForSapCloudSalesOrder.Response={}", response);
                }

                invokeSapCloudResponse.setCode(SapCloudResources.SAP_CLOUD_RESPONSE_SUCCESS);
                invokeSapCloudResponse.setContent(response);
            } catch (Exception ex) {
                // Any exception from building or posting the request is logged and returned as an
                // error code with no error text set, and is not rethrown.
                invokeSapCloudResponse.setCode(SapCloudResources.SAP_CLOUD_RESPONSE_ERROR);
                log.error("signForSapCloudSalesOrder.Exception", ex);
            }
            return invokeSapCloudResponse;
        }

    }
}
