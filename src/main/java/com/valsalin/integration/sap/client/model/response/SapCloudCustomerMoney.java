package com.valsalin.integration.sap.client.model.response;

import java.math.BigDecimal;

import lombok.Data;

/**
 * 余额统计接口 响应模型
 */
@Data
public class SapCloudCustomerMoney {


    /**
     * 客户剩余可用余额
     */
    private BigDecimal customerTotalRemainMoney;

    /**
     * 客户信用额度
     */
    private BigDecimal customerCreditLimitMoney;

    /**
     * 门店资金池剩余可用余额
     */
    private BigDecimal accountTotalRemainMoney;

    /**
     * 商品账户余额
     */
    private BigDecimal goodsAccountRemainMoney;

    /**
     * 费用账户余额
     */
    private BigDecimal expenseAccountRemainMoney;

    /**
     * 发票未收款
     */
    private BigDecimal outstandingSalesBillMoney;
}
