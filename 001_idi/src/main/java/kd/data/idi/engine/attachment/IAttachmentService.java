/*
 * Defines a recognition backend, typed by the result it returns: it lists a template's fields,
 * recognises attachments from a parameter object and, by default, loads a bill's attachments. The
 * default method gets the bill's attachment panels from the platform helper, takes the first key,
 * reads that panel's attachments and wraps each one as an Attachment.
 */
package kd.data.idi.engine.attachment;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.AttachmentServiceHelper;

/**
 * 附件识别服务
 *
 * @param <T> 识别结果
 */
public interface IAttachmentService<T extends AIRecognizerResult> {

    /**
     * 查询模板字段
     */
    List<AttachmentField> queryTemplateField(AIParam fieldQueryParam);

    /**
     * 查询单据第一个附件面板的附件
     *
     * @param decrypt 是否取解密后的下载地址，否则另取文件路径
     */
    default List<Attachment> queryAttachmentInfo(Long billId, String billType, boolean decrypt) {
        List<Attachment> attachmentList = new ArrayList<>(10);
        // The bill id is passed as text; a null or empty panel map returns an empty list rather
        // than failing.
        Map<String, String> panelAttachmentMap = AttachmentServiceHelper.getAttachmentsForApi(billType, String.valueOf(billId));
        if (panelAttachmentMap == null || panelAttachmentMap.isEmpty()) {
            return attachmentList;
        }
        // Uses whichever key the map's iterator returns first, so the panel chosen depends on that
        // map's ordering.
        String panelKey = panelAttachmentMap.keySet().iterator().next();
        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(billType, String.valueOf(billId), panelKey, decrypt);
        for (Map<String, Object> attachment : attachments) {
            String url = (String) attachment.get("url");
            String filePath = null;
            if (!decrypt) {
                try {
                    // Without decryption, the storage path is the URL-decoded text after "path=";
                    // if the marker is absent, indexOf gives -1 and the substring starts at index
                    // 4.
                    filePath = URLDecoder.decode(url.substring(url.indexOf("path=") + 5), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    // UTF-8 is a standard charset, so this branch only satisfies the checked
                    // exception, rethrowing it as KDBizException.
                    throw new KDBizException(e, new ErrorCode("", e.getMessage()));
                }
            }
            // The helper's size value must be a Long or null; Attachment turns null into -1.
            attachmentList.add(new Attachment((String) attachment.get("uid"), url, (String) attachment.get("type"),
                    (String) attachment.get("name"), (Long) attachment.get("size"), filePath, panelKey));
        }
        return attachmentList;
    }

    /**
     * 识别附件
     */
    T recognizer(AIRecognizerParam param);
}
