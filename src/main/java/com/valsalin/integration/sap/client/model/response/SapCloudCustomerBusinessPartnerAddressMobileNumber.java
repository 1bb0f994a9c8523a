package com.valsalin.integration.sap.client.model.response;

import lombok.Data;

/**
 * 业务合作伙伴地址的电话
 */
@Data
public class SapCloudCustomerBusinessPartnerAddressMobileNumber {

    /**
     * 地址ID
     */
    private String addressID;

    /**
     * 电话
     */
    private String phoneNumber;
}
