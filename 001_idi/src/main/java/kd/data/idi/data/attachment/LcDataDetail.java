/*
 * Mutable holder for one recognized attachment: file keys, image and invoice ids, voucher code and
 * the recognized fields. Each field is an LcField, which may hold nested rows of sub-fields.
 */
package kd.data.idi.data.attachment;

import java.util.List;

/**
 * 附件 AI 检查（LC）识别出的一个附件
 */
public class LcDataDetail {

    private String fileKey;
    private String fileSourceKey;
    private String imageId;
    private String invoiceId;
    private String voucherCode;
    /**
     * Null until setDetailList is called; the getter returns the stored list itself.
     */
    private List<LcField> detailList;

    public void setFileKey(String fileKey) {
        this.fileKey = fileKey;
    }

    public String getFileSourceKey() {
        return fileSourceKey;
    }

    public void setFileSourceKey(String fileSourceKey) {
        this.fileSourceKey = fileSourceKey;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    public void setInvoiceId(String invoiceId) {
        this.invoiceId = invoiceId;
    }

    public String getVoucherCode() {
        return voucherCode;
    }

    public void setVoucherCode(String voucherCode) {
        this.voucherCode = voucherCode;
    }

    public List<LcField> getDetailList() {
        return detailList;
    }

    public void setDetailList(List<LcField> detailList) {
        this.detailList = detailList;
    }
}
