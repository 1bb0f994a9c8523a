package com.valsalin.integration.sap.client.model.response;

import lombok.Data;

/**
 * 商品销售信息
 */
@Data
public class SapCloudProductSalesDelivery {

    /**
     * 物料编码
     */
    private String product;

    /**
     * 销售组织
     */
    private String productSalesOrg;

    /**
     * 分销渠道
     */
    private String productDistributionChnl;

    /**
     * 销售单位
     */
    private String salesMeasureUnit;

    /**
     * 删除标记
     */
    private boolean deleted;
}
