package com.valsalin.integration.sap.client.model.request;

import lombok.Data;

/**
 * 关闭（取消）订单请求参数
 */
@Data
public class SapCloudCancelOrderRequest {

    /**
     * 订单凭证号
     */
    private String salesOrderNo;

    /**
     * 订单凭证行号
     */
    private String salesOrderItem;

}
