/*
 * Fetches attachment templates, attachment lists and per-bill recognition results from the remote
 * fgptas services through DispatchServiceHelper, and turns the returned maps into this engine's
 * own result objects. queryTemplateField resolves the configured templates to ids and flattens
 * each template's grouped audit elements into AttachmentField entries. queryAttachmentInfo
 * combines the files on the bill's attachment panel with the bill's image details. recognizer
 * sorts each pre-processing record into a success or an error entry, keeping only records whose
 * template is among those configured. The class has no fields, so calls share no state and need no
 * fixed order.
 */
package kd.data.idi.engine.attachment;

import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.data.idi.data.basedata.StandardBaseDataConfig;
import kd.data.idi.engine.SchemaExecutorLogger;
import kd.data.idi.util.IDIJSONUtils;

/**
 * @Description： GPT附件识别服务
 */
public class GPTAttachmentServiceImpl implements IAttachmentService<AIRecognizerResult> {

    @Override
    public List<AttachmentField> queryTemplateField(AIParam fieldQueryParam) {
        StandardBaseDataConfig[] templateConfig = fieldQueryParam.getFgptasTemplates();
        // A null or empty template config returns null, not an empty list, so callers must check
        // for null before iterating.
        if (templateConfig == null || templateConfig.length <= 0) {
            return null;
        }
        // Resolves the configured base data entries of the fgptas_attachtemplate entity to their
        // ids, which the remote audit-element query takes as a list.
        Object[] templateIds = StandardBaseDataConfig.loadBaseData("fgptas_attachtemplate", templateConfig);
        List<Object> idList = Arrays.asList(templateIds);

        // The remote result is keyed by template id, and each value carries "number", "name" and a
        // "details" list of element groups.
        Map<Long, Map<String, Object>> auditElementMap =  (Map<Long, Map<String, Object>>) DispatchServiceHelper.invokeBizService(
            "fi", "fgptas", "IModalPreProcessService", "queryAuditElement", new Object[]{idList});
        SchemaExecutorLogger.info("gpt auditElement result:" + IDIJSONUtils.toJsonString(auditElementMap));

        List<AttachmentField> list = new ArrayList<>(10);
        Set<Entry<Long, Map<String, Object>>> entrySet = auditElementMap.entrySet();
        for (Entry<Long, Map<String, Object>> longMapEntry : entrySet) {
            Long templateId = longMapEntry.getKey();
            Map<String,Object> templateElementMap = longMapEntry.getValue();
            String templateNumber = (String) templateElementMap.get("number");
            String templateName = (String) templateElementMap.get("name");
            List<Map<String,Object>> detailsList = (List<Map<String,Object>>) templateElementMap.get("details");

            // One AITemplate is built per template and shared by every field of that template; it
            // is flagged as a preset template rather than a custom one.
            AITemplate templateObj = new AITemplate(templateId, templateNumber, templateName);
            templateObj.setCustomTemplate(false);

            if(CollectionUtils.isNotEmpty(detailsList)){
                for (Map<String,Object> groupMap: detailsList) {
                    String name = (String) groupMap.get("groupName");
                    String entryNumber = (String) groupMap.get("groupNo");
                    Boolean isEntry = (Boolean) groupMap.get("isEntry");
                    List<Map<String,Object>> fieldDetailList = (List<Map<String,Object>>) groupMap.get("auditElementList");
                    AttachmentField tableField = null;
                    // For an entry group, a table-level field is added before its elements so that
                    // each element can point to it as its parent table; in other groups tableField
                    // stays null and the elements are header-level fields.
                    if(isEntry){
                        tableField = new AttachmentField(entryNumber, name, true, templateObj);
                        list.add(tableField);
                    }
                    for(Object fieldDetailObj : fieldDetailList){
                        Map<String, String> fieldInfoMap = (Map<String, String>) fieldDetailObj;
                        String fieldNumber = fieldInfoMap.get("elementNo");
                        String fieldName = fieldInfoMap.get("elementName");
                        String fieldType = fieldInfoMap.get("fieldType");

                        AttachmentField field = new AttachmentField(fieldNumber, fieldName, false, templateObj, tableField, fieldType);
                        list.add(field);
                    }
                }
            }
        }

        // The list follows the map's template order, and within an entry group the table field
        // always comes before its own elements.
        return list;
    }

    @Override
    public List<Attachment> queryAttachmentInfo(Long billId, String billType, boolean decrypt) {
        List<Attachment> attachmentList = new ArrayList<>(10);
        // Returns the attachment panels of the bill, keyed by panel key; an empty or null map
        // skips the panel step but still queries the bill images below.
        Map<String, String> panelAttachmentMap = AttachmentServiceHelper.getAttachmentsForApi(billType, String.valueOf(billId));

        if (panelAttachmentMap == null || panelAttachmentMap.isEmpty()) {
            //nothing to do
        }else{
            Set<Entry<String, String>> panelAttachmentSet = panelAttachmentMap.entrySet();
            // Only the first panel yielded by the map's iterator is read, so with several panels
            // the chosen one depends on the map's iteration order.
            Entry<String, String> entry = panelAttachmentSet.iterator().next();
            String panelKey = entry.getKey();
            List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(billType, String.valueOf(billId), panelKey, decrypt);
            for (Map<String,Object> attachment : attachments) {
                String filePath = null;
                // Without decryption, the file path is taken from the "path=" parameter of the
                // download url; for example "...?path=a%2Fb.pdf" yields "a%2Fb.pdf", which decodes
                // to "a/b.pdf". With decryption, filePath stays null.
                if(!decrypt){
                    String url = (String) attachment.get("url");

                    String path = url.substring(url.indexOf("path=") + 5);
                    try {
                        filePath = URLDecoder.decode(path, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        // UTF-8 is a charset every Java platform must support, so this wrap into
                        // KDBizException with an empty error code is not expected to run.
                        throw new KDBizException(e, new ErrorCode("", e.getMessage()));
                    }
                }

                Attachment attachmentInfo = new Attachment((String) attachment.get("uid"), (String)attachment.get("url"), (String)attachment.get("type"), (String)attachment.get("name"), (Long)attachment.get("size"), filePath, panelKey);
                attachmentList.add(attachmentInfo);
            }
        }

        //判断是否有取到影像数据
        Map<String,Object> resultMap = (Map<String, Object>) DispatchServiceHelper.invokeBizService("fi", "fgptas", "IBillImageService", "getBillImageDetail", new Object[]{billId});
        SchemaExecutorLogger.info("gpt billimage result:" + IDIJSONUtils.toJsonString(resultMap));

        // On success, the image entries are appended after the panel attachments, with an empty
        // type, size -1 and an empty path and panel key; on failure, only the message is logged
        // and the panel attachments are still returned.
        Boolean status = (Boolean) resultMap.get("success");
        if(status){
            Map<String,Object> billImageDetail = (Map<String, Object>) resultMap.get("billImageDetail");
            if(billImageDetail!=null){
                List<Map<String,Object>> imageDetails = (List<Map<String, Object>>) billImageDetail.get("imageDetailList");
                if(CollectionUtils.isNotEmpty(imageDetails)){
                    for (Map<String,Object> imageDetailMap: imageDetails) {
                        // Null entries in the image list are skipped instead of producing empty
                        // attachments.
                        if(imageDetailMap == null){
                            continue;
                        }
                        Attachment attachmentInfo = new Attachment((String) imageDetailMap.get("fileId"), (String)imageDetailMap.get("downloadUrl"), "", (String)imageDetailMap.get("fileName"), -1L, "", "");
                        attachmentList.add(attachmentInfo);
                    }
                }
            }
        }else{
            String msg = (String) resultMap.get("msg");
            SchemaExecutorLogger.info(msg);
        }

        return attachmentList;
    }

    @Override
    public AIRecognizerResult recognizer(AIRecognizerParam param) {
        StandardBaseDataConfig[] templateObjs = param.getFgptasTemplates();
        // Maps each configured template id to its number; below, it both filters the records and
        // supplies the template number, because the remote records carry only the template id.
        Map<Object, String> newIdToNumberMap = new HashMap<>(10);
        for (StandardBaseDataConfig templateObj : templateObjs) {
            newIdToNumberMap.put(templateObj.getId(), templateObj.getNumber());
        }
        AIRecognizerResult aiRecognizerResult = new AIRecognizerResult();

        Map<String, Object> preProcessResultMap = (Map<String, Object>) DispatchServiceHelper.invokeBizService(
            "fi", "fgptas", "IModalPreProcessService", "getPreProcessResult", new Object[]{param.getBillId()});
        SchemaExecutorLogger.info("gpt recognizer result:" + IDIJSONUtils.toJsonString(preProcessResultMap));

        // A null service result returns an AIRecognizerResult with no error code and no entries.
        if (preProcessResultMap != null) {
            boolean isSuccess = (boolean) preProcessResultMap.get("success");
            if(isSuccess){
                boolean needExecuteDecision = (boolean) preProcessResultMap.get("needExecuteDecision");
                if(needExecuteDecision){
                    // The overall code is SUCCESS whenever a decision is needed, even if every
                    // record then fails; the outcome of each record is carried in the success and
                    // error lists.
                    aiRecognizerResult.setErrorCode("SUCCESS");

                    List dataArray = (List) preProcessResultMap.get("data");
                    if(CollectionUtils.isNotEmpty(dataArray)){
                        int size = dataArray.size();
                        for(int i=0;i<size;i++){
                            Map<String, Object> recordObj = (Map<String, Object>) dataArray.get(i);

                            Long templateId = (Long) recordObj.get("attachTemplate");
                            // The lookup uses the record's Long id, so a record matches only when
                            // a configured id is equal to that Long; records of other templates
                            // are dropped without an error entry.
                            if(newIdToNumberMap.get(templateId) == null){
                                continue;
                            }
                            AITemplate aiTemplate = new AITemplate(templateId, newIdToNumberMap.get(templateId), null);
                            aiTemplate.setCustomTemplate(false);//预设模板

                            String auditElementStatus = (String) recordObj.get("auditElementStatus");
                            String fileName = (String) recordObj.get("attachName");
                            String llmParticipateStatus = (String) recordObj.get("llmParticipateStatus");
                            // Only the value "4" marks a record as having no AI participation; any
                            // other value, including null, counts as participation.
                            boolean aiParticipation = !"4".equals(llmParticipateStatus);

                            // Status "1" is a success, and its auditElementResult string is parsed
                            // as JSON into the detail map.
                            if("1".equals(auditElementStatus)){
                                //成功
                                AIRecognizerSuccessInfo successInfo = new AIRecognizerSuccessInfo();
                                successInfo.setTemplate(aiTemplate);
                                successInfo.setFileName(fileName);
                                String auditElementResultStr = (String) recordObj.get("auditElementResult");
                                JSONObject elementResult = JSONObject.parseObject(auditElementResultStr);
                                successInfo.setDataDetailMap(elementResult);
                                successInfo.setAiParticipation(aiParticipation);

                                aiRecognizerResult.addSuccessInfo(successInfo);
                            }
                            else{
                                AIRecognizerErrorInfo errorInfo = new AIRecognizerErrorInfo();
                                errorInfo.setTemplate(aiTemplate);
                                errorInfo.setFileName(fileName);
                                errorInfo.setAiParticipation(aiParticipation);

                                //错误码
                                String code = auditElementStatus;
                                // Status "2" maps to notResolved and "3" to requestFaill; any
                                // other value, including null, becomes nullresult, so the initial
                                // copy of the status is always overwritten.
                                if("2".equals(auditElementStatus)){
                                    code = "notResolved";
                                }else if("3".equals(auditElementStatus)){
                                    code = "requestFaill";
                                }else{
                                    code = "nullresult";
                                }
                                // The raw auditElementResult string serves as the error
                                // description.
                                errorInfo.setErrorCode(code);
                                //错误信息
                                errorInfo.setDescription((String) recordObj.get("auditElementResult"));

                                aiRecognizerResult.addErrorInfo(errorInfo);
                            }
                        }
                    }
                }else{
                    //业务不通过
                    String errorMsg = (String) preProcessResultMap.get("decisionTips");
                    // A successful call that needs no decision is reported as FAILED, with the
                    // service's decisionTips as the description.
                    aiRecognizerResult.setDescription(errorMsg);
                    aiRecognizerResult.setErrorCode("FAILED");
                }
            }else{
                //调用失败
                String errorMsg = (String) preProcessResultMap.get("decisionTips");
                // A failed call is reported the same way as a call that needs no decision: FAILED,
                // with decisionTips as the description.
                aiRecognizerResult.setDescription(errorMsg);
                aiRecognizerResult.setErrorCode("FAILED");
            }
        }

        return aiRecognizerResult;
    }

}
