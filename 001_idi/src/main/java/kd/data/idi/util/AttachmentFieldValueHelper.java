/*
 * Converts values read from recognised attachments into typed Java values. Callers resolve a field
 * type with getFieldType, which falls back to TEXT. They then pass that type and the raw value to
 * getValueByFieldType, which returns a String, BigDecimal or Date. A conversion failure is logged
 * and turns into null instead of an exception.
 */
package kd.data.idi.util;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.service.KDDateFormatUtils;
import kd.bos.util.StringUtils;
import kd.data.idi.data.attachment.AttachmentFieldTypeEnum;
import kd.data.idi.engine.SchemaExecutorLogger;

/**
 * 附件识别字段值按字段类型转换
 */
public class AttachmentFieldValueHelper {

    /**
     * 字段类型：优先取附件字段上设置的类型，其次取识别结果带回的类型，都没有时为文本
     *
     * @param fieldKey        字段编码
     * @param fieldTypeRaw    识别结果带回的类型
     * @param fieldAndTypeMap 附件字段编码 -> 类型
     */
    public static AttachmentFieldTypeEnum getFieldType(String fieldKey, Object fieldTypeRaw, Map<String, String> fieldAndTypeMap) {
        // A null map, or a map that yields no type for the key, leaves fieldType null, so the raw
        // type from the recognition result is tried next.
        AttachmentFieldTypeEnum fieldType = fieldAndTypeMap == null ? null
                : AttachmentFieldTypeEnum.convertFromType(fieldAndTypeMap.get(fieldKey));
        if (fieldType == null && fieldTypeRaw != null) {
            fieldType = AttachmentFieldTypeEnum.convertFromType(String.valueOf(fieldTypeRaw));
        }
        return fieldType == null ? AttachmentFieldTypeEnum.TEXT : fieldType;
    }

    /**
     * 按类型转换：文本、时间为字符串，金额、数值为BigDecimal，日期为Date；非文本的空值或无法转换的值为null
     */
    public static Object getValueByFieldType(AttachmentFieldTypeEnum fieldType, Object value) {
        if (value == null) {
            return null;
        }
        String valueStr = String.valueOf(value).trim();
        if (fieldType == AttachmentFieldTypeEnum.TEXT || fieldType == AttachmentFieldTypeEnum.TIME) {
            // Text and time values keep the untrimmed original string, even when it is blank.
            return String.valueOf(value);
        }
        if (StringUtils.isEmpty(valueStr)) {
            return null;
        }
        try {
            switch (fieldType) {
                case AMOUNT:
                case NUM:
                    // Thousands separators are removed before parsing, so "1,234.50" becomes
                    // 1234.50.
                    return new BigDecimal(valueStr.replace(",", ""));
                case SHORT_DATE:
                    return KDDateFormatUtils.getDateFormat().parse(valueStr);
                case LONG_DATE:
                    return KDDateFormatUtils.getDateTimeFormat().parse(valueStr);
                default:
                    return String.valueOf(value);
            }
        } catch (Exception e) {
            // The parse error is logged with the trimmed value and swallowed, so the caller gets
            // null.
            SchemaExecutorLogger.error("AttachmentFieldValueHelper convert value error, value:" + valueStr, e);
            return null;
        }
    }
}
