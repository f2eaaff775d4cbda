/*
 * Immutable holder whose four values are fixed in the constructor and only read through getters,
 * so one instance can be passed along and serialized with the other external request parameters.
 */
package kd.data.idi.api.external.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.data.idi.data.CustomInvoiceParamValue;

/**
 * 票证查询取客户Key和密钥的附加配置
 */
public class AdditionalConfig extends AbutmentParam {
    private static final long serialVersionUID = -4312360271391981906L;
    //源单
    private final DynamicObject dynamicBillObj;
    //费用承担公司字段
    private final String costCompanyField;
    //使用自定义票夹参数
    private final boolean useCustomInvoiceParam;
    private final CustomInvoiceParamValue customInvoiceParamValue;

    /**
     * No argument is validated; null values are kept and returned unchanged by the getters.
     */
    public AdditionalConfig(DynamicObject dynamicBillObj, String costCompanyField, boolean useCustomInvoiceParam,
            CustomInvoiceParamValue customInvoiceParamValue) {
        this.dynamicBillObj = dynamicBillObj;
        this.costCompanyField = costCompanyField;
        this.useCustomInvoiceParam = useCustomInvoiceParam;
        this.customInvoiceParamValue = customInvoiceParamValue;
    }

    public DynamicObject getDynamicBillObj() {
        return dynamicBillObj;
    }

    public String getCostCompanyField() {
        return costCompanyField;
    }

    public boolean isUseCustomInvoiceParam() {
        return useCustomInvoiceParam;
    }

    public CustomInvoiceParamValue getCustomInvoiceParamValue() {
        return customInvoiceParamValue;
    }
}
