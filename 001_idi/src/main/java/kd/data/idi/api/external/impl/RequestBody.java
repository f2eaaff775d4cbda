/*
 * Holds the body sent for attachment recognition and turns each Attachment into the flat string
 * map that the body's attachment list carries. The fields are fixed in the constructor, while
 * convert is static and needs no instance, so the list passed to the constructor can be built from
 * its results.
 */
package kd.data.idi.api.external.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.data.idi.engine.attachment.Attachment;
import kd.data.idi.util.IDIEncryptUtils;

/**
 * 令才科技请求体：单据、回调地址、需识别的模板字段和附件
 */
public class RequestBody {
    private final String billNo;
    private final String billName;
    private final String callbackUrl;
    //模板编码 -> 需识别的字段
    private final Map<String, List<String>> zmcFilterCondition;
    private final List<Map<String, String>> attachments;

    public RequestBody(String billNo, String billName, String callbackUrl, Map<String, List<String>> zmcFilterCondition,
            List<Map<String, String>> attachments) {
        this.billNo = billNo;
        this.billName = billName;
        this.callbackUrl = callbackUrl;
        this.zmcFilterCondition = zmcFilterCondition;
        this.attachments = attachments;
    }

    /**
     * 附件：fileKey、fileSourceKey（文件名，回调时原样返回）、fileType、fileUrl，
     * fileSign = MD5(fileUrl + fileSecret) 32位大写，供对方校验下载地址
     */
    public static Map<String, String> convert(Attachment attachment, String fileSecret) {
        // Capacity 8 leaves room for the five entries without a resize.
        Map<String, String> map = new HashMap<>(8);
        map.put("fileKey", attachment.getUid());
        map.put("fileSourceKey", attachment.getFileName());
        map.put("fileType", attachment.getFileType());
        map.put("fileUrl", attachment.getUrl());
        // The URL and secret are joined with no separator, and a null in either becomes the text
        // "null" in the hashed input. Locale.ENGLISH keeps the hex letters converting the same
        // under any default locale.
        map.put("fileSign", IDIEncryptUtils.getMD5(attachment.getUrl() + fileSecret).toUpperCase(Locale.ENGLISH));
        return map;
    }

    public String getBillNo() {
        return billNo;
    }

    public String getBillName() {
        return billName;
    }

    public String getCallbackUrl() {
        return callbackUrl;
    }

    public Map<String, List<String>> getZmcFilterCondition() {
        return zmcFilterCondition;
    }

    public List<Map<String, String>> getAttachments() {
        return attachments;
    }
}
