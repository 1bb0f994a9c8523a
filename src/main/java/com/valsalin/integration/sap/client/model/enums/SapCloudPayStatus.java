/*
 * Payment outcomes: succeeded, failed, still in progress, or no payment found.
 */
package com.valsalin.integration.sap.client.model.enums;

public enum SapCloudPayStatus {
    /**
     * 支付成功
     */
    PAY_SUCCESS,
    /**
     * 支付失败
     */
    PAY_FAILED,
    /**
     * 支付中
     */
    PAYING,
    /**
     * 支付未找到
     */
    NOT_FOUND
}
