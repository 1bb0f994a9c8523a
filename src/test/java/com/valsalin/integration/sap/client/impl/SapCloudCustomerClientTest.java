/*
 * Tests the customer client against the fixture: the OData paths it builds for a customer code, a
 * paged change window and a four-part money code, and how it shapes the answers. Each test queues
 * answers in the order the client makes its calls, then checks the recorded calls by index and the
 * returned objects.
 */
package com.valsalin.integration.sap.client.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.core.date.DateUtil;
import com.valsalin.integration.sap.client.SapClientTestSupport;
import com.valsalin.integration.sap.client.model.response.SapCloudCustomerBusinessPartnerAddress;
import com.valsalin.integration.sap.client.model.response.SapCloudCustomerMoney;
import com.valsalin.integration.sap.client.model.response.SapCloudCustomerSalesArea;
import com.valsalin.integration.sap.client.model.response.SapCloudCustomerSubject;
import com.valsalin.integration.sap.client.model.response.SelectSapCloudResponse;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Jobs 1-4: customers, their balances and credit.
 */
class SapCloudCustomerClientTest extends SapClientTestSupport {

    /**
     * Expand clause that every customer query starts with; the assertions append the filter to it.
     */
    private static final String EXPAND = "A_BusinessPartner?$expand=to_Customer,to_Customer/to_CustomerSalesArea,"
            + "to_Customer/to_CustomerSalesArea/to_PartnerFunction,to_Customer/to_CustomerCompany,"
            + "to_BusinessPartnerAddress,to_BusinessPartnerAddress/to_MobilePhoneNumber";

    @Autowired
    private SapCloudCustomerClient customerClient;

    /**
     * Builds one business-partner row with the code in each code field and one company entry,
     * splicing the given sales-area and address rows into their results arrays.
     */
    private static String customer(String code, String salesAreas, String addresses) {
        return """
                {"BusinessPartner":"%s","Customer":"%s","BusinessPartnerGrouping":"C001","BusinessPartnerName":"N-%s",
                 "to_Customer":{"to_CustomerSalesArea":{"results":[%s]},
                   "to_CustomerCompany":{"results":[{"Customer":"%s","CompanyCode":"1010","PaymentTerms":"0001"}]}},
                 "to_BusinessPartnerAddress":{"results":[%s]}}""".formatted(code, code, code, salesAreas, code, addresses);
    }

    @Test
    void customerByCodeMergesShipToAddresses() {
        // Serves the lookup of C'1: a channel-20 sales area with partners SH S2, sh c'1 and SP X9,
        // a channel-10 area, and one address carrying two phone entries.
        answer(results(1, customer("C'1", """
                {"Customer":"C'1","SalesOrganization":"1010","DistributionChannel":"20","to_PartnerFunction":{"results":[
                  {"PartnerFunction":"SH","BPCustomerNumber":"S2"},{"PartnerFunction":"sh","BPCustomerNumber":"c'1"},
                  {"PartnerFunction":"SP","BPCustomerNumber":"X9"}]}},
                {"Customer":"C'1","SalesOrganization":"1010","DistributionChannel":"10"}""", """
                {"BusinessPartner":"C'1","AddressID":"1","StreetName":"Main St ","AdditionalStreetSuffixName":"8","CityName":"Shanghai",
                 "to_MobilePhoneNumber":{"results":[{"AddressID":"1","PhoneNumber":"139"},{"AddressID":"2","PhoneNumber":"111"}]}}""")));
        // Serves the lookup of ship-to partner S2, whose address 5 is expected to join C'1's list.
        answer(results(1, customer("S2", "{\"Customer\":\"S2\",\"DistributionChannel\":\"20\"}", """
                {"BusinessPartner":"S2","AddressID":"5","StreetName":"Dock ","AdditionalStreetSuffixName":"1","to_MobilePhoneNumber":{"results":[]}}""")));

        SapCloudCustomerSubject subject = customerClient.selectSapCustomerByCode("C'1");

        // The single quote in the code is doubled inside the OData literal.
        assertEquals(EXPAND + "&$filter=BusinessPartner eq 'C''1'", CALLS.get(0).path());
        assertEquals("customerUrl", CALLS.get(0).url());
        // only the SH partner that is another customer is looked up
        assertEquals(2, CALLS.size());
        assertTrue(CALLS.get(1).path().endsWith("$filter=BusinessPartner eq 'S2'"));
        assertEquals("C'1", subject.getBusinessPartner());
        assertEquals("1010", subject.getCustomerConfigList().get(0).getCompanyCode());
        List<SapCloudCustomerSalesArea> areas = subject.getCustomerSalesAreaList();
        // Only the channel-20 area is kept; the channel-10 one is dropped.
        assertEquals(1, areas.size());
        assertEquals("20", areas.get(0).getDistributionChannel());
        // Two of the three partner entries sent remain on the kept area.
        assertEquals(2, areas.get(0).getPartnerFunctionList().size());
        List<SapCloudCustomerBusinessPartnerAddress> addresses = areas.get(0).getCustomerAddresseList();
        // Address 1 of C'1 comes first, then address 5 of S2.
        assertEquals(List.of("1", "5"), addresses.stream().map(SapCloudCustomerBusinessPartnerAddress::getAddressID).toList());
        // Street name and suffix are joined, "Main St " plus "8" giving "Main St 8", and stored in
        // the suffix field.
        assertEquals("Main St 8", addresses.get(0).getAdditionalStreetSuffixName());
        // The phone comes from the entry whose AddressID matches the address, 139 rather than 111.
        assertEquals("139", addresses.get(0).getPhoneNumber());
        // The customer's own address list still holds just its one address.
        assertEquals(1, subject.getCustomerAddressList().size());

        // An empty result gives a subject with null fields rather than an exception.
        answer(results(0, ""));
        SapCloudCustomerSubject unknown = customerClient.selectSapCustomerByCode("NONE");
        assertNull(unknown.getBusinessPartner());
        assertNull(unknown.getCustomerSalesAreaList());

        // two customers each the other's ship-to partner: each is looked up once
        CALLS.clear();
        // Extra A and B answers are queued so a client that kept following the pair would still
        // find answers; the count of two calls shows it stops.
        for (int round = 0; round < 3; round++) {
            answer(results(1, customer("A", "{\"DistributionChannel\":\"20\",\"to_PartnerFunction\":{\"results\":[{\"PartnerFunction\":\"SH\",\"BPCustomerNumber\":\"B\"}]}}", "")));
            answer(results(1, customer("B", "{\"DistributionChannel\":\"20\",\"to_PartnerFunction\":{\"results\":[{\"PartnerFunction\":\"SH\",\"BPCustomerNumber\":\"A\"}]}}", "")));
        }
        assertEquals("A", customerClient.selectSapCustomerByCode("A").getBusinessPartner());
        assertEquals(2, CALLS.size());
    }

    @Test
    void customerListIsPagedByWindowAndGrouping() {
        // A total of 101 at 50 per page gives 3 pages, 101/50 rounded up.
        answer(results(101, customer("C1", "{\"Customer\":\"C1\",\"DistributionChannel\":\"20\"}", "")
                + "," + customer("C2", "", "")));

        // Page 3 of size 50 skips 100 rows.
        SelectSapCloudResponse<List<SapCloudCustomerSubject>> response = customerClient.selectSapCloudCustomerList(
                DateUtil.parse("2024-03-01 00:00:00"), DateUtil.parse("2024-03-02 23:59:59"), 3, 50);

        // Each window bound is matched against either the change date or the creation date, and
        // the grouping C001 is added as a fixed clause.
        assertEquals(EXPAND + "&$filter=(LastChangeDate ge datetime'2024-03-01T00:00:00' or CreationDate ge datetime'2024-03-01T00:00:00')"
                + " and (LastChangeDate le datetime'2024-03-02T23:59:59' or CreationDate le datetime'2024-03-02T23:59:59')"
                + " and (BusinessPartnerGrouping eq 'C001')&$top=50&$skip=100&$inlinecount=allpages", CALLS.get(0).path());
        assertTrue(response.success());
        // a customer without a kept sales area is left out
        assertEquals(List.of("C1"), response.getContent().stream().map(SapCloudCustomerSubject::getCustomer).toList());
        assertEquals(3, response.getPages());
        assertEquals(101, response.getTotal());
        assertEquals(3, response.getPageIndex());
        assertEquals(50, response.getPageSize());

        // A null window with page index 0 is rejected before any request, as the unchanged call
        // count shows.
        assertThrows(IllegalArgumentException.class, () -> customerClient.selectSapCloudCustomerList(null, null, 0, 50));
        assertEquals(1, CALLS.size());
    }

    /**
     * Queues, in call order, the account answer and then the credit answer used by both money
     * tests.
     */
    private static void answerAccountAndCredit() {
        answer(results(2, """
                {"GLAccount":"0022050102","AmountInCompanyCodeCurrency":"-1000.004"},
                {"GLAccount":"0011000000","AmountInCompanyCodeCurrency":"-200"}"""));
        answer(results(2, """
                {"Customercreditlimitamount":"5000","ExposureAmount":"100.001"},
                {"Customercreditlimitamount":"9999","ExposureAmount":"199.99"}"""));
    }

    @Test
    void customerMoneySumsBalancesAndCredit() {
        answerAccountAndCredit();

        SelectSapCloudResponse<SapCloudCustomerMoney> response = customerClient.selectCustomerMoney("C'1-1010-20-00");

        // The first part of the money code is used as the customer and the second as the company
        // code.
        assertEquals("YY1_ZFICO002?$filter=CompanyCode eq '1010' and Customer eq 'C''1'", CALLS.get(0).path());
        assertEquals("selectCustomerAccountUrl", CALLS.get(0).url());
        // The credit query puts 000 in front of the customer and uses the company code as credit
        // segment.
        assertEquals("xyck?$filter=BusinessPartner eq '000C''1' and CreditSegment eq '1010'", CALLS.get(1).path());
        assertEquals("selectCustomerCreditUrl", CALLS.get(1).url());
        assertTrue(response.success());
        SapCloudCustomerMoney money = response.getContent();
        // Account 0022050102's -1000.004 becomes 1000.00, sign flipped and rounded to two places;
        // account 0011000000's -200 becomes the expense balance 200.00.
        assertEquals(new BigDecimal("1000.00"), money.getGoodsAccountRemainMoney());
        assertEquals(new BigDecimal("200.00"), money.getExpenseAccountRemainMoney());
        // Exposures 100.001 and 199.99 sum to 300.00 after rounding.
        assertEquals(new BigDecimal("300.00"), money.getOutstandingSalesBillMoney());
        // Only the first credit limit, 5000, is taken; 9999 is not used.
        assertEquals(new BigDecimal("5000.00"), money.getCustomerCreditLimitMoney());
        // 1000.00 + 200.00 - 300.00 = 900.00.
        assertEquals(new BigDecimal("900.00"), money.getAccountTotalRemainMoney());
        // 900.00 + 5000.00 credit limit = 5900.00.
        assertEquals(new BigDecimal("5900.00"), money.getCustomerTotalRemainMoney());

        // A code with fewer than four parts gives code 500 and this message without sending a
        // request, as the count of two calls shows.
        SelectSapCloudResponse<SapCloudCustomerMoney> invalid = customerClient.selectCustomerMoney("C1-1010");
        assertEquals(500, invalid.getCode());
        assertEquals("客户编码规则非法，请确认编码规则是否为4段组成！", invalid.getError());
        assertEquals(2, CALLS.size());
    }

    @Test
    void customerRemainMoneyIsTheTotalOfItsMoney() {
        answerAccountAndCredit();

        // The remaining money is the customer total from the money query; a three-part code gives
        // null.
        assertEquals(new BigDecimal("5900.00"), customerClient.selectCustomerRemainMoney("C1-1010-20-00"));
        assertNull(customerClient.selectCustomerRemainMoney("C1-1010-20"));
    }
}
