/*
 * Builds the authentication header for attachment-recognition requests. The constructor fixes
 * merchant, project, batch number and secret, while timestamp and sign stay null until the static
 * resetHeadValue fills them on the head it is given. Because the sign covers the timestamp, that
 * call has to be repeated whenever a fresh timestamp is wanted.
 */
package kd.data.idi.api.external.impl;

import java.util.Locale;

import kd.data.idi.util.IDIEncryptUtils;

/**
 * 令才科技请求头：商户编码、项目编码、批次号、时间戳和签名，密钥只参与签名
 */
public class RequestHead {
    private final String merchantCode;
    private final String projectCode;
    /**
     * Has no getter; it is read only inside resetHeadValue when the sign is computed.
     */
    private final String secret;
    private final String requestNo;
    private String timestamp;
    private String sign;

    public RequestHead(String customerKey, String projectCode, String secret, String requestNo) {
        this.merchantCode = customerKey;
        this.projectCode = projectCode;
        this.secret = secret;
        this.requestNo = requestNo;
    }

    /**
     * 重置时间戳并重新签名：MD5(merchantCode + projectCode + requestNo + timestamp + secret)，32位大写
     *
     * @param timestamp 时间戳（毫秒），为空时取当前时间
     */
    public static void resetHeadValue(RequestHead head, String timestamp) {
        // A non-null timestamp is used as given, even an empty one, and only null falls back to
        // the current time.
        head.timestamp = timestamp == null ? String.valueOf(System.currentTimeMillis()) : timestamp;
        head.sign = IDIEncryptUtils.getMD5(head.merchantCode + head.projectCode + head.requestNo + head.timestamp
                + head.secret).toUpperCase(Locale.ENGLISH);
    }

    public String getMerchantCode() {
        return merchantCode;
    }

    public String getProjectCode() {
        return projectCode;
    }

    public String getRequestNo() {
        return requestNo;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getSign() {
        return sign;
    }
}
