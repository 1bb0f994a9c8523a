/*
 * Delivery states of a sales order: waiting, partly delivering, partly delivered, fully delivered,
 * or cancelled.
 */
package com.valsalin.integration.sap.client.model.enums;

public enum SapCloudOrderDeliveryStatus {
    /**
     * 等待送货
     */
    WAITING_DELIVERY,
    /**
     * 部分送货进行中
     */
    PART_DELIVERY_DOING,
    /**
     * 部分送货完毕
     */
    PART_DELIVERY_FINISHED,
    /**
     * 全部送货完毕
     */
    ALL_DELIVERY_FINISHED,
    /**
     * 取消送货
     */
    CANCEL_DELIVERY
}
