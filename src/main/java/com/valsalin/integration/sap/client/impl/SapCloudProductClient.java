/*
 * Queries product master data from the SAP OData service and maps the JSON reply into
 * SapCloudProduct objects. The two public queries, one by exact product code and one by a
 * last-change time window with paging, each build a relative path and send it through the
 * inherited GET call using the configured URL and credentials. The reply's "d.results" array is
 * then parsed, including the expanded descriptions, sales delivery rows and units of measure of
 * each product. Once those lists are set, the product's quantity unit and numerator are chosen
 * from the first kept sales row, so the lists must be filled before that step runs.
 */
package com.valsalin.integration.sap.client.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.valsalin.integration.sap.client.SapCloudClient;
import com.valsalin.integration.sap.client.SapCloudResources;
import com.valsalin.integration.sap.client.config.SapCloudConfig;
import com.valsalin.integration.sap.client.model.response.SapCloudProduct;
import com.valsalin.integration.sap.client.model.response.SapCloudProductSalesDelivery;
import com.valsalin.integration.sap.client.model.response.SapCloudProductUnitMeasure;
import com.valsalin.integration.sap.client.model.response.SelectSapCloudResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 商品
 */
@Component
public class SapCloudProductClient extends SapCloudClient {

    private static final Logger log = LoggerFactory.getLogger(SapCloudProductClient.class);

    /**
     * SAP系统配置
     */
    private final SapCloudConfig sapCloudConfig;

    /**
     * 转义OData过滤条件中的单引号
     */
    private static String escapeFilterValue(String value) {
        // Doubling each single quote is how an OData string literal escapes it, so a code such as
        // A'B becomes A''B and stays inside the quoted value.
        return StringUtils.replace(value, "'", "''");
    }

    /**
     * 构建商品查询路径
     *
     * @param productCode 商品Code
     * @return PATH
     */
    private String buildProductCallPath(String productCode) {
        StringBuilder sb = new StringBuilder();
        // The $expand makes each product record carry the to_Description, to_SalesDelivery and
        // to_ProductUnitsOfMeasure sets inline, and the parser reads all three without checking
        // that they exist.
        sb.append("A_Product?$expand=to_Description,to_SalesDelivery,to_ProductUnitsOfMeasure&$filter=");
        StringBuilder sbFilter = new StringBuilder();
        // For code P001 this writes (Product eq 'P001').
        sbFilter.append("(Product eq '").append(escapeFilterValue(productCode)).append("')");
        sb.append(sbFilter);
        // Asks the service to include the total match count in the reply, which the public caller
        // reads through parseResponseTotalCount.
        sb.append("&$inlinecount=allpages");
        return sb.toString();
    }

    /**
     * 构建商品查询路径
     *
     * @param lastChangeBeginDate 上次更新开始时间
     * @param lastChangeEndDate   上次更新结束时间
     * @param pageIndex           当前页码
     * @param pageSize            每页数量
     */
    private String buildProductCallPath(Date lastChangeBeginDate, Date lastChangeEndDate, int pageIndex, int pageSize) {
        StringBuilder sb = new StringBuilder();
        sb.append("A_Product?$expand=to_Description,to_SalesDelivery,to_ProductUnitsOfMeasure&$filter=");

        StringBuilder sbFilter = new StringBuilder();
        // Either bound may be null; with both null the filter stays empty and the path goes
        // straight from "$filter=" to "&$top".
        if (lastChangeBeginDate != null) {
            sbFilter.append("(LastChangeDateTime ge datetimeoffset'");
            // Formatted in UTC, since a datetimeoffset literal with no offset suffix is read as
            // UTC.
            sbFilter.append(FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss", TimeZone.getTimeZone("UTC")).format(lastChangeBeginDate));
            sbFilter.append("')");
        }
        if (lastChangeEndDate != null) {
            // " and " is written only when a begin clause is already there, so an end bound alone
            // gives a single clause with no leading connector.
            if (StringUtils.isNotEmpty(sbFilter.toString())) {
                sbFilter.append(" and ");
            }
            sbFilter.append("(LastChangeDateTime le datetimeoffset'");
            sbFilter.append(FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss", TimeZone.getTimeZone("UTC")).format(lastChangeEndDate));
            sbFilter.append("')");
        }
        sb.append(sbFilter);

        // Page numbers start at 1, so pageIndex 3 with pageSize 50 skips 100 rows and returns rows
        // 101 to 150.
        int skip = (pageIndex - 1) * pageSize;
        sb.append("&$top=").append(pageSize);
        sb.append("&$skip=").append(skip);
        sb.append("&$inlinecount=allpages");
        return sb.toString();
    }

    /**
     * 解析商品响应数据
     */
    private List<SapCloudProduct> parseSapCloudProductResponse(String responseValue) {

        List<SapCloudProduct> productList = new ArrayList<>();

        // The reply is expected to wrap its payload in a "d" object holding a "results" array.
        JSONObject productResponseJson = JSONObject.parseObject(responseValue);
        JSONObject rootJsonObject = productResponseJson.getJSONObject("d");
        // A reply without "d", or with an empty or missing results array, yields an empty list
        // rather than an error.
        if (rootJsonObject == null) {
            return productList;
        }

        JSONArray resultsArray = rootJsonObject.getJSONArray("results");
        if (CollectionUtils.isEmpty(resultsArray)) {
            return productList;
        }

        for (int index = 0; index < resultsArray.size(); ++index) {
            SapCloudProduct product = new SapCloudProduct();
            JSONObject productJsonObj = resultsArray.getJSONObject(index);

            product.setProduct(productJsonObj.getString("Product"));
            product.setProductType(productJsonObj.getString("ProductType"));
            product.setProductGroup(productJsonObj.getString("ProductGroup"));
            product.setBaseUnit(productJsonObj.getString("BaseUnit"));
            product.setSizeOrDimensionText(productJsonObj.getString("SizeOrDimensionText"));
            product.setIndustryStandardName(productJsonObj.getString("IndustryStandardName"));
            product.setIsBatchManagementRequired(productJsonObj.getString("IsBatchManagementRequired"));
            product.setExternalProductGroup(productJsonObj.getString("ExternalProductGroup"));

            // Only the first description entry is used; an empty set leaves the description null.
            JSONArray productDescArray = productJsonObj.getJSONObject("to_Description").getJSONArray("results");
            String productDesc = CollectionUtils.isEmpty(productDescArray) ? null : productDescArray.getJSONObject(0).getString("ProductDescription");
            product.setProductDescription(productDesc);

            // Both lists must be set before parseCurrentProductUnit, which reads them from the
            // product.
            product.setProductUnitMeasureList(parseProductUnitMeasure(productJsonObj));
            product.setSapCloudProductSalesDelivery(parseProductSalesDelivery(productJsonObj));
            this.parseCurrentProductUnit(product);

            productList.add(product);
        }

        return productList;
    }

    /**
     * 根据首个销售信息的单位确定当前商品单位，未匹配时使用基本单位
     */
    private void parseCurrentProductUnit(SapCloudProduct product) {

        // With no kept sales rows or no unit entries, the product gets numerator "1" and its base
        // unit.
        if (CollectionUtils.isEmpty(product.getSapCloudProductSalesDelivery()) || CollectionUtils.isEmpty(product.getProductUnitMeasureList())) {
            product.setQuantityNumerator("1");
            product.setQuantityUnitName(product.getBaseUnit());
        } else {
            SapCloudProductSalesDelivery firstProductSalesDelivery = product.getSapCloudProductSalesDelivery().get(0);
            // Takes the first unit entry whose alternative unit equals the first sales entry's unit,
            // ignoring case. With no match it falls back to numerator "1" and the product's base
            // unit.
            SapCloudProductUnitMeasure productUnitMeasure = product.getProductUnitMeasureList().stream()
                    .filter(x -> StringUtils.equalsIgnoreCase(x.getAlternativeUnit(), firstProductSalesDelivery.getSalesMeasureUnit()))
                    .findFirst().orElse(null);
            if (productUnitMeasure == null) {
                product.setQuantityNumerator("1");
                product.setQuantityUnitName(product.getBaseUnit());
            } else {
                product.setQuantityNumerator(productUnitMeasure.getQuantityNumerator());
                product.setQuantityUnitName(productUnitMeasure.getAlternativeUnit());
            }
        }
    }

    /**
     * 解析商品单位信息
     */
    private List<SapCloudProductUnitMeasure> parseProductUnitMeasure(JSONObject productJsonObj) {

        List<SapCloudProductUnitMeasure> unitMeasureList = new ArrayList<>();

        // Every unit entry is kept as read, including ones with null fields.
        JSONArray unitMeasureArray = productJsonObj.getJSONObject("to_ProductUnitsOfMeasure").getJSONArray("results");
        for (int index = 0; index < unitMeasureArray.size(); ++index) {
            SapCloudProductUnitMeasure productUnitMeasure = new SapCloudProductUnitMeasure();
            JSONObject unitMeasureJson = unitMeasureArray.getJSONObject(index);

            productUnitMeasure.setAlternativeUnit(unitMeasureJson.getString("AlternativeUnit"));
            productUnitMeasure.setQuantityNumerator(unitMeasureJson.getString("QuantityNumerator"));
            productUnitMeasure.setQuantityDenominator(unitMeasureJson.getString("QuantityDenominator"));
            unitMeasureList.add(productUnitMeasure);
        }

        return unitMeasureList;
    }

    /**
     * 解析商品销售信息
     */
    private List<SapCloudProductSalesDelivery> parseProductSalesDelivery(JSONObject productJsonObj) {

        List<SapCloudProductSalesDelivery> productSalesDeliveryList = new ArrayList<>();

        JSONArray salesDeliveryArray = productJsonObj.getJSONObject("to_SalesDelivery").getJSONArray("results");
        for (int index = 0; index < salesDeliveryArray.size(); ++index) {
            SapCloudProductSalesDelivery productSalesDelivery = new SapCloudProductSalesDelivery();
            JSONObject salesDeliveryJson = salesDeliveryArray.getJSONObject(index);

            String productValue = salesDeliveryJson.getString("Product");

            productSalesDelivery.setProduct(productValue);
            productSalesDelivery.setProductSalesOrg(salesDeliveryJson.getString("ProductSalesOrg"));
            productSalesDelivery.setProductDistributionChnl(salesDeliveryJson.getString("ProductDistributionChnl"));

            // When the row has no sales unit, the row's own BaseUnit is used, so
            // parseCurrentProductUnit then matches the unit list against that value.
            String salesMeasureUnit = salesDeliveryJson.getString("SalesMeasureUnit");
            if (StringUtils.isEmpty(salesMeasureUnit)) {
                salesMeasureUnit = salesDeliveryJson.getString("BaseUnit");
            }
            productSalesDelivery.setSalesMeasureUnit(salesMeasureUnit);

            // getBooleanValue gives false when the field is absent, so such rows are kept; rows
            // marked for deletion are dropped, which makes the first non-deleted row the one that
            // picks the product's unit.
            productSalesDelivery.setDeleted(salesDeliveryJson.getBooleanValue("IsMarkedForDeletion"));
            if (!productSalesDelivery.isDeleted()) {
                productSalesDeliveryList.add(productSalesDelivery);
            }
        }
        return productSalesDeliveryList;
    }

    /**
     * 查询商品信息
     *
     * @param productCode 商品Code
     */
    public SelectSapCloudResponse<List<SapCloudProduct>> selectSapCloudProductByCode(String productCode) {

        // Null or empty codes are rejected before any request is sent.
        if (StringUtils.isEmpty(productCode)) {
            throw new IllegalArgumentException("商品Code不可为空，请确认传值");
        }
        String callPath = this.buildProductCallPath(productCode);
        if (log.isDebugEnabled()) {
            log.debug("callSapCustomerProductMethod.Path={}", callPath);
        }

        // The product base URL comes from the config and the built path is appended by the
        // inherited GET call.
        String response = super.callHttpGetMethod(sapCloudConfig.getProductUrl(), callPath, sapCloudConfig.getUserName(), sapCloudConfig.getPassword());
        if (log.isDebugEnabled()) {
            log.debug("callSapCustomerProductMethod.Response={}", response);
        }

        SelectSapCloudResponse<List<SapCloudProduct>> selectSapCloudResponse = new SelectSapCloudResponse<>();
        selectSapCloudResponse.setCode(SapCloudResources.SAP_CLOUD_RESPONSE_SUCCESS);
        // The total is read from the same reply body that is parsed for content.
        int totalCount = parseResponseTotalCount(response);
        selectSapCloudResponse.setContent(parseSapCloudProductResponse(response));
        // This query sends no $top or $skip, so it always reports one page, page 1 and size 100
        // whatever the total.
        selectSapCloudResponse.setPages(1);
        selectSapCloudResponse.setPageIndex(1);
        selectSapCloudResponse.setPageSize(100);
        selectSapCloudResponse.setTotal(totalCount);

        return selectSapCloudResponse;
    }

    /**
     * 查询商品信息
     */
    public SelectSapCloudResponse<List<SapCloudProduct>> selectSapCloudProductList(Date lastChangeBeginDate, Date lastChangeEndDate, int pageIndex, int pageSize) {

        // pageIndex must be at least 1 so that the computed $skip is never negative.
        if (pageIndex <= 0) {
            throw new IllegalArgumentException("PageIndex需要大于0，请检查");
        }

        String callPath = this.buildProductCallPath(lastChangeBeginDate, lastChangeEndDate, pageIndex, pageSize);
        if (log.isDebugEnabled()) {
            log.debug("callSapCustomerProductMethod.Path={}", callPath);
        }

        String response = super.callHttpGetMethod(sapCloudConfig.getProductUrl(), callPath, sapCloudConfig.getUserName(), sapCloudConfig.getPassword());
        if (log.isDebugEnabled()) {
            log.debug("callSapCustomerProductMethod.Response={}", response);
        }

        SelectSapCloudResponse<List<SapCloudProduct>> selectSapCloudResponse = new SelectSapCloudResponse<>();
        selectSapCloudResponse.setCode(SapCloudResources.SAP_CLOUD_RESPONSE_SUCCESS);

        int totalCount = parseResponseTotalCount(response);
        // Ceiling division: a total of 101 with pageSize 50 leaves a remainder of 1 and gives 3
        // pages, while a total of 100 gives exactly 2.
        int totalPages = totalCount % pageSize == 0 ? (totalCount / pageSize) : (totalCount / pageSize + 1);
        selectSapCloudResponse.setContent(parseSapCloudProductResponse(response));
        selectSapCloudResponse.setPages(totalPages);
        selectSapCloudResponse.setPageIndex(pageIndex);
        selectSapCloudResponse.setPageSize(pageSize);
        selectSapCloudResponse.setTotal(totalCount);

        return selectSapCloudResponse;
    }

    /**
     * Being the only constructor, this is what the container uses to inject the config.
     */
    public SapCloudProductClient(final SapCloudConfig sapCloudConfig) {
        this.sapCloudConfig = sapCloudConfig;
    }
}
