/*
 * Mutable holder pairing an image number with an invoice number for an invoice that failed
 * recognition; both start null and are filled through setters.
 */
package kd.data.idi.data;

/**
 * 识别失败的发票
 */
public class InvoiceFailureEntity {

    private String imageNumber;
    private String invoiceNo;

    public String getImageNumber() {
        return imageNumber;
    }

    public void setImageNumber(String imageNumber) {
        this.imageNumber = imageNumber;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }
}
