/*
 * Holds one SAP partner-function entry: a customer code, its partner function and the partner's
 * customer number.
 */
package com.valsalin.integration.sap.client.model.response;

import lombok.Data;

@Data
public class SapCloudCustomerSalesAreaPartnerFunction {

    /**
     * 业务合作伙伴编码
     */
    private String customer;


    /**
     * 合作伙伴功能
     */
    private String partnerFunction;

    /**
     * 业务合作伙伴客户
     */
    private String bpCustomerNumber;
}
