/*
 * Turns the raw JSON text from a recognition service into a success or error result, with one
 * parsing strategy per template type. convertFromType picks the constant from a type string, and
 * parseAttachment then checks errorCode. "0" leads to a success record, any other value to an
 * error record, and both copy requestId, errorCode and description from the response. TABLE
 * flattens a recognition area and titled tables into maps of values and confidences. GENERAL_TEXT
 * finds the template's single text field and stores the whole recognised text under its name.
 * Empty input throws KDBizException in both.
 */
package kd.data.idi.engine.attachment;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.data.idi.data.attachment.CheckMethodEnum;

/**
 * 识别模板的类型，各类型按自己的格式解析识别服务的返回
 */
public enum AttachmentTypeEnum {
    /** 表格（票据）识别 */
    TABLE("table") {
        @Override
        public AIRecognizerResultBase parseAttachment(String data, AITemplate template, Attachment attachmentInfo) {


            // Null or empty text cannot be parsed, so it throws instead of producing an error
            // record.
            if (StringUtils.isEmpty(data)) {
                throw new KDBizException("unspport parse. result is null on ai interface");
            }
            JSONObject jsonObject = JSONObject.parseObject(data);
            AIRecognizerResultBase ret;
            // Only the exact string "0" counts as success; a missing errorCode reads as null and
            // takes the error branch.
            if ("0".equals(jsonObject.getString("errorCode"))) {
                JSONObject json = jsonObject.getJSONObject("data");
                // A success code whose data is missing or empty is still reported as a failed
                // attachment, with no template attached.
                if (json == null || json.isEmpty()) {
                    ret = new AIRecognizerErrorInfo(attachmentInfo.getFileName());
                } else {
                    String templateIdStr = json.getString("templateId");
                    String templateNumber = json.getString("templateNumber");
                    AITemplate matchTemplate = new AITemplate();
                    // The matched template is built from the response's id and number; TABLE never
                    // reads the template argument.
                    matchTemplate.setId(Long.parseLong(templateIdStr));
                    matchTemplate.setNumber(templateNumber);
                    JSONObject resultJson = json.getJSONObject("result");
                    Map<String, Object> detailMap = new HashMap<>(10);
                    // Header fields of the recognition area are copied as they are into the value
                    // map.
                    Map<String, Object> headData = resultJson.getObject("recognitionArea", Map.class);
                    detailMap.putAll(headData);

                    //组装detailMap中的表数据
                    JSONObject tableJson = resultJson.getJSONObject("table");
                    // Each table is an array of rows whose row 0 holds column titles; every later
                    // row becomes a map from title to cell text. Example:
                    // [["name","qty"],["pen","2"]] gives one row {name=pen, qty=2}, stored under
                    // the table's key.
                    Set<String> tableKeySet = tableJson.keySet();
                    for (String tableKey : tableKeySet) {
                        JSONArray tableDataArray = tableJson.getJSONArray(tableKey);
                        // An empty table is skipped, so its key is absent from the value map
                        // rather than mapped to an empty list.
                        if (CollectionUtils.isNotEmpty(tableDataArray)) {
                            JSONArray tableTitle = tableDataArray.getJSONArray(0);
                            int columnCount = tableTitle.size();
                            List<Map<String, Object>> dataList = new ArrayList<>(5);
                            // Starts at 1 to skip the title row; a table that holds only titles
                            // maps to an empty list.
                            for (int row = 1; row < tableDataArray.size(); row++) {
                                JSONArray rowData = tableDataArray.getJSONArray(row);
                                Map<String, Object> rowDataMap = new HashMap<>(columnCount);
                                // The column count comes from the title row, so extra cells in a
                                // data row are ignored; if two titles repeat, the later column's
                                // value wins.
                                for (int columnIndex = 0; columnIndex < columnCount; columnIndex++) {
                                    rowDataMap.put(tableTitle.getString(columnIndex), rowData.getString(columnIndex));
                                }
                                dataList.add(rowDataMap);
                            }
                            detailMap.put(tableKey, dataList);
                        }
                    }

                    // The confidence block is optional; without it the confidence map stays empty.
                    JSONObject confidenceJson = resultJson.getJSONObject("confidence");
                    Map<String, Object> confidenceMap = new HashMap<>(10);
                    if (confidenceJson != null) {
                        Map<String, Object> confidenceHeadData = confidenceJson.getObject("recognitionArea", Map.class);
                        confidenceMap.putAll(confidenceHeadData);
                        JSONObject confidenceTableJson = confidenceJson.getJSONObject("table");
                        if (confidenceTableJson != null) {
                            Set<String> confidenceTableKeySet = confidenceTableJson.keySet();
                            for (String tableKey : confidenceTableKeySet) {
                                // Confidence rows carry no titles, so they borrow them from the
                                // value table with the same key; a key whose value table is
                                // missing or empty is skipped.
                                JSONArray realTableDataArray = tableJson.getJSONArray(tableKey); // 表体数据原始数据
                                JSONArray confidenceTableDataArray = confidenceTableJson.getJSONArray(tableKey);
                                if (realTableDataArray != null && !realTableDataArray.isEmpty()) {
                                    if (confidenceTableDataArray != null && !confidenceTableDataArray.isEmpty()) {
                                        JSONArray tableTitle = realTableDataArray.getJSONArray(0);
                                        int columnCount = tableTitle.size();
                                        List<Map<String, Object>> confidenceDataList = new ArrayList<>(10);
                                        // Starts at 0, unlike the value loop, because every
                                        // confidence row is data. Example: value table
                                        // [["name"],["pen"]] with confidence [["0.9"]] gives
                                        // [{name=0.9}].
                                        for (int row = 0; row < confidenceTableDataArray.size(); row++) {
                                            JSONArray confidenceRowData = confidenceTableDataArray.getJSONArray(row);
                                            Map<String, Object> confidenceRowDataMap = new HashMap<>(columnCount);
                                            for (int columnIndex = 0; columnIndex < columnCount; columnIndex++) {
                                                confidenceRowDataMap.put(tableTitle.getString(columnIndex),
                                                        confidenceRowData.getString(columnIndex));
                                            }
                                            confidenceDataList.add(confidenceRowDataMap);
                                        }
                                        confidenceMap.put(tableKey, confidenceDataList);
                                    }
                                }
                            }
                        }
                    }
                    // The success record takes the file name, the matched template, the confidence
                    // map and the value map, in that order.
                    ret = new AIRecognizerSuccessInfo(attachmentInfo.getFileName(), matchTemplate, confidenceMap, detailMap);
                }
            } else {
                ret = new AIRecognizerErrorInfo(attachmentInfo.getFileName());
            }
            // Request fields are copied in both branches, so an error record still carries the
            // service's code and text.
            ret.setRequestId(jsonObject.getString("requestId"));
            ret.setErrorCode(jsonObject.getString("errorCode"));
            // Keeps a description already present on the result; otherwise the response's
            // description is used.
            if (StringUtils.isEmpty(ret.getDescription())) {
                ret.setDescription(jsonObject.getString("description"));
            }
            return ret;
        }
    },
    /**
     * 通用文字识别
     */
    GENERAL_TEXT("general_text") {
        @Override
        public AIRecognizerResultBase parseAttachment(String data, AITemplate template, Attachment attachmentInfo) {
            if (StringUtils.isEmpty(data)) {
                throw new KDBizException("unspport parse. result is null on ai interface");
            }
            JSONObject jsonObject = JSONObject.parseObject(data);
            AIRecognizerResultBase ret;
            // Same success rule as TABLE: only errorCode "0".
            if ("0".equals(jsonObject.getString("errorCode"))) {
                Map<String, Object> dataDetailMap = new HashMap<>(2);
                JSONObject dataJson = jsonObject.getJSONObject("data");
                // The whole recognised text is read as one string from data.combined_result.
                String allWord = dataJson.getString("combined_result");

                // 将识别内容作为描述字段，这里需要查询附件融合的通用文字字段，然后将识别内容塞入到该字段
                AIParam fieldQueryParam = new AIParam(CheckMethodEnum.PRESET, template.getId(), "", 0L, "",
                        0L, "", 0L, "idi_schema");

                // Asks the preset service for the template's fields; exactly one is required
                // because all the text goes into a single field.
                List<AttachmentField> fieldList = AttachmentServiceFactory.getServiceInstance(CheckMethodEnum.PRESET).queryTemplateField(fieldQueryParam);
                // An empty field list aborts parsing with a localized message, since the text
                // would have nowhere to go.
                if (CollectionUtils.isEmpty(fieldList)) {
                    throw new KDBizException(ResManager.loadKDString("无通用文字字段", "AttachmentTypeEnum_0",
                            "data-idi-core", new Object[0]));
                }
                // 校验附件融合字段的数量，不允许大于1
                if (fieldList.size() > 1) {
                    throw new KDBizException(ResManager.loadKDString("通用文字字段存在多个，附件字段数据异常", "AttachmentTypeEnum_1",
                            "data-idi-core", new Object[0]));
                }
                // After both checks the list holds exactly one field.
                AttachmentField af = fieldList.get(0);
                String fieldName = af.getName();
                dataDetailMap.put(fieldName, allWord);
                Map<String, Object> recognitionDataMap = new HashMap<>(2);
                // Maps the field name to 1, in the argument position where TABLE passes its
                // confidence map.
                recognitionDataMap.put(fieldName, 1);
                // Unlike TABLE, both the success and the error records keep the template passed in
                // by the caller.
                ret = new AIRecognizerSuccessInfo(attachmentInfo.getFileName(), template, recognitionDataMap, dataDetailMap);
            } else {
                ret = new AIRecognizerErrorInfo(attachmentInfo.getFileName(), template);
            }
            ret.setRequestId(jsonObject.getString("requestId"));
            ret.setErrorCode(jsonObject.getString("errorCode"));
            // Always overwrites the description with the response's value, even when it is null.
            ret.setDescription(jsonObject.getString("description"));
            return ret;
        }
    };

    /**
     * Type string that convertFromType compares against.
     */
    private final String type;

    AttachmentTypeEnum(String type) {
        this.type = type;
    }

    /**
     * 按模板类型取解析方式，未知类型按表格识别解析
     */
    public static AttachmentTypeEnum convertFromType(String type) {
        // Only an exact "general_text" selects GENERAL_TEXT; null, "table" and any other value
        // fall back to TABLE.
        return GENERAL_TEXT.type.equals(type) ? GENERAL_TEXT : TABLE;
    }

    /**
     * Each constant implements this. data is the service's JSON text and attachmentInfo supplies
     * the file name; template is read only by GENERAL_TEXT.
     */
    public abstract AIRecognizerResultBase parseAttachment(String data, AITemplate template, Attachment attachmentInfo);
}
