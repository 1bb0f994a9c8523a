package com.valsalin.integration.sap.client.model.response;

import lombok.Data;

/**
 * SAP创建订单的解析结果
 */
@Data
public class SapCloudCreateOrderResponse {

    /**
     * 是否创建成功
     */
    private boolean success;

    /**
     * 错误信息
     */
    private String errorMsg;

    /**
     * SAP销售订单号
     */
    private String sapSalesOrderId;
}
