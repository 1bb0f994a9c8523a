/*
 * Result of cancelling a sales order, with its item identifiers split into those that succeeded
 * and those that failed.
 */
package com.valsalin.integration.sap.client.model.response;

import lombok.Data;

import java.util.List;

@Data
public class SapCloudCancelOrderResponse {

    private String salesOrderNo;

    private List<String> successOrderItemList;

    private List<String> failedOrderItemList;
}
