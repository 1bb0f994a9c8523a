/*
 * Queries customer master data, credit rows and account-balance rows from an SAP Cloud OData
 * service and turns the JSON into response models. Each query builds an OData path with a private
 * builder and sends it through the inherited HTTP GET helper, using the URLs and credentials from
 * SapCloudConfig. It then parses the d.results array. While parsing a customer's sales areas, the
 * code calls selectSapCustomerByCode again for every ship-to partner other than the customer
 * itself, so one request can fan out into nested requests; a per-thread set of codes in flight
 * stops a cycle. selectCustomerMoney combines the account and credit queries into balances, and
 * selectCustomerRemainMoney reads one figure from that result.
 */
package com.valsalin.integration.sap.client.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.valsalin.integration.sap.client.SapCloudClient;
import com.valsalin.integration.sap.client.SapCloudResources;
import com.valsalin.integration.sap.client.config.SapCloudConfig;
import com.valsalin.integration.sap.client.model.response.SapCloudCustomerAccountResponse;
import com.valsalin.integration.sap.client.model.response.SapCloudCustomerBusinessPartnerAddress;
import com.valsalin.integration.sap.client.model.response.SapCloudCustomerBusinessPartnerAddressMobileNumber;
import com.valsalin.integration.sap.client.model.response.SapCloudCustomerCompany;
import com.valsalin.integration.sap.client.model.response.SapCloudCustomerCreditResponse;
import com.valsalin.integration.sap.client.model.response.SapCloudCustomerMoney;
import com.valsalin.integration.sap.client.model.response.SapCloudCustomerSalesArea;
import com.valsalin.integration.sap.client.model.response.SapCloudCustomerSalesAreaPartnerFunction;
import com.valsalin.integration.sap.client.model.response.SapCloudCustomerSubject;
import com.valsalin.integration.sap.client.model.response.SelectSapCloudResponse;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Spring registers a shared instance of this client, and the HTTP GET call and the total-count
 * parsing used for paging come from SapCloudClient.
 */
@Component
public class SapCloudCustomerClient extends SapCloudClient {

    private static final Logger log = LoggerFactory.getLogger(SapCloudCustomerClient.class);

    /**
     * Supplies the customer, credit and account base URLs plus the user name and password that go
     * with every request.
     */
    private final SapCloudConfig sapCloudConfig;

    /**
     * 当前线程正在查询的客户编码，送达方互相引用时不再重复查询
     */
    private final ThreadLocal<Set<String>> lookupCustomerCodes = ThreadLocal.withInitial(HashSet::new);

    /**
     * Builds a path that expands the same nested nodes as the single-customer query, filters by a
     * change window and a fixed grouping code, and pages with $top and $skip. A bound matches when
     * either LastChangeDate or CreationDate is on its side, so a record created in the window but
     * never changed still qualifies. A null bound is left out, and the grouping clause is always
     * present.
     */
    private String buildSelectCustomerListCallPath(Date lastChangeBeginDate, Date lastChangeEndDate, int pageIndex, int pageSize) {
        StringBuilder sb = new StringBuilder();
        sb.append("A_BusinessPartner?$expand=");
        sb.append("to_Customer,");
        sb.append("to_Customer/to_CustomerSalesArea,");
        sb.append("to_Customer/to_CustomerSalesArea/to_PartnerFunction,");
        sb.append("to_Customer/to_CustomerCompany,");
        sb.append("to_BusinessPartnerAddress,");
        sb.append("to_BusinessPartnerAddress/to_MobilePhoneNumber");
        sb.append("&$filter=");
        StringBuilder sbFilter = new StringBuilder();
        if (lastChangeBeginDate != null) {
            sbFilter.append("(LastChangeDate ge datetime'");
            // FastDateFormat.getInstance with only a pattern uses the default time zone, so each
            // bound is the JVM's local time written as an OData datetime literal without a zone.
            sbFilter.append(FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss").format(lastChangeBeginDate));
            sbFilter.append("' or CreationDate ge datetime'");
            sbFilter.append(FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss").format(lastChangeBeginDate));
            sbFilter.append("')");
        }
        if (lastChangeEndDate != null) {
            // The and is added only when the begin clause was written; with both bounds null the
            // filter becomes just the grouping clause.
            if (StringUtils.isNotEmpty(sbFilter.toString())) {
                sbFilter.append(" and ");
            }
            sbFilter.append("(LastChangeDate le datetime'");
            sbFilter.append(FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss").format(lastChangeEndDate));
            sbFilter.append("' or CreationDate le datetime'");
            sbFilter.append(FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss").format(lastChangeEndDate));
            sbFilter.append("')");
        }
        if (StringUtils.isNotEmpty(sbFilter.toString())) {
            sbFilter.append(" and ");
        }
        sbFilter.append("(BusinessPartnerGrouping eq 'C001')");
        sb.append(sbFilter);
        // Pages are 1-based: pageIndex 3 with pageSize 20 gives $skip=40 and $top=20, which
        // selects rows 41 to 60.
        int skip = (pageIndex - 1) * pageSize;
        sb.append("&$top=").append(pageSize);
        sb.append("&$skip=").append(skip);
        // The OData $inlinecount=allpages option asks the service to report the total matching
        // count next to the page, which the list method reads to work out page totals.
        sb.append("&$inlinecount=allpages");
        return sb.toString();
    }

    // 转义 OData 字符串字面量中的单引号
    private String escapeODataLiteral(String value) {
        // Doubling quotes keeps a value inside its OData string literal, so O'Brien becomes
        // O''Brien. A null value comes back null from StringUtils.replace and then shows up as the
        // text null once concatenated into a path.
        return StringUtils.replace(value, "'", "''");
    }

    private String buildSelectCustomerByCodeCallPath(String customerCode) {
        // Filters on the exact BusinessPartner key and uses the same expansions as the list query,
        // so parseSapCloudCustomerResponse reads both kinds of response the same way.
        return "A_BusinessPartner?$expand=to_Customer,to_Customer/to_CustomerSalesArea,to_Customer/to_CustomerSalesArea/to_PartnerFunction,to_Customer/to_CustomerCompany,to_BusinessPartnerAddress,to_BusinessPartnerAddress/to_MobilePhoneNumber&$filter=BusinessPartner eq '" + escapeODataLiteral(customerCode) + "'";
    }

    private String buildSelectCustomerCreditCallPath(String companyCode, String customerCode) {
        // The credit service is queried with three zero characters placed before the escaped code,
        // so 12345 becomes 00012345, while the account query uses the code as given.
        String parsedCustomerCode = "000" + escapeODataLiteral(customerCode);
        return "xyck?$filter=BusinessPartner eq '" + parsedCustomerCode + "' and CreditSegment eq '" + escapeODataLiteral(companyCode) + "'";
    }

    /***
     * @param companyCode companyCode
     * @param customerCode customerCode
     * @return String
     */
    private String buildSelectCustomerAccountMoneyCallPath(String companyCode, String customerCode) {
        // Selects every account line for one company code and customer, and selectCustomerMoney
        // totals these rows by GL account.
        return "YY1_ZFICO002?$filter=CompanyCode eq '" + escapeODataLiteral(companyCode) + "' and Customer eq '" + escapeODataLiteral(customerCode) + "'";
    }

    /**
     * Builds one entry per sales area under to_Customer/to_CustomerSalesArea and returns an empty
     * list whenever a level is missing. Each entry carries only ship-to partner functions, plus a
     * fresh parse of the customer's own addresses with the addresses of each ship-to customer
     * appended. Those come from selectSapCustomerByCode, which makes an HTTP request and parses
     * recursively, so parsing one customer can issue many requests.
     */
    private List<SapCloudCustomerSalesArea> parseSapCloudCustomerSalesArea(JSONObject customerJsonObj) {
        List<SapCloudCustomerSalesArea> salesAreaList = new ArrayList<>();
        JSONObject toCustomerJsonObj = customerJsonObj.getJSONObject("to_Customer");
        if (toCustomerJsonObj == null) {
            return salesAreaList;
        }
        JSONObject toCustomerSalesAreaJsonObj = toCustomerJsonObj.getJSONObject("to_CustomerSalesArea");
        if (toCustomerSalesAreaJsonObj == null) {
            return salesAreaList;
        }
        JSONArray resultsArray = toCustomerSalesAreaJsonObj.getJSONArray("results");
        if (CollectionUtils.isEmpty(resultsArray)) {
            return salesAreaList;
        }
        for (int index = 0; index < resultsArray.size(); index++) {
            JSONObject salesAreaJson = resultsArray.getJSONObject(index);
            SapCloudCustomerSalesArea customerSalesArea = new SapCloudCustomerSalesArea();
            customerSalesArea.setCustomer(salesAreaJson.getString("Customer"));
            customerSalesArea.setCustomerGroup(salesAreaJson.getString("CustomerGroup"));
            customerSalesArea.setSalesOrganization(salesAreaJson.getString("SalesOrganization"));
            customerSalesArea.setDistributionChannel(salesAreaJson.getString("DistributionChannel"));
            customerSalesArea.setSalesOffice(salesAreaJson.getString("SalesOffice"));
            customerSalesArea.setSalesGroup(salesAreaJson.getString("SalesGroup"));
            customerSalesArea.setSupplyingPlant(salesAreaJson.getString("SupplyingPlant"));
            customerSalesArea.setShippingCondition(salesAreaJson.getString("ShippingCondition"));
            customerSalesArea.setPartnerFunctionList(parseSapCloudCustomerPartnerFunction(salesAreaJson));
            // Addresses are parsed again for each sales area so every area owns a separate list,
            // and appending partner addresses to one area leaves the other areas unchanged.
            customerSalesArea.setCustomerAddresseList(parseSapCloudCustomerAddress(customerJsonObj));
            // Leaves a list that the ship-to merge can append to even when the customer has no
            // addresses.
            if (CollectionUtils.isEmpty(customerSalesArea.getCustomerAddresseList())) {
                customerSalesArea.setCustomerAddresseList(new ArrayList<>());
            }
            // 合并送达方客户的地址
            if (CollectionUtils.isNotEmpty(customerSalesArea.getPartnerFunctionList())) {
                for (SapCloudCustomerSalesAreaPartnerFunction partnerFunction : customerSalesArea.getPartnerFunctionList()) {
                    // A partner that is the customer itself is skipped, since its addresses are
                    // already in the list.
                    if (StringUtils.equalsIgnoreCase(customerSalesArea.getCustomer(), partnerFunction.getBpCustomerNumber())) {
                        continue;
                    }
                    // The nested lookup returns null on a failed request. It returns an empty
                    // subject when nothing matches or when the code is already being looked up on
                    // this thread, and in all these cases nothing is appended.
                    SapCloudCustomerSubject relateCustomerSubject = selectSapCustomerByCode(partnerFunction.getBpCustomerNumber());
                    if (relateCustomerSubject != null && CollectionUtils.isNotEmpty(relateCustomerSubject.getCustomerAddressList())) {
                        customerSalesArea.getCustomerAddresseList().addAll(relateCustomerSubject.getCustomerAddressList());
                    }
                }
            }
            // Areas whose distribution channel equals 10 are dropped only after their partner
            // lookups have already run. The comparison ignores case, and an area with a null
            // channel is kept.
            if (!StringUtils.equalsIgnoreCase(customerSalesArea.getDistributionChannel(), "10")) {
                salesAreaList.add(customerSalesArea);
            }
        }
        return salesAreaList;
    }

    /**
     * Reads the to_PartnerFunction rows of one sales area into beans and returns an empty list
     * when the node or its results are absent. Later code uses only the BPCustomerNumber of the
     * kept rows, as the code for the nested lookup.
     */
    private List<SapCloudCustomerSalesAreaPartnerFunction> parseSapCloudCustomerPartnerFunction(JSONObject customerSalesAreaJson) {
        List<SapCloudCustomerSalesAreaPartnerFunction> partnerFunctionList = new ArrayList<>();
        JSONObject toPartnerFunctionJson = customerSalesAreaJson.getJSONObject("to_PartnerFunction");
        if (toPartnerFunctionJson == null) {
            return partnerFunctionList;
        }
        JSONArray resultsArray = toPartnerFunctionJson.getJSONArray("results");
        if (CollectionUtils.isEmpty(resultsArray)) {
            return partnerFunctionList;
        }
        for (int index = 0; index < resultsArray.size(); index++) {
            JSONObject partnerFunctionDetailJson = resultsArray.getJSONObject(index);
            SapCloudCustomerSalesAreaPartnerFunction partnerFunction = new SapCloudCustomerSalesAreaPartnerFunction();
            partnerFunction.setCustomer(partnerFunctionDetailJson.getString("Customer"));
            partnerFunction.setPartnerFunction(partnerFunctionDetailJson.getString("PartnerFunction"));
            partnerFunction.setBpCustomerNumber(partnerFunctionDetailJson.getString("BPCustomerNumber"));
            // 只保留送达方(SH)的伙伴功能
            if (StringUtils.equalsIgnoreCase("SH", partnerFunction.getPartnerFunction())) {
                partnerFunctionList.add(partnerFunction);
            }
        }
        return partnerFunctionList;
    }

    /**
     * @param customerJsonObj customerJsonObj
     * @return 客户地址
     */
    private List<SapCloudCustomerBusinessPartnerAddress> parseSapCloudCustomerAddress(JSONObject customerJsonObj) {
        List<SapCloudCustomerBusinessPartnerAddress> addressList = new ArrayList<>();
        // Unlike the sales-area and company parsers, this one does not check for a missing
        // to_BusinessPartnerAddress node or results array. Either gap throws a
        // NullPointerException, which selectSapCustomerByCode logs and turns into null, and which
        // the list query lets propagate.
        JSONArray addressArray = customerJsonObj.getJSONObject("to_BusinessPartnerAddress").getJSONArray("results");
        for (int index = 0; index < addressArray.size(); index++) {
            JSONObject addressJson = addressArray.getJSONObject(index);
            SapCloudCustomerBusinessPartnerAddress customerAddress = new SapCloudCustomerBusinessPartnerAddress();
            customerAddress.setBusinessPartner(addressJson.getString("BusinessPartner"));
            String addressId = addressJson.getString("AddressID");
            customerAddress.setAddressID(addressId);
            // Street and suffix are joined with no separator into the suffix field, and when one
            // of them is absent, string concatenation writes the text null in its place.
            String addressName = addressJson.getString("StreetName") + addressJson.getString("AdditionalStreetSuffixName");
            customerAddress.setAdditionalStreetSuffixName(addressName);
            customerAddress.setCareOfName(addressJson.getString("CareOfName"));
            customerAddress.setCityName(addressJson.getString("CityName"));
            customerAddress.setCountry(addressJson.getString("Country"));
            customerAddress.setRegion(addressJson.getString("Region"));
            // 按地址ID从 to_MobilePhoneNumber 中取电话
            List<SapCloudCustomerBusinessPartnerAddressMobileNumber> mobileNumberList = parseSapCloudCustomerAddressMobile(addressJson);
            // When several numbers carry the same address ID, the last one in the results wins;
            // when none match, the phone stays unset.
            for (SapCloudCustomerBusinessPartnerAddressMobileNumber addressMobileNumber : mobileNumberList) {
                if (StringUtils.equalsIgnoreCase(addressMobileNumber.getAddressID(), addressId)) {
                    customerAddress.setPhoneNumber(addressMobileNumber.getPhoneNumber());
                }
            }
            addressList.add(customerAddress);
        }
        return addressList;
    }

    /**
     * @param addressJsonObj addressJsonObj
     * @return 客户电话地址
     */
    private List<SapCloudCustomerBusinessPartnerAddressMobileNumber> parseSapCloudCustomerAddressMobile(JSONObject addressJsonObj) {
        List<SapCloudCustomerBusinessPartnerAddressMobileNumber> contactList = new ArrayList<>();
        // A missing to_MobilePhoneNumber node or results array throws here, just as a missing
        // address node does in the caller.
        JSONArray mobilePhoneNumberJson = addressJsonObj.getJSONObject("to_MobilePhoneNumber").getJSONArray("results");
        for (int index = 0; index < mobilePhoneNumberJson.size(); index++) {
            JSONObject contactJson = mobilePhoneNumberJson.getJSONObject(index);
            SapCloudCustomerBusinessPartnerAddressMobileNumber customerContact = new SapCloudCustomerBusinessPartnerAddressMobileNumber();
            customerContact.setPhoneNumber(contactJson.getString("PhoneNumber"));
            customerContact.setAddressID(contactJson.getString("AddressID"));
            contactList.add(customerContact);
        }
        return contactList;
    }

    /**
     * Copies each company-code row under to_Customer/to_CustomerCompany, including the custom YY1
     * fields, as strings without conversion, and returns an empty list when any level is missing.
     */
    private List<SapCloudCustomerCompany> parseSapCloudCustomerConfig(JSONObject customerJsonObj) {
        List<SapCloudCustomerCompany> customerConfigList = new ArrayList<>();
        JSONObject toCustomerJsonObj = customerJsonObj.getJSONObject("to_Customer");
        if (toCustomerJsonObj == null) {
            return customerConfigList;
        }
        JSONObject toCompanyJsonObj = toCustomerJsonObj.getJSONObject("to_CustomerCompany");
        if (toCompanyJsonObj == null) {
            return customerConfigList;
        }
        JSONArray resultsArray = toCompanyJsonObj.getJSONArray("results");
        if (CollectionUtils.isEmpty(resultsArray)) {
            return customerConfigList;
        }
        for (int index = 0; index < resultsArray.size(); index++) {
            JSONObject companyInfoJsonObj = resultsArray.getJSONObject(index);
            SapCloudCustomerCompany customerConfig = new SapCloudCustomerCompany();
            customerConfig.setCustomer(companyInfoJsonObj.getString("Customer"));
            customerConfig.setCompanyCode(companyInfoJsonObj.getString("CompanyCode"));
            customerConfig.setYY1_MOQ_JE_cco(companyInfoJsonObj.getString("YY1_MOQ_JE_cco"));
            customerConfig.setYY1_YWY_cco(companyInfoJsonObj.getString("YY1_YWY_cco"));
            customerConfig.setYY1_FLSYBL_cco(companyInfoJsonObj.getString("YY1_FLSYBL_cco"));
            customerConfig.setYY1_YFQGZ_cco(companyInfoJsonObj.getString("YY1_YFQGZ_cco"));
            customerConfig.setYY1_LTTS_cco(companyInfoJsonObj.getString("YY1_LTTS_cco"));
            customerConfig.setYY1_FHKCDD_cco(companyInfoJsonObj.getString("YY1_FHKCDD_cco"));

            customerConfig.setPaymentTerms(companyInfoJsonObj.getString("PaymentTerms"));
            customerConfig.setReconciliationAccount(companyInfoJsonObj.getString("ReconciliationAccount"));

            customerConfigList.add(customerConfig);
        }
        return customerConfigList;
    }

    /**
     * Parses the OData d.results array of business partners. Each partner gets its sales areas
     * with merged ship-to addresses, its company rows and its own address list. A partner whose
     * sales-area list comes back empty, for example because every area was in the dropped channel,
     * is left out, so a page can hold fewer entries than its size.
     */
    private List<SapCloudCustomerSubject> parseSapCloudCustomerResponse(String responseValue) {
        List<SapCloudCustomerSubject> customerInfoList = new ArrayList<>();
        JSONObject customerResponseJson = JSONObject.parseObject(responseValue);
        JSONArray customerArray = customerResponseJson.getJSONObject("d").getJSONArray("results");
        for (int index = 0; index < customerArray.size(); index++) {
            SapCloudCustomerSubject customerInfo = new SapCloudCustomerSubject();
            JSONObject customerObj = customerArray.getJSONObject(index);
            customerInfo.setBusinessPartner(customerObj.getString("BusinessPartner"));
            customerInfo.setCustomer(customerObj.getString("Customer"));
            customerInfo.setBusinessPartnerGrouping(customerObj.getString("BusinessPartnerGrouping"));
            customerInfo.setBusinessPartnerName(customerObj.getString("BusinessPartnerName"));
            customerInfo.setLastChangeDate(customerObj.getString("LastChangeDate"));
            customerInfo.setLastChangeTime(customerObj.getString("LastChangeTime"));
            customerInfo.setCustomerSalesAreaList(parseSapCloudCustomerSalesArea(customerObj));
            customerInfo.setCustomerConfigList(parseSapCloudCustomerConfig(customerObj));
            // A nested lookup contributes only this own-address list, so addresses of a ship-to
            // customer's own ship-to partners are not carried up, although they are still fetched
            // while that customer is parsed.
            customerInfo.setCustomerAddressList(parseSapCloudCustomerAddress(customerObj));
            if (CollectionUtils.isNotEmpty(customerInfo.getCustomerSalesAreaList())) {
                customerInfoList.add(customerInfo);
            }
        }
        return customerInfoList;
    }

    private List<SapCloudCustomerCreditResponse> parseSapCloudCustomerCreditResponse(String responseValue) {
        JSONObject customerCreditResponseJson = JSONObject.parseObject(responseValue);
        JSONArray customerArray = customerCreditResponseJson.getJSONObject("d").getJSONArray("results");
        // Serializes the results array back to text and lets fastjson bind each row to the bean by
        // property name.
        return JSONArray.parseArray(customerArray.toJSONString(), SapCloudCustomerCreditResponse.class);
    }

    private List<SapCloudCustomerAccountResponse> parseSapCloudCustomerAccountResponse(String responseValue) {
        JSONObject customerAccountResponseJson = JSONObject.parseObject(responseValue);
        JSONArray customerArray = customerAccountResponseJson.getJSONObject("d").getJSONArray("results");
        return JSONArray.parseArray(customerArray.toJSONString(), SapCloudCustomerAccountResponse.class);
    }

    /**
     * Returns the first match, or an empty subject when nothing matches, or null when the request
     * or parsing throws. It is also called while parsing ship-to partners, so one lookup can
     * trigger further lookups; a customer already being looked up on this thread gives an empty
     * subject, so a cycle of ship-to partners ends.
     */
    public SapCloudCustomerSubject selectSapCustomerByCode(String customerCode) {
        // Set.add returns false when this thread already has a lookup of this code on its stack,
        // which happens when ship-to partners refer back in a cycle such as A to B to A.
        if (!lookupCustomerCodes.get().add(customerCode)) {
            return new SapCloudCustomerSubject();
        }
        String callPath = buildSelectCustomerByCodeCallPath(customerCode);
        if (log.isDebugEnabled()) {
            log.debug("selectSapCustomerByCode.Path={}", callPath);
        }
        try {
            // The try covers both the request and the parsing, so an exception from either ends as
            // a logged null instead of propagating.
            String response = callHttpGetMethod(sapCloudConfig.getCustomerUrl(), callPath, sapCloudConfig.getUserName(), sapCloudConfig.getPassword());
            if (log.isDebugEnabled()) {
                log.debug("CallCustomerMethod.Response={}", response);
            }
            List<SapCloudCustomerSubject> customerSubjectList = parseSapCloudCustomerResponse(response);
            if (CollectionUtils.isNotEmpty(customerSubjectList)) {
                return customerSubjectList.get(0);
            }
            return new SapCloudCustomerSubject();
        } catch (Exception ex) {
            log.error("selectSapCustomerByCode.Exception" , ex);
            return null;
        } finally {
            // Removing the code in finally takes it out of the set after success, failure or the
            // empty-result return. A later lookup of the same code on this thread, including a
            // second ship-to entry for the same partner in one parse, therefore makes a real
            // request again.
            lookupCustomerCodes.get().remove(customerCode);
        }
    }

    /**
     * 根据时间获取所有客户的数据
     *
     * @param lastChangeBeginDate lastChangeBeginDate
     * @param lastChangeEndDate   lastChangeEndDate
     * @param pageIndex           pageIndex
     * @param pageSize            pageSize
     * @return SAP响应结构
     */
    public SelectSapCloudResponse<List<SapCloudCustomerSubject>> selectSapCloudCustomerList(Date lastChangeBeginDate, Date lastChangeEndDate, int pageIndex, int pageSize) {
        // Pages start at 1, since pageIndex 0 would make the skip negative. pageSize is not
        // checked here, yet it reaches the page-count division below.
        if (pageIndex <= 0) {
            throw new IllegalArgumentException("PageIndex需要大于0，请检查");
        }
        String callPath = buildSelectCustomerListCallPath(lastChangeBeginDate, lastChangeEndDate, pageIndex, pageSize);
        if (log.isDebugEnabled()) {
            log.debug("SapCustomerClient.Path={}", callPath);
        }
        System.out.println(callPath);
        String response = callHttpGetMethod(sapCloudConfig.getCustomerUrl(), callPath, sapCloudConfig.getUserName(), sapCloudConfig.getPassword());
        if (log.isDebugEnabled()) {
            log.debug("CallCustomerMethod.Response={}", response);
        }
        SelectSapCloudResponse<List<SapCloudCustomerSubject>> sapCloudResponse = new SelectSapCloudResponse<>();
        //获取数据 总数 和总页数
        int totalCount = parseResponseTotalCount(response);
        // Ceiling division: 45 rows with pageSize 20 give 45 % 20 = 5, so 2 + 1 = 3 pages, while
        // 40 rows give exactly 2. A pageSize of zero makes the modulo throw ArithmeticException.
        int totalPages = (totalCount % pageSize) == 0 ? totalCount / pageSize : (totalCount / pageSize) + 1;
        sapCloudResponse.setCode(SapCloudResources.SAP_CLOUD_RESPONSE_SUCCESS);
        // Content is filtered after paging, so its size can be below pageSize even on a full page,
        // while the total still counts every matching partner.
        sapCloudResponse.setContent(parseSapCloudCustomerResponse(response));
        sapCloudResponse.setPages(totalPages);
        sapCloudResponse.setPageIndex(pageIndex);
        sapCloudResponse.setPageSize(pageSize);
        sapCloudResponse.setTotal(totalCount);
        return sapCloudResponse;
    }

    /**
     * @param customerCode customerCode
     * @return 获取剩余总余额
     */
    public BigDecimal selectCustomerRemainMoney(String customerCode) {
        SelectSapCloudResponse<SapCloudCustomerMoney> customerMoneyResponse = selectCustomerMoney(customerCode);
        // Returns null unless success() holds on the money response.
        return customerMoneyResponse.success() ? customerMoneyResponse.getContent().getCustomerTotalRemainMoney() : null;
    }

    /**
     * 获取客户的信用额度
     *
     * @param companyCode  companyCode
     * @param customerCode customerCode
     * @return customerCreditValue
     */
    private SelectSapCloudResponse<List<SapCloudCustomerCreditResponse>> selectCustomerCredit(String companyCode, String customerCode) {
        // Wraps the credit rows as one page whose size and total equal the row count, and any
        // exception from the request or the parse is not caught here.
        String selectCustomerCreditPath = buildSelectCustomerCreditCallPath(companyCode, customerCode);
        String response = callHttpGetMethod(sapCloudConfig.getSelectCustomerCreditUrl(), selectCustomerCreditPath, sapCloudConfig.getUserName(), sapCloudConfig.getPassword());
        List<SapCloudCustomerCreditResponse> customerCreditResponseList = parseSapCloudCustomerCreditResponse(response);
        SelectSapCloudResponse<List<SapCloudCustomerCreditResponse>> sapCloudResponse = new SelectSapCloudResponse<>();
        sapCloudResponse.setCode(SapCloudResources.SAP_CLOUD_RESPONSE_SUCCESS);
        sapCloudResponse.setPages(1);
        sapCloudResponse.setPageIndex(1);
        sapCloudResponse.setContent(customerCreditResponseList);
        sapCloudResponse.setPageSize(sapCloudResponse.getContent().size());
        sapCloudResponse.setTotal(sapCloudResponse.getContent().size());
        return sapCloudResponse;
    }

    /**
     * 获取客户的账户余额明细
     *
     * @param companyCode  companyCode
     * @param customerCode customerCode
     * @return 账户余额明细
     */
    private SelectSapCloudResponse<List<SapCloudCustomerAccountResponse>> selectCustomerAccount(String companyCode, String customerCode) {
        // Uses the same single-page wrapping as the credit query, over the account lines for one
        // company and customer.
        String selectCustomerAccountPath = buildSelectCustomerAccountMoneyCallPath(companyCode, customerCode);
        String response = callHttpGetMethod(sapCloudConfig.getSelectCustomerAccountUrl(), selectCustomerAccountPath, sapCloudConfig.getUserName(), sapCloudConfig.getPassword());
        List<SapCloudCustomerAccountResponse> customerAccountResponseList = parseSapCloudCustomerAccountResponse(response);
        SelectSapCloudResponse<List<SapCloudCustomerAccountResponse>> sapCloudResponse = new SelectSapCloudResponse<>();
        sapCloudResponse.setCode(SapCloudResources.SAP_CLOUD_RESPONSE_SUCCESS);
        sapCloudResponse.setPages(1);
        sapCloudResponse.setPageIndex(1);
        sapCloudResponse.setContent(customerAccountResponseList);
        sapCloudResponse.setPageSize(sapCloudResponse.getContent().size());
        sapCloudResponse.setTotal(sapCloudResponse.getContent().size());
        return sapCloudResponse;
    }

    /**
     * 获取用户的金額数据
     *
     * @param customerCode customerCode
     * @return 客户金额数据
     */
    public SelectSapCloudResponse<SapCloudCustomerMoney> selectCustomerMoney(String customerCode) {
        SelectSapCloudResponse<SapCloudCustomerMoney> selectSapCloudResponse = new SelectSapCloudResponse<>();
        // StringUtils.split drops empty tokens, so A-B-C-D passes while A--C-D yields three tokens
        // and gets the error response. Only the first segment, the customer, and the second, the
        // company code, are used.
        String[] codeArray = StringUtils.split(customerCode, "-");
        if (ArrayUtils.getLength(codeArray) != 4) {
            selectSapCloudResponse.setCode(SapCloudResources.SAP_CLOUD_RESPONSE_ERROR);
            selectSapCloudResponse.setError("客户编码规则非法，请确认编码规则是否为4段组成！");
            return selectSapCloudResponse;
        }
        // 获取客户的信息
        String parsedCustomerCode = codeArray[0];
        String companyCode = codeArray[1];
        // Both queries always run, one after the other. Either may return no rows, which leaves
        // the matching money fields null until the defaults below.
        SelectSapCloudResponse<List<SapCloudCustomerAccountResponse>> customerAccountResponse = selectCustomerAccount(companyCode, parsedCustomerCode);
        SelectSapCloudResponse<List<SapCloudCustomerCreditResponse>> customerCreditResponse = selectCustomerCredit(companyCode, parsedCustomerCode);
        SapCloudCustomerMoney customerMoney = new SapCloudCustomerMoney();
        if (customerAccountResponse.success() && CollectionUtils.isNotEmpty(customerAccountResponse.getContent())) {
            BigDecimal goodsRemainMoney = BigDecimal.ZERO;
            BigDecimal expenseAccountRemainMoney = BigDecimal.ZERO;
            for (SapCloudCustomerAccountResponse customerAccount : customerAccountResponse.getContent()) {
                // Each line is rounded toward positive infinity to two places and then negated, so
                // -100.005 becomes -100.00 and then 100.00, and a negative posting counts as a
                // positive remaining amount.
                BigDecimal amount = customerAccount.getAmountInCompanyCodeCurrency().setScale(2, RoundingMode.CEILING);
                amount = amount.multiply(BigDecimal.valueOf(-1));
                // Lines on this one fixed GL account add up into the goods balance, and lines on
                // any other account, including a null account, add up into the expense balance.
                if (StringUtils.equalsIgnoreCase("0022050102", customerAccount.getGLAccount())) {
                    goodsRemainMoney = goodsRemainMoney.add(amount).setScale(2, RoundingMode.CEILING);
                } else {
                    expenseAccountRemainMoney = expenseAccountRemainMoney.add(amount).setScale(2, RoundingMode.CEILING);
                }
            }
            customerMoney.setGoodsAccountRemainMoney(goodsRemainMoney);
            customerMoney.setExpenseAccountRemainMoney(expenseAccountRemainMoney);
        }
        if (customerCreditResponse.success() && CollectionUtils.isNotEmpty(customerCreditResponse.getContent())) {
            // The credit limit comes from the first row only, while exposure amounts are summed
            // over all rows, and each step rounds up to two places.
            BigDecimal creditMoney = customerCreditResponse.getContent().get(0).getCustomercreditlimitamount().setScale(2, RoundingMode.CEILING);
            customerMoney.setCustomerCreditLimitMoney(creditMoney);
            BigDecimal totalOutstandingMoney = BigDecimal.ZERO;
            for (SapCloudCustomerCreditResponse customerCreditValue : customerCreditResponse.getContent()) {
                BigDecimal exposureAmount = customerCreditValue.getExposureAmount().setScale(2, RoundingMode.CEILING);
                totalOutstandingMoney = totalOutstandingMoney.add(exposureAmount).setScale(2, RoundingMode.CEILING);
            }
            customerMoney.setOutstandingSalesBillMoney(totalOutstandingMoney);
        }
        // 防止没有
        if (customerMoney.getGoodsAccountRemainMoney() == null) {
            customerMoney.setGoodsAccountRemainMoney(BigDecimal.ZERO);
        }
        if (customerMoney.getExpenseAccountRemainMoney() == null) {
            customerMoney.setExpenseAccountRemainMoney(BigDecimal.ZERO);
        }
        if (customerMoney.getOutstandingSalesBillMoney() == null) {
            customerMoney.setOutstandingSalesBillMoney(BigDecimal.ZERO);
        }
        if (customerMoney.getCustomerCreditLimitMoney() == null) {
            customerMoney.setCustomerCreditLimitMoney(BigDecimal.ZERO);
        }
        if (customerMoney.getAccountTotalRemainMoney() == null) {
            customerMoney.setAccountTotalRemainMoney(BigDecimal.ZERO);
        }
        // 计算当前剩余金額
        BigDecimal goodsAccountRemainMoney = customerMoney.getGoodsAccountRemainMoney();
        BigDecimal expenseAccountRemainMoney = customerMoney.getExpenseAccountRemainMoney();
        BigDecimal outstandingSalesBillMoney = customerMoney.getOutstandingSalesBillMoney();
        BigDecimal customerCreditLimitMoney = customerMoney.getCustomerCreditLimitMoney();
        // accountTotal = goods + expense - outstanding, and customerTotal = creditLimit +
        // accountTotal. For example, goods 500.00, expense 50.00, outstanding 200.00 and limit
        // 1000.00 give 350.00 and 1350.00.
        BigDecimal accountTotalRemainMoney = BigDecimal.ZERO.add(goodsAccountRemainMoney).add(expenseAccountRemainMoney).subtract(outstandingSalesBillMoney);
        customerMoney.setAccountTotalRemainMoney(accountTotalRemainMoney);
        BigDecimal customerTotalRemainMoney = BigDecimal.ZERO.add(customerCreditLimitMoney).add(accountTotalRemainMoney);
        customerMoney.setCustomerTotalRemainMoney(customerTotalRemainMoney);
        selectSapCloudResponse.setContent(customerMoney);
        return selectSapCloudResponse;
    }

    /**
     * Spring injects the configuration through this only constructor, and apart from it the
     * instance holds just the per-thread lookup set.
     */
    public SapCloudCustomerClient(final SapCloudConfig sapCloudConfig) {
        this.sapCloudConfig = sapCloudConfig;
    }
}
