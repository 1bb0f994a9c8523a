/*
 * Holds one product record as a mutable bean: every scalar value, including weights, flags and
 * timestamps, is kept as a String, and two nested lists carry unit-of-measure and sales-delivery
 * entries.
 */
package com.valsalin.integration.sap.client.model.response;

import lombok.Data;

import java.util.List;

/**
 * Lombok generates getters, setters, equals, hashCode and toString over all fields, so a new field
 * joins equality and toString output.
 */
@Data
public class SapCloudProduct {

    private String productType;

    /**
     * 商品编码
     */
    private String product;

    /**
     * 商品描述
     */
    private String productDescription;

    /**
     * 基本单位
     */
    private String baseUnit;

    private String productGroup;

    /**
     * 删除标记
     */
    private String isMarkedForDeletion;

    /**
     * 商品长编码
     */
    private String productOldID;

    /**
     * 部门
     */
    private String division;

    /**
     * Like isMarkedForDeletion, this is text rather than a boolean, so callers compare the string
     * value.
     */
    private String isBatchManagementRequired;

    /**
     * 产品型号
     */
    private String industryStandardName;

    /**
     * 商品规格
     */
    private String sizeOrDimensionText;

    /**
     * 自定义属性
     */
    private String yy1_CS_cus_PRD;


    /**
     * 对应sap制造商（物料组）
     */
    private String externalProductGroup;

    /**
     * 毛重
     */
    private String grossWeight;

    /**
     * 重量单位
     */
    private String weightUnit;

    /**
     * 商品体积
     */
    private String materialVolume;
    /**
     * 体积单位
     */
    private String volumeUnit;

    /**
     * The timestamp stays unparsed text.
     */
    private String lastChangeDateTime;

    private String yy1_XG_cus_PRD;

    private String quantityNumerator;

    private String quantityUnitName;


    /**
     * 多计量单位
     */
    private List<SapCloudProductUnitMeasure> productUnitMeasureList;

    /**
     * Lombok names its accessors getSapCloudProductSalesDelivery and
     * setSapCloudProductSalesDelivery.
     */
    private List<SapCloudProductSalesDelivery> sapCloudProductSalesDelivery;
}
