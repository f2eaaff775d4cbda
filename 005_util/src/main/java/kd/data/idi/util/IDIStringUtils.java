/*
 * Helpers for splitting delimited text into non-empty items, building the "idi<id>_billObj."
 * prefix for template field keys, checking for digit-only text, and testing multilingual values
 * for content. ormLocaleIsEmpty first converts an OrmLocaleValue, then applies the LocaleString
 * test.
 */
package kd.data.idi.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.util.StringUtils;

public class IDIStringUtils {
    public static final String defaultSplitor = ",";

    /**
     * 切分字符串，将分隔的字符串切分为列表，忽略空项
     *
     * @param str       待切分字符串
     * @param spliteStr 分割符
     * @return 切分后列表
     */
    public static List<String> strSplite(String str, String spliteStr) {
        // Each call returns a new list; empty input gives an empty list.
        List<String> results = new ArrayList<String>(2);
        if (StringUtils.isEmpty(str)) {
            return results;
        }
        if (str.contains(spliteStr)) {
            // Pattern.quote makes the separator literal, so "." or "|" split as plain text; empty
            // pieces are dropped, e.g. "a,,b," gives [a, b].
            String[] numbers = str.split(Pattern.quote(spliteStr));
            for (String number : numbers) {
                if (!StringUtils.isEmpty(number)) {
                    results.add(number);
                }
            }
        } else {
            results.add(str);
        }
        return results;
    }

    public static List<String> strSplite(String str) {
        return strSplite(str, defaultSplitor);
    }

    public static String buildTemplateField(Long templateId, String originField) {
        return templatePrefix(templateId) + originField;
    }

    public static String buildTemplateField(String templateIdStr, String originField) {
        return templatePrefix(templateIdStr) + originField;
    }

    public static String templatePrefix(Long templateId) {
        // e.g. templateId 12 gives "idi12_billObj.", so buildTemplateField(12L, "amount") gives
        // "idi12_billObj.amount".
        return templatePrefixNoBillObj(String.valueOf(templateId)) + "_billObj.";
    }

    public static String templatePrefix(String templateIdStr) {
        return templatePrefixNoBillObj(templateIdStr) + "_billObj.";
    }

    public static String templatePrefixNoBillObj(String templateIdStr) {
        return "idi" + templateIdStr;
    }

    public static boolean isInteger(String value) {
        // Only one or more ASCII digits match: "007" passes, "-1" and "1.5" fail; the value is not
        // checked to fit any integer type.
        return StringUtils.isNotEmpty(value) && value.matches("^\\d+$");
    }

    /**
     * 将OrmLocaleValue 转为LocaleString
     *
     * @param ormLocaleValue orm里的数据类型
     * @return LocaleString
     */
    public static LocaleString ormLocaleToLocate(OrmLocaleValue ormLocaleValue) {
        if (ormLocaleValue == null) {
            return null;
        }
        // Copies each locale id and text into a plain map for LocaleString.fromMap.
        Map<String, String> map = new HashMap<>(7);
        for (String loId : ormLocaleValue.keySet()) {
            map.put(loId, ormLocaleValue.get(loId));
        }
        return LocaleString.fromMap(map);
    }

    public static boolean ormLocaleIsEmpty(OrmLocaleValue ormLocaleValue) {
        return localeIsEmpty(ormLocaleToLocate(ormLocaleValue));
    }

    /**
     * True when null, without entries, or every translation is empty; a single non-empty
     * translation makes it non-empty.
     */
    public static boolean localeIsEmpty(LocaleString localeValue) {
        if (localeValue == null || localeValue.isEmpty()) {
            return true;
        }
        boolean isEmpty = true;
        for (String loId : localeValue.keySet()) {
            String text = localeValue.get(loId);
            if (StringUtils.isNotEmpty(text)) {
                isEmpty = false;
                break;
            }
        }
        return isEmpty;
    }

}
