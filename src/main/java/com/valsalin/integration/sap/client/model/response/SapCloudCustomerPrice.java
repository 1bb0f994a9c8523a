package com.valsalin.integration.sap.client.model.response;

import com.alibaba.fastjson.annotation.JSONField;
import lombok.Data;

import java.math.BigDecimal;
import java.util.Date;

/**
 * sap信息
 */
@Data
public class SapCloudCustomerPrice {

    /**
     * 条件编号
     */
    private String conditionRecord;

    /**
     * 销售组织
     */
    private String salesOrganization;

    /**
     * 物料（商品编码)
     */
    private String material;

    /**
     * 客户
     */
    private String customer;

    /**
     * 集团客户
     */
    private String customerGroup;

    /**
     * 开始日期
     */
    @JSONField(format = "yyyy-MM-dd HH:mm:ss")
    private Date conditionValidityStartDate;

    /**
     * 结束日期
     */
    @JSONField(format = "yyyy-MM-dd HH:mm:ss")
    private Date conditionValidityEndDate;

    /**
     * 条件表
     */
    private String conditionTable;

    /**
     * 金额
     */
    private BigDecimal conditionRateValue;

    /**
     * 销售单位
     */
    private String conditionRateValueUnit;

    /**
     * 币种
     */
    private String conditionCurrency;

    /**
     * 基本单位
     */
    private String conditionQuantityUnit;

    /**
     * 条件数量
     */
    private int conditionQuantity;
}
