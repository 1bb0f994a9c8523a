package com.valsalin.integration.sap.client.model.response;

import java.math.BigDecimal;

import lombok.Data;

/**
 * 客户信用控制接口 响应模型
 */
@Data
public class SapCloudCustomerCreditResponse {

    /**
     * 客户代码
     */
    private String BusinessPartner;

    /**
     * 信贷限额类别
     */
    private String CreditSegment;

    /**
     * 内部行项目号
     */
    private String CreditManagementLineItem;

    /**
     * 风险总额
     */
    private BigDecimal ExposureAmount;

    /**
     * 货币码
     */
    private String Currency;

    /**
     * 信贷限额
     */
    private BigDecimal Customercreditlimitamount;
}
