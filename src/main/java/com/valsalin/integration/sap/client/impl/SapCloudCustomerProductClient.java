/*
 * Reads customer product list entries from the configured customer product endpoint over HTTP GET.
 * One public entry point looks up exact matches on customer, sales organization, distribution
 * channel and sales group number in a single unpaged call. The other pulls entries by
 * LastChangeDate range with $top/$skip paging. Both build a path and pass it to the private
 * selectSapCloudCustomerProductList, which fetches, parses d.results into SapCloudCustomerProduct
 * objects, and attaches the raw request and response plus paging counts when the page arguments
 * are positive.
 */
package com.valsalin.integration.sap.client.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.valsalin.integration.sap.client.SapCloudClient;
import com.valsalin.integration.sap.client.SapCloudResources;
import com.valsalin.integration.sap.client.config.SapCloudConfig;
import com.valsalin.integration.sap.client.model.response.SapCloudCustomerProduct;
import com.valsalin.integration.sap.client.model.response.SelectSapCloudResponse;
import com.valsalin.integration.sap.client.utils.SapCloudDateTimeParser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
@Slf4j
public class SapCloudCustomerProductClient extends SapCloudClient {

    /**
     * Supplies the customer product URL, user name and password for every call.
     */
    private final SapCloudConfig sapCloudConfig;

    /**
     * 转义OData过滤条件中的单引号
     */
    private static String escapeFilterValue(String value) {
        // OData string literals escape a quote by doubling it, so O'Neil becomes O''Neil and
        // cannot end the literal early.
        return StringUtils.replace(value, "'", "''");
    }

    /**
     * Exact-match lookup on four escaped values with no $top/$skip; inlinecount is still
     * requested.
     */
    private String buildCustomerProductCallPath(String customerCode, String salesOrganization, String distributionChannel, String salesGroupNum) {
        return "YY1_CUSTOMER_PRODUCTLIST?$filter=Customer eq '" + escapeFilterValue(customerCode) + "' and SalesOrganization eq '" + escapeFilterValue(salesOrganization) + "' and DistributionChannel eq '" + escapeFilterValue(distributionChannel) + "' and SalesGroupNum eq '" + escapeFilterValue(salesGroupNum) + "'&$inlinecount=allpages";
    }

    /**
     * Range pull that always requires SalesGroup1 or SalesGroup2 to be non-null, adds optional
     * LastChangeDate bounds, then adds paging.
     */
    private String buildCustomerProductCallPath(Date lastChangeBeginDate,
                                                Date lastChangeEndDate, int pageIndex, int pageSize) {

        StringBuilder sb = new StringBuilder();
        sb.append("YY1_CUSTOMER_PRODUCTLIST?$filter=");
        //只拉取第二分类或品类不为空的记录
        sb.append("(SalesGroup2 ne null or SalesGroup1 ne null)");
        StringBuilder sbFilter = new StringBuilder();
        if (lastChangeBeginDate != null) {
            sbFilter.append(" and (LastChangeDate ge datetime'");
            // The pattern writes 00:00:00 as literal text and uses the JVM default time zone, so
            // only the calendar day of each bound counts.
            sbFilter.append(FastDateFormat.getInstance("yyyy-MM-dd'T'00:00:00").format(lastChangeBeginDate));
            sbFilter.append("')");
        }
        if (lastChangeEndDate != null) {
            // Because the end bound is also forced to midnight, le matches only changes recorded
            // as that day's midnight or earlier.
            sbFilter.append(" and (LastChangeDate le datetime'");
            sbFilter.append(FastDateFormat.getInstance("yyyy-MM-dd'T'00:00:00").format(lastChangeEndDate));
            sbFilter.append("')");
        }
        sb.append(sbFilter);
        // pageIndex is 1-based: pageIndex 2 with pageSize 100 gives skip 100.
        int skip = (pageIndex - 1) * pageSize;
        sb.append("&$top=").append(pageSize)
                .append("&$skip=").append(skip)
                .append("&$inlinecount=allpages");

        return sb.toString();
    }

    /**
     * Removes only leading zeros through an anchored regex: "000123" becomes "123", and "0000"
     * becomes an empty string.
     */
    private String cleanZeroChar(String value) {
        return value.replaceFirst("^0*", "");
    }

    /**
     * Maps each d.results entry to a SapCloudCustomerProduct. A missing root or an empty array
     * yields an empty list.
     */
    private List<SapCloudCustomerProduct> parseSapCloudCustomerProductResponse(String responseValue) {
        List<SapCloudCustomerProduct> customerProductList = new ArrayList<>();
        JSONObject customerResponseJson = JSONObject.parseObject(responseValue);
        JSONObject rootJsonObject = customerResponseJson.getJSONObject("d");

        if (rootJsonObject == null) {
            return customerProductList;
        }
        JSONArray resultsArray = rootJsonObject.getJSONArray("results");

        if (CollectionUtils.isEmpty(resultsArray)) {
            return customerProductList;
        }

        for (int index = 0; index < resultsArray.size(); index++) {
            SapCloudCustomerProduct customerProduct = new SapCloudCustomerProduct();
            JSONObject customerObj = resultsArray.getJSONObject(index);
            customerProduct.setCustomer(customerObj.getString("Customer"));
            customerProduct.setSalesOrganization(customerObj.getString("SalesOrganization"));
            customerProduct.setSalesGroupNum(customerObj.getString("SalesGroupNum"));
            customerProduct.setDistributionChannel(customerObj.getString("DistributionChannel"));
            //需要把零去掉拿来用
            String productNum = customerObj.getString("ProductNum");
            productNum = cleanZeroChar(productNum);
            customerProduct.setProductNum(productNum);

            String sapStartDate = customerObj.getString("EffStartDate");
            String sapEndDate = customerObj.getString("EffEndDate");
            // End and start validity strings go through separate SapCloudDateTimeParser helpers,
            // so each bound gets its own time-of-day treatment.
            Date parsedSapEndDate = SapCloudDateTimeParser.parseDate235959(sapEndDate);

            customerProduct.setEffEndDate(parsedSapEndDate);
            customerProduct.setEffStartDate(SapCloudDateTimeParser.parseDate000000(sapStartDate));

            String lastChangeDate = customerObj.getString("LastChangeDate");
            String lastChangeTime = customerObj.getString("LastChangeTime");
            if (log.isDebugEnabled()) {
                // Logged before the last change time is set, so this line never shows that field.
                log.debug("parseSapCloudCustomerProductResponse.SapCloudCustomerProduct={}", customerProduct);
            }
            // The service returns date and time as separate fields, and they are combined into one
            // value here.
            customerProduct.setLastChangeDateTime(SapCloudDateTimeParser.parseDateTime(lastChangeDate, lastChangeTime));
            // Duplicate detection relies on SapCloudCustomerProduct.equals and scans the list
            // built so far, so the first occurrence is the one kept.
            if (customerProductList.contains(customerProduct)) {
                continue;
            }
            customerProductList.add(customerProduct);
            if (log.isDebugEnabled()) {
                log.debug("parseSapCloudCustomerProductResponse.Add.SapCloudCustomerProduct={}", customerProduct);
            }
        }

        return customerProductList;
    }

    /**
     * 调用sap云接口获取客户商品信息
     */
    private SelectSapCloudResponse<List<SapCloudCustomerProduct>> selectSapCloudCustomerProductList(String callPath, int pageIndex, int pageSize) {
        // Shared fetch-and-wrap step for both public lookups; pageIndex and pageSize affect only
        // the metadata, because paging is already in callPath.
        if (log.isDebugEnabled()) {
            log.debug("SapCloudCustomerProductClient.Path={}", callPath);
        }
        String response = callHttpGetMethod(
                sapCloudConfig.getCustomerProductUrl(), callPath,
                sapCloudConfig.getUserName(), sapCloudConfig.getPassword());
        if (log.isDebugEnabled()) {
            log.debug("callSapCustomerProductMethod.Response={}", response);
        }

        SelectSapCloudResponse<List<SapCloudCustomerProduct>> selectSapCloudResponse = new SelectSapCloudResponse<>();
        selectSapCloudResponse.setCode(SapCloudResources.SAP_CLOUD_RESPONSE_SUCCESS);
        selectSapCloudResponse.setContent(parseSapCloudCustomerProductResponse(response));
        // The raw path and response body are kept on the result so callers can inspect what was
        // sent and received.
        selectSapCloudResponse.setOriginalRequest(callPath);
        selectSapCloudResponse.setOriginalResponse(response);
        // Positive arguments trigger reading the inline total; the exact-match lookup passes 0 and
        // 0, so its paging fields stay at their defaults.
        if (pageIndex > 0 && pageSize > 0) {
            int totalCount = parseResponseTotalCount(response);
            // Ceiling division: total 250 with pageSize 100 gives 2 full pages plus a remainder,
            // so 3 pages.
            int totalPages = (totalCount % pageSize == 0 ? totalCount / pageSize : totalCount / pageSize + 1);
            selectSapCloudResponse.setPages(totalPages);
            selectSapCloudResponse.setPageIndex(pageIndex);
            selectSapCloudResponse.setPageSize(pageSize);
            selectSapCloudResponse.setTotal(totalCount);
        }
        return selectSapCloudResponse;
    }

    /**
     * Paged range pull; the same pageIndex and pageSize drive both the query's $skip and the
     * returned metadata.
     */
    public SelectSapCloudResponse<List<SapCloudCustomerProduct>> selectSapCloudCustomerProductList(Date lastChangeBeginDate, Date lastChangeEndDate, int pageIndex, int pageSize) {
        String callPath = buildCustomerProductCallPath(lastChangeBeginDate, lastChangeEndDate, pageIndex, pageSize);
        return selectSapCloudCustomerProductList(callPath, pageIndex, pageSize);
    }

    public SelectSapCloudResponse<List<SapCloudCustomerProduct>> selectSapCloudCustomerProductList(String customerCode, String salesOrganization, String distributionChannel, String salesGroupNum) {
        String callPath = buildCustomerProductCallPath(customerCode, salesOrganization, distributionChannel, salesGroupNum);
        // Zero paging arguments mean the inline count in this query is not turned into page
        // metadata.
        return selectSapCloudCustomerProductList(callPath, 0, 0);
    }
}
