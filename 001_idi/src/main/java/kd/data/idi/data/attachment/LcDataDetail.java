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
    private List<LcField> detailList;

    public String getFileKey() {
        return fileKey;
    }

    public void setFileKey(String fileKey) {
        this.fileKey = fileKey;
    }

    public String getFileSourceKey() {
        return fileSourceKey;
    }

    public void setFileSourceKey(String fileSourceKey) {
        this.fileSourceKey = fileSourceKey;
    }

    public String getImageId() {
        return imageId;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    public String getInvoiceId() {
        return invoiceId;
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
