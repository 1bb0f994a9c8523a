package com.valsalin.integration.sap.client.model.response;

import lombok.Data;

/**
 * @see 云ERP客户到公司关系表
 */
@Data
public class SapCloudCustomerCompany {

    /**
     * @see 客户编码
     */
    private String customer;

    /**
     * @see 公司代码
     */
    private String companyCode;

    /**
     * @see 限额金额
     */
    private String YY1_MOQ_JE_cco;

    /**
     * @see 默认业务员
     */
    private String YY1_YWY_cco;

    /**
     * @see 反利时预处理比例
     */
    private String YY1_FLSYBL_cco;

    /**
     * @see 允许赊欠跟踪
     */
    private String YY1_YFQGZ_cco;

    /**
     * @see 联塔投税
     */
    private String YY1_LTTS_cco;

    /**
     * @see 返还库存到地点
     */
    private String YY1_FHKCDD_cco;

    /**
     * @see 付款条件
     */
    private String paymentTerms;

    /**
     * @see 总账科目
     */
    private String reconciliationAccount;

}
