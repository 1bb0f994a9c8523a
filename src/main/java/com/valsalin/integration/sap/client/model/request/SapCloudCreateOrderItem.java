/*
 * Describes one sales order line for fastjson serialization, each field written under the
 * capitalised key named in its JSONField annotation, with the line's pricing nested under
 * to_PricingElement.
 */
package com.valsalin.integration.sap.client.model.request;

import com.alibaba.fastjson.annotation.JSONField;
import lombok.Data;

/**
 * Lombok generates the accessors. Currency starts as CNY, so it is sent even when its setter is
 * never called. Quantity is kept as a string and written exactly as given.
 */
@Data
public class SapCloudCreateOrderItem {

    /**
     * 销售订单项目
     */
    @JSONField(name = "SalesOrderItem")
    private String salesOrderItem;

    /**
     * 物料号
     */
    @JSONField(name = "Material")
    private String material;

    /**
     * 客户订单号
     */
    @JSONField(name = "PurchaseOrderByCustomer")
    private String purchaseOrderByCustomer;

    /**
     * 批号
     */
    @JSONField(name = "Batch")
    private String batch;

    /**
     * 工厂
     */
    @JSONField(name = "ProductionPlant")
    private String productionPlant;

    /**
     * 存储地点
     */
    @JSONField(name = "StorageLocation")
    private String storageLocation;

    /**
     * 交易货币
     */
    @JSONField(name = "TransactionCurrency")
    private String transactionCurrency = "CNY";

    /**
     * 订单数量
     */
    @JSONField(name = "RequestedQuantity")
    private String requestedQuantity;

    /**
     * 订单数量的计量单位
     */
    @JSONField(name = "RequestedQuantityUnit")
    private String requestedQuantityUnit;

    /**
     * 定价明细
     */
    @JSONField(name = "to_PricingElement")
    private SapCloudCreateOrderItemPrice orderItemPrice;
}
