/*
 * Lombok data carrier describing a signing for a delivered batch of a product on a sales order.
 */
package com.valsalin.integration.sap.client.model.request;

import lombok.Data;

import java.util.Date;

@Data
public class SapCloudSignForSalesOrderRequest {

    private String salesOrder;

    private String deliveryDocument;

    private String batch;

    private String product;

    /**
     * A primitive, so an unset quantity reads as zero rather than null.
     */
    private int quantity;

    private Date signDate;

    private String remark;
}
