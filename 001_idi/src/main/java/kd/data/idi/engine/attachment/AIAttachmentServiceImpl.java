/*
 * Gets template fields and recognition results from the visual recognition service.
 * queryTemplateField resolves the template ids, either one configured id or every template in a
 * recognizer. It loads each template, flattens plain and table fields into AttachmentField
 * objects, and syncs them with processField. recognizer reuses cached results keyed by template id
 * and file MD5 and otherwise calls the OCR service per attachment. It parses the data by template
 * type, caches successes and records failures without stopping the loop.
 */
package kd.data.idi.engine.attachment;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.data.idi.data.attachment.CheckMethodEnum;
import kd.data.idi.engine.SchemaExecutorLogger;
import kd.data.idi.util.AttachmentFieldHelper;
import kd.data.idi.util.AttachmentResultRecordHelper;

/**
 * 视觉识别服务（预置模板、自定义模板、组合识别器）的附件识别
 */
public class AIAttachmentServiceImpl implements IAttachmentService<AIRecognizerResult> {

    @Override
    public List<AttachmentField> queryTemplateField(AIParam fieldQueryParam) {
        List<AttachmentField> list = new ArrayList<>(10);
        // A template id yields one pass; without one, every template included in the recognizer is
        // queried; with neither, the list stays empty.
        for (Long templateId : queryTemplateIds(fieldQueryParam)) {
            Map<String, Object> templateInfo = queryTemplate(templateId);
            AITemplate template = buildTemplate(templateId, templateInfo);
            List<AttachmentField> fieldList = new ArrayList<>(10);
            List<Map<String, Object>> fields = (List<Map<String, Object>>) templateInfo.get("fields");
            if (fields != null) {
                for (Map<String, Object> field : fields) {
                    String name = (String) field.get("name");
                    List<Map<String, Object>> entryFields = (List<Map<String, Object>>) field.get("entry");
                    if (entryFields == null) {
                        fieldList.add(newField(name, template, null, field));
                        continue;
                    }
                    // The table becomes a field with the flag true, and its columns follow it in
                    // the list with that field as their parent.
                    AttachmentField tableField = new AttachmentField(name, name, true, template);
                    fieldList.add(tableField);
                    for (Map<String, Object> entryField : entryFields) {
                        fieldList.add(newField((String) entryField.get("name"), template, tableField, entryField));
                    }
                }
            }
            // 新字段的编码与名称相同，同步到附件字段后换成生成的编码
            AttachmentFieldHelper.processField(fieldList, template);
            list.addAll(fieldList);
        }
        return list;
    }

    @Override
    public AIRecognizerResult recognizer(AIRecognizerParam param) {
        AIRecognizerResult result = new AIRecognizerResult();
        // With no template id the recognizer picks a template per file, so template stays null and
        // the attachment type defaults to TABLE.
        Long templateId = getTemplateId(param);
        AITemplate template = null;
        AttachmentTypeEnum attachmentType = AttachmentTypeEnum.TABLE;
        if (templateId != null) {
            Map<String, Object> templateInfo = queryTemplate(templateId);
            template = buildTemplate(templateId, templateInfo);
            attachmentType = AttachmentTypeEnum.convertFromType((String) templateInfo.get("type"));
        }
        for (Attachment attachment : param.getAttachmentList()) {
            // The MD5 is built first because cached results are looked up by template id and file
            // MD5. A hit skips the remote call but takes this attachment's file name.
            attachment.buildFileMD5();
            AIRecognizerSuccessInfo record = AttachmentResultRecordHelper.getAiRecord(templateId, attachment.getFileMD5());
            if (record != null) {
                record.setFileName(attachment.getFileName());
                result.addSuccessInfo(record);
                continue;
            }
            Map<String, Object> recognizeParam = new HashMap<>(8);
            recognizeParam.put("templateId", templateId);
            // The recognizer id is sent only when no template id is given.
            recognizeParam.put("recognizerId", templateId == null ? param.getRecognizerId() : null);
            recognizeParam.put("fileName", attachment.getFileName());
            recognizeParam.put("url", attachment.getUrl());
            recognizeParam.put("filePath", attachment.getFilePath());
            String data;
            try {
                data = (String) DispatchServiceHelper.invokeBizService("ai", "cvp", "OcrService", "recognize",
                        new Object[]{recognizeParam});
            } catch (KDBizException e) {
                SchemaExecutorLogger.error("AIAttachmentServiceImpl recognize error", e);
                AIRecognizerErrorInfo errorInfo = new AIRecognizerErrorInfo(attachment.getFileName(), template);
                errorInfo.setErrorCode("500");
                errorInfo.setDescription(e.getMessage());
                result.addErrorInfo(errorInfo);
                continue;
            }
            AIRecognizerResultBase ret = attachmentType.parseAttachment(data, template, attachment);
            if (ret instanceof AIRecognizerSuccessInfo) {
                AIRecognizerSuccessInfo successInfo = (AIRecognizerSuccessInfo) ret;
                // 表格识别的结果按字段名称取值
                successInfo.getTemplate().setCustomTemplate(attachmentType == AttachmentTypeEnum.TABLE);
                // The result is stored under the template id from the parsed result, and only when
                // no record exists yet.
                AttachmentResultRecordHelper.saveAiProcessResultIfNotExist(successInfo.getTemplate().getId(),
                        attachment.getFileMD5(), JSON.toJSONString(successInfo));
                result.addSuccessInfo(successInfo);
            } else {
                result.addErrorInfo((AIRecognizerErrorInfo) ret);
            }
        }
        return result;
    }

    private static AttachmentField newField(String name, AITemplate template, AttachmentField parent, Map<String, Object> field) {
        String fieldType = (String) field.get("fieldType");
        // Code and name are both the service's field name, and a missing field type defaults to
        // "text".
        return new AttachmentField(name, name, false, template, parent, fieldType == null ? "text" : fieldType);
    }

    /**
     * 识别器按附件自行匹配模板，此时返回null
     */
    private static Long getTemplateId(AIParam param) {
        // CUSTOM uses the custom template id, RECOGNIZER yields null, and any other method uses
        // the valid template id.
        if (param.getCheckMethod() == CheckMethodEnum.CUSTOM) {
            return param.getCustomTemplateId();
        }
        return param.getCheckMethod() == CheckMethodEnum.RECOGNIZER ? null : param.getValidTemplateId();
    }

    private static List<Long> queryTemplateIds(AIParam param) {
        List<Long> templateIds = new ArrayList<>(2);
        Long templateId = getTemplateId(param);
        if (templateId != null) {
            templateIds.add(templateId);
        } else if (param.getRecognizerId() != null) {
            // The DataSet is closed by try-with-resources; each row adds one included template id.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("AIAttachmentServiceImpl.queryTemplateIds", "cvp_cls_info",
                    "template_infos.included_template.id", new QFilter[]{new QFilter("id", "=", param.getRecognizerId())}, null)) {
                for (Row row : dataSet) {
                    templateIds.add(row.getLong("template_infos.included_template.id"));
                }
            }
        }
        return templateIds;
    }

    /**
     * 模板信息：{number, name, type, fields:[{name, fieldType} | {name, entry:[{name, fieldType}]}]}
     */
    private static Map<String, Object> queryTemplate(Long templateId) {
        Map<String, Object> templateInfo = (Map<String, Object>) DispatchServiceHelper.invokeBizService("ai", "cvp",
                "OcrService", "queryTemplate", new Object[]{templateId});
        // A null response throws, so one missing template stops the whole field query or
        // recognition call.
        if (templateInfo == null) {
            throw new KDBizException("ai template not found: " + templateId);
        }
        return templateInfo;
    }

    private static AITemplate buildTemplate(Long templateId, Map<String, Object> templateInfo) {
        AITemplate template = new AITemplate(templateId, (String) templateInfo.get("number"), (String) templateInfo.get("name"));
        // 通用文字识别的结果按字段编码取值，其余按字段名称
        template.setCustomTemplate(AttachmentTypeEnum.convertFromType((String) templateInfo.get("type")) != AttachmentTypeEnum.GENERAL_TEXT);
        return template;
    }
}
