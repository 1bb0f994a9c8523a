/*
 * Carries status fields for one sales order line as plain strings, next to payment and delivery
 * status enum fields.
 */
package com.valsalin.integration.sap.client.model.response;

import com.valsalin.integration.sap.client.model.enums.SapCloudOrderDeliveryStatus;
import com.valsalin.integration.sap.client.model.enums.SapCloudPayStatus;
import lombok.Data;

/**
 * 销售订单背景状态信息
 */
@Data
public class SapCloudSelectOrderResponse {
    private String salesDocument;
    /**
     * Together with the sales document, this identifies the order line.
     */
    private String salesDocumentItem;
    private String purchaseOrderByCustomer;
    private String overallSDProcessStatus;
    /**
     * 订单拒绝状态
     */
    private String overallSDDocumentRejectionSts;
    /**
     * Raw status string; this class never derives the delivery status enum from it.
     */
    private String deliveryStatus;
    /**
     * 信用审查状态
     */
    private String totalCreditCheckStatus;
    /**
     * 订单付款状态对照枚举
     */
    private SapCloudPayStatus sapCloudPayStatus;
    /**
     * 订单交货状态对照枚举
     */
    private SapCloudOrderDeliveryStatus sapCloudOrderDeliveryStatus;
}
