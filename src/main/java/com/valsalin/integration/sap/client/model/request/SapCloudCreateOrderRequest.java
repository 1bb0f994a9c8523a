/*
 * Holds the header of a sales order create request that fastjson turns into a JSON body, writing
 * each field under the key given in its @JSONField name, such as SalesOrderType or the YY1_ custom
 * keys. Some fields start with defaults (order type "OR", division "00", order reason "007"), so a
 * caller only needs to set them when another value is needed. Item, partner and pricing data sit
 * in nested objects written under the to_Item, to_Partner and to_PricingElement keys.
 */
package com.valsalin.integration.sap.client.model.request;

import com.alibaba.fastjson.annotation.JSONField;
import lombok.Data;

import java.util.Date;

@Data
public class SapCloudCreateOrderRequest {
    /**
     * 订单类型
     */
    @JSONField(name = "SalesOrderType")
    private String salesOrderType = "OR";

    /**
     * 销售组织
     */
    @JSONField(name = "SalesOrganization")
    private String salesOrganization;

    /**
     * 分销渠道
     */
    @JSONField(name = "DistributionChannel")
    private String distributionChannel;

    /**
     * 产品组
     */
    @JSONField(name = "OrganizationDivision")
    private String organizationDivision = "00";

    /**
     * 销售组
     */
    @JSONField(name = "SalesGroup")
    private String salesGroup;

    /**
     * 销售办事处
     */
    @JSONField(name = "SalesOffice")
    private String salesOffice;

    /**
     * 售达方(客户编码)
     */
    @JSONField(name = "SoldToParty")
    private String soldToParty;

    /**
     * 送达方(客户编码)
     */
    @JSONField(name = "ShipToParty")
    private String shipToParty;

    /**
     * 订单原因
     */
    @JSONField(name = "SDDocumentReason")
    private String sdDocumentReason = "007";

    /**
     * 客户采购订单编号
     */
    @JSONField(name = "PurchaseOrderByCustomer")
    private String purchaseOrderByCustomer;

    /**
     * 客户采购订单日期
     */
    @JSONField(name = "CustomerPurchaseOrderDate", format = "yyyy-MM-dd'T00:00:00'")
    private Date customerPurchaseOrderDate;

    /**
     * 销售订单日期
     */
    @JSONField(name = "SalesOrderDate", format = "yyyy-MM-dd'T00:00:00'")
    private Date salesOrderDate;

    /**
     * 定价日期
     */
    @JSONField(name = "PricingDate", format = "yyyy-MM-dd'T00:00:00'")
    private Date pricingDate;

    /**
     * 期望送货日期(头)
     */
    @JSONField(name = "YY1_QWSHRQ_SDH", format = "yyyy-MM-dd'T00:00:00'")
    private Date YY1_QWSHRQ_SDH;

    /**
     * 是否送货
     */
    @JSONField(name = "YY1_PSFS_SDH")
    private String YY1_PSFS_SDH;

    /**
     * SAP订单标志
     */
    @JSONField(name = "YY1_DDBZ_SDH")
    private String YY1_DDBZ_SDH;

    /**
     * 订单条目
     */
    @JSONField(name = "to_Item")
    private SapCloudCreateOrderDetail orderDetail;

    /**
     * 合作伙伴 To_Partner
     */
    @JSONField(name = "to_Partner")
    private SapCloudOrderToPartner orderToPartner;

    /**
     * 定价元素
     */
    @JSONField(name = "to_PricingElement")
    private SapCloudOrderPricingElement orderPricingElement;
}
