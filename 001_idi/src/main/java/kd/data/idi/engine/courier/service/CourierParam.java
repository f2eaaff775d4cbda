/*
 * Carries one tracking query: the shipment number, courier company code and name, and the
 * recipient's mobile, on top of the fields inherited from AbutmentParam. CourierServiceImpl sends
 * each instance to the tracking API, and CourierLogisticParser copies these values into error
 * records.
 */
package kd.data.idi.engine.courier.service;

import kd.data.idi.api.external.impl.AbutmentParam;

/**
 * 物流查询参数
 */
public class CourierParam extends AbutmentParam {
    private static final long serialVersionUID = -1840313416451813032L;
    //物流单号
    private String order;
    //物流公司编码
    private String companyNum;
    //物流公司名称
    private String companyName;
    //收件人手机号
    private String mobile;

    public CourierParam() {
    }

    /**
     * Stores the four values as given; none of them is checked here, so any can be null.
     */
    public CourierParam(String order, String companyNum, String companyName, String mobile) {
        this.order = order;
        this.companyNum = companyNum;
        this.companyName = companyName;
        this.mobile = mobile;
    }

    public String getOrder() {
        return order;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    public String getCompanyNum() {
        return companyNum;
    }

    public void setCompanyNum(String companyNum) {
        this.companyNum = companyNum;
    }

    public String getComapnyName() {
        return companyName;
    }

    public void setComapnyName(String companyName) {
        this.companyName = companyName;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }
}
