package com.valsalin.integration.sap.client.model.response;

import lombok.Data;

import java.util.List;

/**
 * sap信息
 */
@Data
public class SapCloudCustomerSalesArea {

    /**
     * 客户编码
     */
    private String customer;

    /**
     * 客户集团编码
     */
    private String customerGroup;

    /**
     * 销售组织编码
     */
    private String salesOrganization;

    /**
     * 分销渠道编码
     */
    private String distributionChannel;

    /**
     * 销售办事处编码
     */
    private String salesOffice;

    /**
     * 销售小组编码
     */
    private String salesGroup;

    /**
     * 发货工厂编码
     */
    private String supplyingPlant;

    /**
     * 运输条件
     */
    private String shippingCondition;

    /**
     * 合作伙伴功能列表
     */
    private List<SapCloudCustomerSalesAreaPartnerFunction> partnerFunctionList;

    /**
     * 业务合作伙伴地址信息列表
     */
    private List<SapCloudCustomerBusinessPartnerAddress> customerAddresseList;


}
