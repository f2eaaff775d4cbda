/*
 * Stores and reuses attachment recognition results in idi_processattachrecord, one record per
 * template id, file MD5 and data source, where the source is either AI or LC. AI results are saved
 * once per template and file under a distributed lock, and are read back whole as
 * AIRecognizerSuccessInfo. LC results arrive as an origin JSON that parseLcJson turns into
 * LcDataDetail lists of LcField, and each stored record is merged field by field with the new
 * data. On the read side, getLcRecord loads stored LC lists and records which fields exist for
 * each template and file. convertLcDataDetailToRecognizer builds recognizer info from those lists,
 * and mergeRecognizerAndLcDetail fills gaps in existing recognizer info. Most public methods catch
 * every exception, log it through SchemaExecutorLogger, and return null, nothing or a partly
 * filled object instead of throwing.
 */
package kd.data.idi.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dlock.DLock;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.data.idi.data.IDICoreConstant;
import kd.data.idi.data.attachment.AttachmentFieldTypeEnum;
import kd.data.idi.data.attachment.LcDataDetail;
import kd.data.idi.data.attachment.LcField;
import kd.data.idi.data.attachment.LcProcessResult;
import kd.data.idi.data.attachment.OriginAttachRecord;
import kd.data.idi.data.attachment.ProcessAttachRecord;
import kd.data.idi.engine.SchemaExecutorLogger;
import kd.data.idi.engine.attachment.AIRecognizerSuccessInfo;
import kd.data.idi.engine.attachment.AITemplate;
import kd.data.idi.engine.attachment.Attachment;
import kd.data.idi.engine.attachment.AttachmentDataSourceEnum;

public class AttachmentResultRecordHelper {

    /**
     * Wait limit for tryLock in both writers: 2 * 60 * 1000 = 120000 ms, which is two minutes. If
     * the lock is not acquired in that time, the write is skipped without any log entry.
     */
    private static final long lockTimeMills = 2 * 60 * 1000L;

    /**
     * Returns the newest AI result for the file, because rows are ordered by id desc and only one
     * row is fetched. It returns null when no row is found, when the stored JSON is null or empty,
     * or when the query or parse throws; that exception is logged.
     */
    public static AIRecognizerSuccessInfo getAiRecord(Long templateId, String fileMd5) {
        QFilter filter = new QFilter("filemd5", "=", fileMd5)
                .and("datasource", "=", AttachmentDataSourceEnum.AI.getDataSource());
        // With a null templateId the filter has no template condition, so the newest AI result for
        // this MD5 under any template is returned.
        if (templateId != null) {
            filter.and("templateid", "=", templateId);
        }
        // try-with-resources closes the DataSet even when the parse below throws.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("AttachmentResultRecordHelper.getAiRecord",
                "idi_processattachrecord",
                "processresult_tag",
                filter.toArray(),
                "id desc",
                1)) {
            if (dataSet != null && dataSet.hasNext()) {
                Row next = dataSet.next();
                String processJson = next.getString("processresult_tag");
                if (processJson != null && !processJson.isEmpty()) {
                    // The stored JSON is the text that saveAiProcessResultIfNotExist wrote, parsed
                    // back into the recognizer type.
                    return JSON.parseObject(processJson, new TypeReference<AIRecognizerSuccessInfo>() {});
                }
            }
        } catch (Exception exception) {
            SchemaExecutorLogger.error("AttachmentResultRecordHelper getAiRecord error", exception);
        }
        return null;
    }

    /**
     * Fills existFieldMap as a side effect and returns the stored LC detail lists for the given
     * attachments. The map nests template id, then file MD5, then the set of field keys present in
     * the stored LC data. It returns null when no LC row matches or when anything throws; in both
     * cases existFieldMap may already have been seeded.
     */
    public static List<LcDataDetail> getLcRecord(Map<Long, Set<String>> templateAndFieldMap,
                                                 Map<Long, AITemplate> templateMap,
                                                 List<Attachment> fileList,
                                                 Map<Long, Map<String, Set<String>>> existFieldMap) {
        try {
            Set<String> fileMd5Set = new HashSet<>(fileList.size());
            for (Attachment attachment : fileList) {
                // buildFileMD5 must run before getFileMD5. The MD5 is used both for the query
                // filter and for matching rows back to attachments by name further down.
                attachment.buildFileMD5();
                fileMd5Set.add(attachment.getFileMD5());
            }
            // Seeds an empty field set for every template in templateMap crossed with every file
            // MD5. Callers therefore find an entry, possibly empty, even for pairs that have no
            // stored LC result.
            for (Long templateId : templateMap.keySet()) {
                Map<String, Set<String>> templateAttachExistFieldMap = existFieldMap.computeIfAbsent(templateId,
                        k -> new HashMap<>(4));
                for (String fileMd5 : fileMd5Set) {
                    templateAttachExistFieldMap.computeIfAbsent(fileMd5,
                            k -> new HashSet<>(4));
                }
            }
            // The query uses the keys of templateAndFieldMap, not templateMap, together with every
            // collected MD5, limited to LC rows.
            QFilter filter = new QFilter("templateid", "in", templateAndFieldMap.keySet())
                    .and("filemd5", "in", fileMd5Set)
                    .and("datasource", "=", AttachmentDataSourceEnum.LC.getDataSource());
            DynamicObjectCollection processResults = QueryServiceHelper.query(
                    "idi_processattachrecord",
                    "templateid,filemd5,processresult_tag",
                    filter.toArray());
            // Returns null rather than an empty list when nothing is stored.
            if (processResults == null || processResults.isEmpty()) {
                return null;
            }
            List<LcDataDetail> resultList = new ArrayList<>(processResults.size());
            for (DynamicObject dynObj : processResults) {
                String processJson = dynObj.getString("processresult_tag");
                Long templateId = dynObj.getLong("templateid");
                String fileMd5 = dynObj.getString("filemd5");
                // computeIfAbsent again covers rows whose template or MD5 was not seeded above.
                Map<String, Set<String>> templateAttachExistFieldMap = existFieldMap.computeIfAbsent(templateId,
                        k -> new HashMap<>(4));
                Set<String> attachExistFieldSet = templateAttachExistFieldMap.computeIfAbsent(fileMd5,
                        k -> new HashSet<>(4));
                // The stored tag holds a JSON array of LcField. updateLcProcessResult writes it
                // with JSON.toJSONString.
                List<LcField> detailList = JSON.parseObject(processJson, new TypeReference<List<LcField>>() {});
                // A row with no fields adds nothing to the result, although its existFieldMap
                // entry has already been created.
                if (detailList == null || detailList.isEmpty()) {
                    continue;
                }
                LcDataDetail lcDataDetail = new LcDataDetail();
                lcDataDetail.setDetailList(detailList);
                // The file name of the first attachment with the same MD5 becomes fileSourceKey,
                // or an empty string if none matches. mergeRecognizerAndLcDetail later matches on
                // this name.
                Optional<Attachment> attachment = fileList.stream().filter(item -> fileMd5.equals(item.getFileMD5()))
                        .findFirst();
                lcDataDetail.setFileSourceKey(attachment.isPresent() ? attachment.get().getFileName() : "");
                // voucherCode is set to the template number, which is the key
                // mergeRecognizerAndLcDetail uses to find field types.
                lcDataDetail.setVoucherCode(templateMap.get(templateId).getNumber());
                // 只记录查询所需的字段（查询字段为空时全部记录）
                Set<String> queryFields = templateAndFieldMap.get(templateId);
                // A head field without table fields is checked by its own key. A table field is
                // checked by "head.table", yet only the bare table key is recorded. Example:
                // queryFields {"items.amount"} records "amount" under head "items". An empty
                // queryFields set records every key.
                for (LcField headField : detailList) {
                    List<LcField> tableFields = headField.getTableFields();
                    String headFieldKey = headField.getFieldKey();
                    if (tableFields == null) {
                        if (queryFields.isEmpty() || queryFields.contains(headFieldKey)) {
                            attachExistFieldSet.add(headFieldKey);
                        }
                    } else {
                        for (LcField tableField : tableFields) {
                            String tableFieldKey = tableField.getFieldKey();
                            if (queryFields.isEmpty() || queryFields.contains(headFieldKey
                                    + "."
                                    + tableFieldKey)) {
                                attachExistFieldSet.add(tableFieldKey);
                            }
                        }
                    }
                }
                // The detail is added whether or not any of its fields passed the query-field
                // filter. That filter only shapes existFieldMap.
                resultList.add(lcDataDetail);
            }
            return resultList;
        } catch (Exception exception) {
            SchemaExecutorLogger.error("AttachmentResultRecordHelper getLcRecord error", exception);
        }
        return null;
    }

    /**
     * Builds recognizer info for one LC detail: errorCode "0", file name taken from fileSourceKey,
     * and the given template. dataDetailMap holds values formatted per field type, and
     * recognitionDataMap holds the confidences under the same keys. On an exception the result
     * built so far is returned.
     */
    public static AIRecognizerSuccessInfo convertLcDataDetailToRecognizer(LcDataDetail lcDataDetail,
                                                                          AITemplate template) {
        AIRecognizerSuccessInfo result = new AIRecognizerSuccessInfo();
        try {
            result.setFileName(lcDataDetail.getFileSourceKey());
            result.setErrorCode("0");
            result.setTemplate(template);
            // Both maps are attached before any early return, so the caller always gets non-null
            // maps, possibly empty.
            Map<String, Object> dataDetailMap = new HashMap<>(4);
            result.setDataDetailMap(dataDetailMap);
            Map<String, Object> confidenceMap = new HashMap<>(4);
            result.setRecognitionDataMap(confidenceMap);
            List<LcField> detailList = lcDataDetail.getDetailList();
            if (detailList == null || detailList.isEmpty()) {
                return result;
            }
            // Field definitions are those in idi_attachmentfield whose group equals the template
            // id, read through the cache. With no definitions, the result keeps empty maps even
            // when LC data exists.
            QFilter idFilter = new QFilter("group", "=", template.getId());
            Map<Object, DynamicObject> fieldAndTypeDynamic = BusinessDataServiceHelper.loadFromCache(
                    "idi_attachmentfield",
                    "number,fieldtype",
                    idFilter.toArray(),
                    null);
            if (fieldAndTypeDynamic == null || fieldAndTypeDynamic.isEmpty()) {
                return result;
            }
            // Maps field number to configured field type. AttachmentFieldValueHelper.getFieldType
            // receives this map and the type LC reported.
            Map<String, String> fieldAndTypeMap = new HashMap<>(16);
            for (Map.Entry<Object, DynamicObject> entry : fieldAndTypeDynamic.entrySet()) {
                DynamicObject dynamicObj = entry.getValue();
                fieldAndTypeMap.put(
                        dynamicObj.getString("number"),
                        dynamicObj.getString("fieldtype"));
            }
            for (LcField lcField : detailList) {
                String fieldKey = lcField.getFieldKey();
                BigDecimal confidence = lcField.getConfidence();
                List<LcField> tableFields = lcField.getTableFields();
                // A plain head field stores one formatted value and its confidence directly under
                // the field key.
                if (tableFields == null) {
                    AttachmentFieldTypeEnum fieldTypeEnum = AttachmentFieldValueHelper.getFieldType(fieldKey,
                            lcField.getFieldType(),
                            fieldAndTypeMap);
                    Object formatValue = AttachmentFieldValueHelper.getValueByFieldType(fieldTypeEnum,
                            lcField.getValue());
                    dataDetailMap.put(fieldKey, formatValue);
                    confidenceMap.put(fieldKey, confidence);
                } else {
                    // A table head field stores a list of row maps under its key. computeIfAbsent
                    // means a repeated head key appends to the same list. The cast assumes any
                    // existing value under that key is such a list; a ClassCastException is caught
                    // by the outer handler.
                    List<Map<String, Object>> tableFieldList =
                            (List<Map<String, Object>>) dataDetailMap.computeIfAbsent(fieldKey,
                                    k -> new ArrayList<>(4));
                    List<Map<String, Object>> tableFieldConfidenceList =
                            (List<Map<String, Object>>) confidenceMap.computeIfAbsent(fieldKey,
                                    k -> new ArrayList<>(4));
                    Map<String, Object> tableFieldMap = new HashMap<>(tableFields.size());
                    Map<String, Object> tableFieldConfidenceMap = new HashMap<>(tableFields.size());
                    // Rows are rebuilt from the flat list parseLcJson produced, and a key already
                    // seen in the current row starts a new row. Example: keys [a, b, a, b] give
                    // rows {a, b} and {a, b}; keys [a, a] give {a} and {a}.
                    for (LcField tableField : tableFields) {
                        String tableFieldKey = tableField.getFieldKey();
                        if (tableFieldMap.containsKey(tableFieldKey)) {
                            tableFieldList.add(tableFieldMap);
                            tableFieldConfidenceList.add(tableFieldConfidenceMap);
                            tableFieldMap = new HashMap<>(tableFields.size());
                            tableFieldConfidenceMap = new HashMap<>(tableFields.size());
                        }
                        BigDecimal tableConfidence = tableField.getConfidence();
                        AttachmentFieldTypeEnum fieldTypeEnum = AttachmentFieldValueHelper.getFieldType(tableFieldKey,
                                tableField.getFieldType(),
                                fieldAndTypeMap);
                        Object formatValue = AttachmentFieldValueHelper.getValueByFieldType(fieldTypeEnum,
                                tableField.getValue());
                        tableFieldMap.put(tableFieldKey, formatValue);
                        tableFieldConfidenceMap.put(tableFieldKey, tableConfidence);
                    }
                    // The last row is always added, so an empty tableFields list still adds one
                    // empty row map and one empty confidence map.
                    tableFieldList.add(tableFieldMap);
                    tableFieldConfidenceList.add(tableFieldConfidenceMap);
                }
            }
        } catch (Exception exception) {
            SchemaExecutorLogger.error("AttachmentResultRecordHelper convertLcDataDetailToRecognizer error",
                    exception);
        }
        return result;
    }

    /**
     * Parses the raw LC response into an LcProcessResult and returns null only for null or empty
     * input. When parsing fails partway, the fields set before the failure stay set and the rest
     * keep their LcProcessResult defaults. For example, a missing "data" object leaves both lists
     * unset.
     */
    public static LcProcessResult processLcOriginJson(String originJson) {
        if (originJson == null || originJson.isEmpty()) {
            return null;
        }
        LcProcessResult lcProcessResult = new LcProcessResult();
        try {
            JSONObject jsonObject = JSONObject.parseObject(originJson);
            lcProcessResult.setRequestNo(jsonObject.getString("requestNo"));
            lcProcessResult.setBillNo(jsonObject.getString("billNo"));
            lcProcessResult.setAuditCode(jsonObject.getString("auditCode"));
            JSONObject dataJson = jsonObject.getJSONObject("data");
            // parseLcJson calls size() on its argument without a null check, so a missing
            // "invoices" array throws here. In that case "others" is not parsed either.
            List<LcDataDetail> invoiceList = parseLcJson(dataJson.getJSONArray("invoices"));
            lcProcessResult.setInvoiceList(invoiceList);
            List<LcDataDetail> othersList = parseLcJson(dataJson.getJSONArray("others"));
            lcProcessResult.setOthersList(othersList);
        } catch (Exception exception) {
            SchemaExecutorLogger.error("AttachmentResultRecordHelper processLcOriginJson error", exception);
        }
        return lcProcessResult;
    }

    /**
     * Puts invoices first, then others, into one list. Both lists must be non-null, because addAll
     * throws on null; updateLcProcessResult catches that.
     */
    public static List<LcDataDetail> lcProcessResultToDetailField(LcProcessResult lcProcessResult) {
        List<LcDataDetail> result = new ArrayList<>(4);
        result.addAll(lcProcessResult.getInvoiceList());
        result.addAll(lcProcessResult.getOthersList());
        return result;
    }

    /**
     * Turns each array element into an LcDataDetail. Its ids come from the element's top-level
     * strings, and each key of its "detail" object becomes a head LcField. Expected element shape:
     * {"detail": {"key": {"confidence": ..., "value": ...}}}. The array and each "detail" must be
     * non-null; this method does not catch exceptions.
     */
    public static List<LcDataDetail> parseLcJson(JSONArray jsonArray) {
        int size = jsonArray.size();
        List<LcDataDetail> lcDataDetailList = new ArrayList<>(size);
        for (int index = 0; index < size; index++) {
            LcDataDetail detail = new LcDataDetail();
            JSONObject jsonData = jsonArray.getJSONObject(index);
            detail.setFileKey(jsonData.getString("fileKey"));
            detail.setFileSourceKey(jsonData.getString("fileSourceKey"));
            detail.setImageId(jsonData.getString("imageId"));
            detail.setInvoiceId(jsonData.getString("invoiceId"));
            detail.setVoucherCode(jsonData.getString("voucherCode"));
            JSONObject jsonDetail = jsonData.getJSONObject("detail");
            // Head fields are created in the iteration order of the detail object's key set.
            Set<String> detailFieldSet = jsonDetail.keySet();
            List<LcField> fieldList = new ArrayList<>(detailFieldSet.size());
            for (String fieldKey : detailFieldSet) {
                LcField lcHeadField = new LcField();
                JSONObject jsonField = jsonDetail.getJSONObject(fieldKey);
                lcHeadField.setFieldKey(fieldKey);
                lcHeadField.setConfidence(jsonField.getBigDecimal("confidence"));
                lcHeadField.setSource(jsonField.getString("source"));
                lcHeadField.setFieldType(jsonField.getString("fieldType"));
                lcHeadField.setFieldSign(jsonField.getString("fieldSign"));
                Object fieldValueObj = jsonField.get("value");
                // 值为对象数组时按分录字段解析
                if (String.valueOf(fieldValueObj).startsWith("[{")) {
                    JSONArray jsonArrayTableValue = jsonField.getJSONArray("value");
                    int tableSize = jsonArrayTableValue.size();
                    List<LcField> tableFields = new ArrayList<>(tableSize);
                    // All rows are flattened into one list, and row boundaries are not stored.
                    // Example: rows {a, b} and {a, b} become [a, b, a, b].
                    // convertLcDataDetailToRecognizer splits them again wherever a key repeats.
                    for (int i = 0; i < tableSize; i++) {
                        JSONObject rowJson = jsonArrayTableValue.getJSONObject(i);
                        Set<String> subFieldSet = rowJson.keySet();
                        for (String subField : subFieldSet) {
                            LcField lcTableField = new LcField();
                            lcTableField.setFieldKey(subField);
                            JSONObject jsonSubField = rowJson.getJSONObject(subField);
                            lcTableField.setConfidence(jsonSubField.getBigDecimal("confidence"));
                            lcTableField.setSource(jsonSubField.getString("source"));
                            lcTableField.setValue(jsonSubField.get("value"));
                            lcTableField.setFieldSign(jsonSubField.getString("fieldSign"));
                            // The table field type is set only when present and is stored as its
                            // text form; otherwise it stays unset.
                            Object tableFieldType = jsonSubField.get("fieldType");
                            if (tableFieldType != null) {
                                lcTableField.setFieldType(String.valueOf(tableFieldType));
                            }
                            tableFields.add(lcTableField);
                        }
                    }
                    // A head field with table fields gets no value of its own, only the list of
                    // table fields.
                    lcHeadField.setTableFields(tableFields);
                } else {
                    lcHeadField.setValue(fieldValueObj);
                }
                fieldList.add(lcHeadField);
            }
            detail.setDetailList(fieldList);
            lcDataDetailList.add(detail);
        }
        return lcDataDetailList;
    }

    /**
     * Persists the raw response as a record in idi_originattachrecord. Failures are logged, not
     * thrown.
     */
    public static void saveOriginAttachRecord(OriginAttachRecord record) {
        try {
            saveOrUpdateRecord(buildOriginAttachRecordDynamicObject(record));
        } catch (Exception exception) {
            SchemaExecutorLogger.error("AttachmentResultRecordHelper saveOriginAttachRecord error", exception);
        }
    }

    /**
     * A new object is created on each call, so each save adds a record. The creator field is set
     * from the current user in the request context.
     */
    private static DynamicObject buildOriginAttachRecordDynamicObject(OriginAttachRecord record) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(
                "idi_originattachrecord");
        dynamicObject.set("requestno", record.getRequestNo());
        dynamicObject.set("billentity", record.getBillEntity());
        dynamicObject.set("billnumber", record.getBillNumber());
        dynamicObject.set("createrfield_id",
                RequestContext.get().getCurrUserId());
        dynamicObject.set("datasource", record.getDataSource());
        dynamicObject.set("result_tag", record.getResult());
        return dynamicObject;
    }

    /**
     * Maps a ProcessAttachRecord to a new idi_processattachrecord object. The result holds the
     * JSON that getAiRecord and getLcRecord read back.
     */
    private static DynamicObject buildProcessAttachRecordDynamicObject(ProcessAttachRecord record) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(
                "idi_processattachrecord");
        dynamicObject.set("templateid", record.getTemplateId());
        dynamicObject.set("filemd5", record.getFileMd5());
        dynamicObject.set("datasource", record.getDataSource());
        dynamicObject.set("processresult_tag", record.getResult());
        return dynamicObject;
    }

    /**
     * Inserts an AI result only when none exists for this template and MD5, and never overwrites
     * one. The existence check and the insert both run while holding the distributed lock for the
     * pair. When the lock cannot be obtained within two minutes, nothing is saved.
     */
    public static void saveAiProcessResultIfNotExist(Long templateId,
                                                     String fileMd5,
                                                     String json) {
        // The lock key is built from template and MD5 only, so this lock also contends with
        // updateLcProcessResult on the same pair.
        try (DLock dLock = DLock.create(
                IDICoreConstant.buildTemplateAndFileLockKey(templateId, fileMd5))) {
            if (dLock.tryLock(lockTimeMills)) {
                QFilter filter = new QFilter("templateid", "=", templateId)
                        .and("filemd5", "=", fileMd5)
                        .and("datasource", "=", AttachmentDataSourceEnum.AI.getDataSource());
                DynamicObject aiProcessResultObj = BusinessDataServiceHelper.loadSingle(
                        "idi_processattachrecord",
                        "id,processresult_tag",
                        filter.toArray());
                if (aiProcessResultObj == null) {
                    ProcessAttachRecord processAttachRecord = new ProcessAttachRecord(
                            templateId,
                            fileMd5,
                            AttachmentDataSourceEnum.AI.getDataSource(),
                            json);
                    saveOrUpdateRecord(buildProcessAttachRecordDynamicObject(processAttachRecord));
                }
            }
        } catch (Exception exception) {
            SchemaExecutorLogger.error("AttachmentResultRecordHelper updateAiProcessResult error", exception);
        }
    }

    /**
     * Parses an LC response and writes each detail into the stored LC record of its template and
     * file. The template id is found by voucherCode in templateNameIdMap, and the MD5 by
     * fileSourceKey in fileNameMd5Map. Details that do not map to both are skipped.
     */
    public static void updateLcProcessResult(Map<String, Long> templateNameIdMap,
                                             Map<String, String> fileNameMd5Map,
                                             String json) {
        try {
            LcProcessResult newProcessResult = processLcOriginJson(json);
            if (newProcessResult == null) {
                return;
            }
            // An empty combined list means the response carried no invoices or others, so nothing
            // is written.
            List<LcDataDetail> lcDataDetailList = lcProcessResultToDetailField(newProcessResult);
            if (lcDataDetailList.isEmpty()) {
                return;
            }
            for (LcDataDetail lcDataDetail : lcDataDetailList) {
                Long templateId = templateNameIdMap.get(lcDataDetail.getVoucherCode());
                String fileMd5 = fileNameMd5Map.get(lcDataDetail.getFileSourceKey());
                if (templateId == null || fileMd5 == null) {
                    continue;
                }
                // One lock per detail, released at the end of each iteration by
                // try-with-resources. Two details for the same pair are therefore handled one
                // after the other within this call.
                try (DLock dLock = DLock.create(
                        IDICoreConstant.buildTemplateAndFileLockKey(templateId, fileMd5))) {
                    if (dLock.tryLock(lockTimeMills)) {
                        List<LcField> detailList = lcDataDetail.getDetailList();
                        DynamicObject matchProcessResultObj = getProcessRecord(templateId, fileMd5,
                                AttachmentDataSourceEnum.LC.getDataSource());
                        // With no stored LC record, the new field list is saved as is.
                        if (matchProcessResultObj == null) {
                            ProcessAttachRecord record = new ProcessAttachRecord(
                                    templateId,
                                    fileMd5,
                                    AttachmentDataSourceEnum.LC.getDataSource(),
                                    JSON.toJSONString(detailList));
                            saveOrUpdateRecord(buildProcessAttachRecordDynamicObject(record));
                        } else {
                            // Merge rule: a head field with a known key overwrites type, sign,
                            // source, confidence and value in place, and an unknown key is
                            // appended. Inside a matched head, table fields are replaced or
                            // appended by key. Example: old [a=1, items[x]] and new [a=2, b=3,
                            // items[x', y]] give [a=2, items[x', y], b=3].
                            List<LcField> oldDetailList = JSON.parseObject(
                                    matchProcessResultObj.getString("processresult_tag"),
                                    new TypeReference<List<LcField>>() {});
                            // mergeList starts with the same LcField objects as oldDetailList, so
                            // setters on oldField change the entries that get saved. The index
                            // loop scans only the old entries, not ones appended during this
                            // merge.
                            List<LcField> mergeList = new ArrayList<>(oldDetailList);
                            for (LcField lcField : detailList) {
                                boolean headFieldExist = false;
                                String fieldKey = lcField.getFieldKey();
                                List<LcField> tableFields = lcField.getTableFields();
                                for (int index = 0; index < oldDetailList.size(); index++) {
                                    LcField oldField = mergeList.get(index);
                                    String oldFieldKey = oldField.getFieldKey();
                                    List<LcField> oldTableFields = oldField.getTableFields();
                                    if (fieldKey.equals(oldFieldKey)) {
                                        headFieldExist = true;
                                        oldField.setFieldType(lcField.getFieldType());
                                        oldField.setFieldSign(lcField.getFieldSign());
                                        oldField.setSource(lcField.getSource());
                                        oldField.setConfidence(lcField.getConfidence());
                                        oldField.setValue(lcField.getValue());

                                        // If the stored head had no table and the new one has, the
                                        // new table is taken whole. If the new head has no table,
                                        // the stored table is kept.
                                        if (oldTableFields == null && tableFields != null) {
                                            oldField.setTableFields(tableFields);
                                        } else if (oldTableFields != null && tableFields != null) {
                                            for (LcField tableField : tableFields) {
                                                boolean tableFieldExist = false;
                                                String tableFieldKey = tableField.getFieldKey();
                                                for (int i = 0; i < oldTableFields.size(); i++) {
                                                    LcField oldTableField = oldTableFields.get(i);
                                                    String oldTableFieldKey = oldTableField.getFieldKey();
                                                    if (tableFieldKey.equals(oldTableFieldKey)) {
                                                        tableFieldExist = true;
                                                        oldTableFields.set(i, tableField);
                                                        break;
                                                    }
                                                }
                                                if (!tableFieldExist) {
                                                    oldTableFields.add(tableField);
                                                }
                                            }
                                        }
                                    }
                                }
                                if (!headFieldExist) {
                                    mergeList.add(lcField);
                                }
                            }
                            // The merged list replaces the stored JSON, and modifydatefield is
                            // stamped only on this update path.
                            matchProcessResultObj.set("processresult_tag",
                                    JSON.toJSONString(mergeList));
                            matchProcessResultObj.set("modifydatefield", new Date());
                            saveOrUpdateRecord(matchProcessResultObj);
                        }
                    }
                }
            }
        } catch (Exception exception) {
            SchemaExecutorLogger.error("AttachmentResultRecordHelper updateLcProcessResult error", exception);
        }
    }

    /**
     * Fills gaps in each recognizer result with LC data from the detail whose voucherCode equals
     * the template number and whose fileSourceKey equals the file name. Values already present
     * win: LC values are added only under missing keys. Field types are loaded per template number
     * so LC values are formatted the same way as in convertLcDataDetailToRecognizer.
     */
    public static void mergeRecognizerAndLcDetail(List<AIRecognizerSuccessInfo> recognizerList,
                                                  List<LcDataDetail> lcRecordList) {
        try {
            Set<String> templateNumberSet = lcRecordList.stream().map(LcDataDetail::getVoucherCode)
                    .collect(Collectors.toSet());
            // Looks up the template records in idi_fieldgroup by the numbers the LC details carry.
            // No matching id means there is nothing to format against, so the method returns.
            QFilter numberFilter = new QFilter("number", "in", templateNumberSet);
            List<Object> idList = QueryServiceHelper.queryPrimaryKeys(
                    "idi_fieldgroup",
                    numberFilter.toArray(),
                    null,
                    -1);
            if (idList.isEmpty()) {
                return;
            }
            Map<String, Map<String, String>> templateFieldTypeMap = new HashMap<>(idList.size());
            QFilter idFilter = new QFilter("group", "in", idList);
            Map<Object, DynamicObject> fieldAndTypeDynamic = BusinessDataServiceHelper.loadFromCache(
                    "idi_attachmentfield",
                    "group,number,fieldtype",
                    idFilter.toArray(),
                    null);
            if (fieldAndTypeDynamic != null && !fieldAndTypeDynamic.isEmpty()) {
                for (Map.Entry<Object, DynamicObject> entry : fieldAndTypeDynamic.entrySet()) {
                    DynamicObject dyObj = entry.getValue();
                    // Field types are grouped by the number of their group reference, because
                    // recognizer infos and LC details carry template numbers, not ids.
                    String templateNumber = dyObj.getDynamicObject("group").getString(
                            "number");
                    String number = dyObj.getString("number");
                    String fieldType = dyObj.getString("fieldtype");
                    Map<String, String> fieldTypeMap = templateFieldTypeMap.computeIfAbsent(templateNumber,
                            k -> new HashMap<>(16));
                    fieldTypeMap.put(number, fieldType);
                }
            }
            if (templateFieldTypeMap.isEmpty()) {
                return;
            }
            for (AIRecognizerSuccessInfo info : recognizerList) {
                String templateNumber = info.getTemplate().getNumber();
                String fileName = info.getFileName();
                // A recognizer info whose template has no field definitions is left unchanged.
                Map<String, String> fieldAndTypeMap = templateFieldTypeMap.get(templateNumber);
                if (fieldAndTypeMap == null || fieldAndTypeMap.isEmpty()) {
                    continue;
                }
                Map<String, Object> detailMap = info.getDataDetailMap();
                Map<String, Object> confidenceMap = info.getRecognitionDataMap();
                for (LcDataDetail lcDataDetail : lcRecordList) {
                    if (!(templateNumber.equals(lcDataDetail.getVoucherCode())
                            && fileName.equals(lcDataDetail.getFileSourceKey()))) {
                        continue;
                    }
                    List<LcField> detailList = lcDataDetail.getDetailList();
                    // An info without a data map, or a detail without fields, is skipped. A
                    // missing confidence map is created and attached so confidences can still be
                    // added.
                    if (detailMap == null || detailList == null) {
                        continue;
                    }
                    if (confidenceMap == null) {
                        confidenceMap = new HashMap<>(16);
                        info.setRecognitionDataMap(confidenceMap);
                    }
                    for (LcField headField : detailList) {
                        String headFieldKey = headField.getFieldKey();
                        List<LcField> tableFields = headField.getTableFields();
                        if (tableFields == null) {
                            AttachmentFieldTypeEnum fieldTypeEnum = AttachmentFieldValueHelper.getFieldType(headFieldKey,
                                    headField.getFieldType(),
                                    fieldAndTypeMap);
                            Object formatValue = AttachmentFieldValueHelper.getValueByFieldType(fieldTypeEnum,
                                    headField.getValue());
                            // Value and confidence are checked separately, so a key present in
                            // only one map gets only the missing entry filled.
                            if (!detailMap.containsKey(headFieldKey)) {
                                detailMap.put(headFieldKey, formatValue);
                            }
                            if (!confidenceMap.containsKey(headFieldKey)) {
                                confidenceMap.put(headFieldKey, headField.getConfidence());
                            }
                        } else {
                            // A table field is added only if no existing row map contains its key,
                            // and each added field becomes its own single-key row. Example: rows
                            // [{a:1, b:2}] with LC table fields [a, c] skip a and append {c: ...},
                            // giving [{a:1, b:2}, {c: ...}].
                            List<Map<String, Object>> tableFieldList =
                                    (List<Map<String, Object>>) detailMap.computeIfAbsent(headFieldKey,
                                            k -> new ArrayList<>(4));
                            List<Map<String, Object>> tableFieldConfidenceList =
                                    (List<Map<String, Object>>) confidenceMap.computeIfAbsent(headFieldKey,
                                            k -> new ArrayList<>(4));
                            for (LcField tableField : tableFields) {
                                boolean hasTableField = false;
                                String tableFieldKey = tableField.getFieldKey();
                                for (Map<String, Object> tableFieldMap : tableFieldList) {
                                    if (tableFieldMap.containsKey(tableFieldKey)) {
                                        hasTableField = true;
                                        break;
                                    }
                                }
                                if (!hasTableField) {
                                    BigDecimal tableConfidence = tableField.getConfidence();
                                    AttachmentFieldTypeEnum fieldTypeEnum =
                                            AttachmentFieldValueHelper.getFieldType(tableFieldKey,
                                                    tableField.getFieldType(),
                                                    fieldAndTypeMap);
                                    Object formatValue =
                                            AttachmentFieldValueHelper.getValueByFieldType(fieldTypeEnum,
                                                    tableField.getValue());
                                    Map<String, Object> tableFieldMap = new HashMap<>(1);
                                    Map<String, Object> tableFieldConfidenceMap = new HashMap<>(1);
                                    tableFieldMap.put(tableFieldKey, formatValue);
                                    tableFieldConfidenceMap.put(tableFieldKey, tableConfidence);
                                    tableFieldList.add(tableFieldMap);
                                    tableFieldConfidenceList.add(tableFieldConfidenceMap);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception exception) {
            SchemaExecutorLogger.error("AttachmentResultRecordHelper mergeRecognizerAndLcDetail error", exception);
        }
    }

    /**
     * Wraps one object in an array for SaveServiceHelper.save. It is used both for freshly built
     * objects and for the record loaded in the LC merge path.
     */
    private static void saveOrUpdateRecord(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[]{obj});
    }

    /**
     * Loads the single record for template, MD5 and source, with the id, modification date and
     * result tag. These are the fields the LC merge reads and writes back. It returns null when
     * there is no match.
     */
    private static DynamicObject getProcessRecord(Long templateId, String fileMd5, String dataSource) {
        QFilter filter = new QFilter("templateid", "=", templateId)
                .and("filemd5", "=", fileMd5)
                .and("datasource", "=", dataSource);
        return BusinessDataServiceHelper.loadSingle(
                "idi_processattachrecord",
                "id,modifydatefield,processresult_tag",
                filter.toArray());
    }

}
