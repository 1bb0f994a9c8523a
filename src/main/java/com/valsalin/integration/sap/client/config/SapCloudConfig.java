package com.valsalin.integration.sap.client.config;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * SAP接口的HTTP配置
 */
@Data
@Component
@ConfigurationProperties(prefix = "valsalin.integration.sap")
public class SapCloudConfig {


    /**
     * 获取客户信息
     */
    private String customerUrl;

    /**
     * 查询客户物料信息
     */
    private String customerProductUrl;

    /**
     * 查询物料价格信息
     */
    private String customerPriceUrl;

    /**
     * 查询客户信用信息
     */
    private String selectCustomerCreditUrl;


    /**
     * 查询客户账户余额
     */
    private String selectCustomerAccountUrl;
    /**
     * 推送商品信息
     */
    private String productUrl;

    /**
     * 创建订单
     */
    private String createOrderUrl;

    /**
     * 取消订单
     */
    private String cancelOrderUrl;

    /**
     * 查询订单数据
     */
    private String selectOrderUrl;

    /**
     * 订单签收通知
     */
    private String signForOrderUrl;

    /**
     * 商品库存移动
     */
    private String productMovementUrl;

    /**
     * 用户名
     */
    private String userName;

    /**
     * 密码
     */
    private String password;



}
