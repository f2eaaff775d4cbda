/*
 * Immutable invoice query parameter: source bill, bill type, custom-parameter flag and
 * reimbursement id are fixed at construction and only read afterwards.
 */
package kd.data.idi.api.external.impl;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 票证查询参数
 */
public class InvoicePiaoZoneParam extends AbutmentParam {
    private static final long serialVersionUID = 7760409781466125005L;
    //源单
    private final DynamicObject source;
    private final String billType;
    //使用自定义票夹参数
    private final boolean useCustomInvoiceParam;
    //报销单ID
    private final String reimbursementId;

    /**
     * Arguments are stored unchecked, so a null source or id reaches whoever reads the getters.
     */
    public InvoicePiaoZoneParam(DynamicObject source, String billType, boolean useCustomInvoiceParam, String reimbursementId) {
        this.source = source;
        this.billType = billType;
        this.useCustomInvoiceParam = useCustomInvoiceParam;
        this.reimbursementId = reimbursementId;
    }

    public DynamicObject getSource() {
        return source;
    }

    public String getBillType() {
        return billType;
    }

    public boolean isUseCustomInvoiceParam() {
        return useCustomInvoiceParam;
    }

    public String getReimbursementId() {
        return reimbursementId;
    }
}
