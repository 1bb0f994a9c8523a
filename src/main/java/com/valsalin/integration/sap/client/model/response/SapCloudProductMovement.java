package com.valsalin.integration.sap.client.model.response;

import lombok.Data;

/**
 * 存货移动流水
 */
@Data
public class SapCloudProductMovement {

    /**
     * 物料编码
     */
    private String material;

    /**
     * 基本单位数量
     */
    private String quantityInBaseUnit;

    /**
     * 借贷标识(S-借，H-贷)
     */
    private String debitCreditCode;

    /**
     * 移动类型
     */
    private String goodsMovementType;

    /**
     * 客户订单号
     */
    private String purchaseOrderByCustomer;

    /**
     * 交货单行号
     */
    private String deliveryDocumentItem;

    /**
     * 变动的商品编码
     */
    private String changedSkuCode;

    /**
     * 带符号的变动数量
     */
    private String totalGdsMvtQtyInBaseUnit;
}
