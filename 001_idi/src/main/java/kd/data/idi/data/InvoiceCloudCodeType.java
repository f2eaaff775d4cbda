/*
 * Maps invoice-cloud error code strings to constants that carry a localized message. The lookup
 * falls back to OTHER, so a caller always gets a constant and a message.
 */
package kd.data.idi.data;

/**
 * 发票云识别失败的错误码
 */
public enum InvoiceCloudCodeType {
    RECOGNIZE_FAIL("1", new IDIEnumLoadKDStringBridge("发票识别失败", "InvoiceCloudCodeType_0", "data-idi-core")),
    CHECK_FAIL("2", new IDIEnumLoadKDStringBridge("发票查验失败", "InvoiceCloudCodeType_1", "data-idi-core")),
    NOT_INVOICE("3", new IDIEnumLoadKDStringBridge("非发票影像", "InvoiceCloudCodeType_2", "data-idi-core")),
    OTHER("-1", new IDIEnumLoadKDStringBridge("其他原因", "InvoiceCloudCodeType_3", "data-idi-core"));

    private final String errorCode;
    private final IDIEnumLoadKDStringBridge errorMessage;

    InvoiceCloudCodeType(String errorCode, IDIEnumLoadKDStringBridge errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public String getErrorCode() {
        return errorCode;
    }

    /**
     * Resolved through the bridge on each call, so the text follows the current language rather
     * than the language at class load.
     */
    public String getErrorMessage() {
        return errorMessage.loadKDString();
    }

    /**
     * 错误码转为类型，未知错误码归为 OTHER
     */
    public static InvoiceCloudCodeType typeToCloudCodeType(String errorCode) {
        // Linear scan that calls equals on each constant's own code, so a null argument matches
        // nothing and yields OTHER instead of throwing; e.g. "2" gives CHECK_FAIL, "9" gives
        // OTHER, and "-1" also gives OTHER by direct match.
        for (InvoiceCloudCodeType e : InvoiceCloudCodeType.values()) {
            if (e.errorCode.equals(errorCode)) {
                return e;
            }
        }
        return OTHER;
    }
}
