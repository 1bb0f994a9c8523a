/*
 * Holds one product's conversion between its base and alternative unit of measure, given as
 * numerator and denominator strings.
 */
package com.valsalin.integration.sap.client.model.response;

import lombok.Data;

/**
 * Lombok generates the accessors, equals, hashCode and toString.
 */
@Data
public class SapCloudProductUnitMeasure {

    /**
     * 物料编码
     */
    private String product;
    /**
     * 基本计量单位
     */
    private String baseUnit;
    /**
     * 可选计量单位
     */
    private String alternativeUnit;
    /**
     * 可选基本计量单位分子
     */
    private String quantityNumerator;
    /**
     * 可选基本计量单位分母
     */
    private String quantityDenominator;
}
