/*
 * Fetches sales pricing condition records from the configured customer price endpoint over HTTP
 * GET and maps them into SapCloudCustomerPrice lists wrapped in SelectSapCloudResponse. There are
 * two query paths. The V01 path sends only a change-date filter, reads records under
 * A_SlsPrcgConditionRecord and reports everything as one page. The group path asks for condition
 * tables 901 and 902 with their expanded validity rows, pages with $top/$skip, flattens each
 * validity row into its own price, and derives page counts from the inline total. Both paths take
 * URL and credentials from sapCloudConfig and call callHttpGetMethod and parseResponseTotalCount
 * from SapCloudClient.
 */
package com.valsalin.integration.sap.client.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.valsalin.integration.sap.client.SapCloudClient;
import com.valsalin.integration.sap.client.SapCloudResources;
import com.valsalin.integration.sap.client.config.SapCloudConfig;
import com.valsalin.integration.sap.client.model.response.SapCloudCustomerPrice;
import com.valsalin.integration.sap.client.model.response.SelectSapCloudResponse;
import com.valsalin.integration.sap.client.utils.SapCloudDateTimeParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.springframework.stereotype.Component;

/**
 * Spring bean whose final config field is injected through the Lombok-generated constructor.
 */
@Component
@RequiredArgsConstructor
@Slf4j
public class SapCloudCustomerPriceClient extends SapCloudClient {

    /**
     * Supplies the customer price URL, user name and password; both public queries use the same
     * URL.
     */
    private final SapCloudConfig sapCloudConfig;

    /**
     * Builds only a filter expression on LastChangeDateTime, and each bound is optional. With both
     * dates null the result is an empty string. A begin at UTC midnight yields (LastChangeDateTime ge
     * datetimeoffset'yyyy-MM-ddT00:00:00').
     */
    private String buildSelectCustomerPricePathV01(Date lastChangeBeginDate,
                                                   Date lastChangeEndDate) {
        // sb only wraps sbFilter, so the returned text is exactly the filter clauses.
        StringBuilder sb = new StringBuilder();
        StringBuilder sbFilter = new StringBuilder();
        if (lastChangeBeginDate != null) {
            sbFilter.append("(LastChangeDateTime ge datetimeoffset'");
            // The literal has no offset and is read as UTC, so the date is rendered in UTC.
            sbFilter.append(FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss", TimeZone.getTimeZone("UTC"))
                    .format(lastChangeBeginDate));
            sbFilter.append("')");
        }

        if (lastChangeEndDate != null) {
            // The joiner is added only when a begin clause was written, so with only an end date
            // the text starts directly with the le clause.
            if (StringUtils.isNotEmpty(sbFilter.toString())) {
                sbFilter.append(" and ");
            }
            sbFilter.append("(LastChangeDateTime le datetimeoffset'");
            // The end bound is inclusive (le) and is rendered in UTC like the begin bound.
            sbFilter.append(
                    FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss", TimeZone.getTimeZone("UTC")).format(lastChangeEndDate));
            sbFilter.append("')");
        }

        sb.append(sbFilter);
        return sb.toString();
    }

    /**
     * Returns the full relative query with the fixed table filter, optional date clauses and
     * paging. For example, no dates with pageIndex 2 and pageSize 50 ends in
     * "902')&$top=50&$skip=50&$inlinecount=allpages".
     */
    private String buildSelectCustomerGroupPricePath(Date lastChangeBeginDate, Date lastChangeEndDate, int pageIndex, int pageSize) {
        StringBuilder sb = new StringBuilder("A_SlsPrcgConditionRecord?$expand=to_SlsPrcgCndnRecdValidity&$filter=(ConditionTable eq '901' or ConditionTable eq '902')");
        StringBuilder sbFilter = new StringBuilder();
        if (lastChangeBeginDate != null) {
            // The fixed condition-table filter is always present, so the begin clause carries its
            // own leading " and ".
            sbFilter.append(" and (LastChangeDateTime ge datetimeoffset'");
            // Rendered in UTC as in the V01 builder, so the same Date gives the same literal in
            // both queries.
            sbFilter.append(FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss", TimeZone.getTimeZone("UTC"))
                    .format(lastChangeBeginDate));
            sbFilter.append("')");
        }

        if (lastChangeEndDate != null) {
            // 基础过滤条件始终存在，需要连接符
            sbFilter.append(" and ");
            sbFilter.append("(LastChangeDateTime le datetimeoffset'");
            sbFilter.append(
                    FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss", TimeZone.getTimeZone("UTC")).format(lastChangeEndDate));
            sbFilter.append("')");
        }

        sb.append(sbFilter);
        // pageIndex is 1-based: page 1 gives skip 0, and pageIndex 3 with pageSize 20 gives skip
        // 40.
        int skip = (pageIndex - 1) * pageSize;
        // $inlinecount=allpages makes the service include the total match count, which
        // selectCustomerGroupPriceList later reads for page metadata.
        sb.append("&$top=").append(pageSize)
                .append("&$skip=").append(skip)
                .append("&$inlinecount=allpages");

        return sb.toString();
    }

    /**
     * Expects a root object A_SlsPrcgConditionRecord holding an array
     * A_SlsPrcgConditionRecordType. A missing root or an empty array yields a new empty list
     * rather than null.
     */
    private List<SapCloudCustomerPrice> parseSapCloudCustomerPriceResponseV01(String responseValue) {
        List<SapCloudCustomerPrice> customerPriceList = new ArrayList<>();
        JSONObject customerPriceJsonObj = JSONObject
                .parseObject(responseValue);
        JSONObject rootJsonObject = customerPriceJsonObj
                .getJSONObject("A_SlsPrcgConditionRecord");

        if (rootJsonObject == null) {
            return customerPriceList;
        }
        JSONArray resultsArray = rootJsonObject
                .getJSONArray("A_SlsPrcgConditionRecordType");

        if (CollectionUtils.isEmpty(resultsArray)) {
            return customerPriceList;
        }
        // Re-serializes the array and lets fastjson bind each element to SapCloudCustomerPrice by
        // property name, with no per-field handling.
        return JSONArray.parseArray(resultsArray.toJSONString(),
                SapCloudCustomerPrice.class);
    }

    /**
     * Reads the OData verbose shape d.results and emits one price per expanded validity row, not
     * one per record. A record with three validity rows gives three entries that share rate, unit,
     * currency and validity dates but carry their own material, sales organization, customer and
     * customer group. A record with no validity rows adds nothing.
     */
    private List<SapCloudCustomerPrice> parseSapCloudCustomerGroupPriceResponse(String responseValue) {
        List<SapCloudCustomerPrice> customerPriceList = new ArrayList<>();
        JSONObject customerPriceJsonObj = JSONObject
                .parseObject(responseValue);
        JSONObject rootJsonObject = customerPriceJsonObj
                .getJSONObject("d");

        if (rootJsonObject == null) {
            return customerPriceList;
        }
        JSONArray resultsArray = rootJsonObject
                .getJSONArray("results");

        if (CollectionUtils.isEmpty(resultsArray)) {
            return customerPriceList;
        }

        // The outer loop walks condition records and the inner loop walks that record's validity
        // rows.
        for (int resultIndex = 0; resultIndex < resultsArray.size(); resultIndex++) {
            JSONObject priceJson = resultsArray.getJSONObject(resultIndex);
            JSONObject recordValidityJson = priceJson.getJSONObject("to_SlsPrcgCndnRecdValidity");
            if (recordValidityJson != null) {
                JSONArray recordResultsJson = recordValidityJson.getJSONArray("results");
                if (recordResultsJson != null && !recordResultsJson.isEmpty()) {
                    for (int index = 0; index < recordResultsJson.size(); index++) {
                        SapCloudCustomerPrice sapCloudCustomerPrice = new SapCloudCustomerPrice();
                        sapCloudCustomerPrice.setConditionRecord(priceJson.getString("ConditionRecord"));
                        String startDate = priceJson.getString("ConditionValidityStartDate");
                        String endDate = priceJson.getString("ConditionValidityEndDate");
                        // Start and end validity strings go through separate
                        // SapCloudDateTimeParser helpers, so each bound gets its own time-of-day
                        // treatment.
                        sapCloudCustomerPrice.setConditionValidityStartDate(SapCloudDateTimeParser.parseDate000000(startDate));
                        sapCloudCustomerPrice.setConditionValidityEndDate(SapCloudDateTimeParser.parseDate235959(endDate));
                        sapCloudCustomerPrice.setConditionTable(priceJson.getString("ConditionTable"));
                        // getBigDecimal keeps the rate's decimal digits and yields null when the
                        // field is absent.
                        sapCloudCustomerPrice.setConditionRateValue(priceJson.getBigDecimal("ConditionRateValue"));
                        sapCloudCustomerPrice.setConditionRateValueUnit(priceJson.getString("ConditionRateValueUnit"));
                        // fastjson getIntValue yields 0 when the quantity field is absent.
                        sapCloudCustomerPrice.setConditionQuantity(priceJson.getIntValue("ConditionQuantity"));
                        sapCloudCustomerPrice.setConditionQuantityUnit(priceJson.getString("ConditionQuantityUnit"));
                        sapCloudCustomerPrice.setConditionCurrency(priceJson.getString("ConditionCurrency"));
                        sapCloudCustomerPrice.setMaterial(recordResultsJson.getJSONObject(index).getString("Material"));
                        sapCloudCustomerPrice.setSalesOrganization(recordResultsJson.getJSONObject(index).getString("SalesOrganization"));
                        sapCloudCustomerPrice.setCustomer(recordResultsJson.getJSONObject(index).getString("Customer"));
                        sapCloudCustomerPrice.setCustomerGroup(recordResultsJson.getJSONObject(index).getString("CustomerGroup"));
                        customerPriceList.add(sapCloudCustomerPrice);
                    }
                }
            }
        }
        return customerPriceList;
    }

    /**
     * 查询商品客户价格信息
     */
    public SelectSapCloudResponse<List<SapCloudCustomerPrice>> selectCustomerPriceListV01(Date lastChangeBeginDate,
                                                                                       Date lastChangeEndDate,
                                                                                       int pageIndex, int pageSize) throws IOException {
        // The date filter is sent as the call path on the configured price URL.
        String callPath = buildSelectCustomerPricePathV01(lastChangeBeginDate, lastChangeEndDate);

        if (log.isDebugEnabled()) {
            log.debug("selectCustomerPriceList.Path={}", callPath);
        }
        // Any IOException from the call reaches the caller through the declared throws clause.
        String response = callHttpGetMethod(
                sapCloudConfig.getCustomerPriceUrl(), callPath,
                sapCloudConfig.getUserName(), sapCloudConfig.getPassword());
        if (log.isDebugEnabled()) {
            log.debug("selectCustomerPriceList.Response={}", response);
        }
        SelectSapCloudResponse<List<SapCloudCustomerPrice>> selectSapCloudResponse = new SelectSapCloudResponse<>();
        selectSapCloudResponse.setCode(SapCloudResources.SAP_CLOUD_RESPONSE_SUCCESS);
        selectSapCloudResponse.setContent(parseSapCloudCustomerPriceResponseV01(response));
        // The result is presented as a single page: pages and pageIndex are 1, and pageSize and
        // total both equal the parsed count. For example, 37 records give pageSize 37 and total
        // 37.
        selectSapCloudResponse.setPages(1);
        selectSapCloudResponse.setPageIndex(1);
        selectSapCloudResponse.setPageSize(selectSapCloudResponse.getContent().size());
        selectSapCloudResponse.setTotal(selectSapCloudResponse.getContent().size());
        return selectSapCloudResponse;
    }

    /**
     * Paged query for 901/902 condition records changed within the optional date range.
     */
    public SelectSapCloudResponse<List<SapCloudCustomerPrice>> selectCustomerGroupPriceList(Date lastChangeBeginDate,
                                                                                       Date lastChangeEndDate,
                                                                                       int pageIndex, int pageSize) {
        String callPath = buildSelectCustomerGroupPricePath(lastChangeBeginDate, lastChangeEndDate, pageIndex, pageSize);

        if (log.isDebugEnabled()) {
            log.debug("buildSelectCustomerGroupPricePath.Path={}", callPath);
        }
        String response = callHttpGetMethod(
                sapCloudConfig.getCustomerPriceUrl(), callPath,
                sapCloudConfig.getUserName(), sapCloudConfig.getPassword());
        if (log.isDebugEnabled()) {
            log.debug("selectCustomerGroupPriceList.Response={}", response);
        }
        SelectSapCloudResponse<List<SapCloudCustomerPrice>> selectSapCloudResponse = new SelectSapCloudResponse<>();
        selectSapCloudResponse.setCode(SapCloudResources.SAP_CLOUD_RESPONSE_SUCCESS);
        selectSapCloudResponse.setContent(parseSapCloudCustomerGroupPriceResponse(response));
        // Paging metadata is filled only when both arguments are positive; otherwise those fields
        // keep SelectSapCloudResponse's defaults.
        if (pageIndex > 0 && pageSize > 0) {
            // The count read from the response covers condition records, while content holds
            // flattened validity rows, so content can be longer than pageSize.
            int totalCount = parseResponseTotalCount(response);
            // Ceiling division: total 101 with pageSize 20 gives 101 / 20 = 5 with remainder 1, so
            // 6 pages. Total 0 gives 0 pages.
            int totalPages = (totalCount % pageSize == 0 ? totalCount / pageSize : totalCount / pageSize + 1);
            selectSapCloudResponse.setPages(totalPages);
            selectSapCloudResponse.setPageIndex(pageIndex);
            selectSapCloudResponse.setPageSize(pageSize);
            selectSapCloudResponse.setTotal(totalCount);
        }
        return selectSapCloudResponse;
    }

}
