package com.valsalin.integration.sap.client.model.response;

import com.alibaba.fastjson.annotation.JSONField;
import lombok.Data;

import java.util.Date;
import java.util.List;

/**
 * 商务主题范围
 *
 */
@Data
public class SapCloudCustomerSubject {

  /**
   * 业务伙伴
   */
  private String businessPartner;

  /**
   * 客户
   */
  private String customer;

  /**
   * 业务伙伴名称
   */
  private String businessPartnerName;

  /**
   * 业务伙伴分组
   */
  private String businessPartnerGrouping;

  /**
   * 对象已更改（日期）
   */
  private String lastChangeDate;

  /**
   * 对象已更改（时间）
   */
  private String lastChangeTime;

  /**
   * 销售区域客户
   */
  private List<SapCloudCustomerSalesArea> customerSalesAreaList;

  /**
   * 公司主体客户
   */
  private List<SapCloudCustomerCompany> customerConfigList;

  /**
   * 地址区域范围
   */
  private List<SapCloudCustomerBusinessPartnerAddress> customerAddressList;

  /**
   * 消息最后更新时间 格式： 2022-06-27 16:47:53
   */
  @JSONField(format="yyyy-MM-dd HH:mm:ss")
  private Date lastUpdateDateTime;
}
