package com.valsalin.integration.sap.client.model.response;

import lombok.Data;

/**
 * 业务合作伙伴地址
 */
@Data
public class SapCloudCustomerBusinessPartnerAddress {

    /**
     * 业务合作伙伴编码
     */
    private String businessPartner;

    /**
     * 地址ID
     */
    private String addressID;

    /**
     * 街道及补充地址
     */
    private String additionalStreetSuffixName;

    /**
     * 收货人
     */
    private String careOfName;

    /**
     * 城市
     */
    private String cityName;

    /**
     * 国家
     */
    private String country;

    /**
     * 地区
     */
    private String region;

    /**
     * 电话
     */
    private String phoneNumber;
}
