/*
 * Builds the business-registration query from a loosely typed parameter map and turns it back into
 * a request body map. createCompanyParam reads four fixed keys and toMap writes the same four
 * keys, so a map passed through both keeps its keys, with scalar values turned into strings.
 */
package kd.data.idi.api.external.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 工商信息查询参数
 */
public class CompanyParam extends AbutmentParam {
    private static final long serialVersionUID = -5913270785062405866L;
    private static final String KEY_KEYWORD = "keyWord";
    private static final String KEY_CATALOG = "catalog";
    private static final String KEY_CLIENT_COMPANY_ID = "client_company_id";
    private static final String KEY_CLIENT_COMPANY_NAME = "client_company_name";
    //查询的企业名称
    private String keyWord;
    //查询的信息类别
    private List<String> catalog;
    //调用方（租户）标识
    private String clientCompanyId;
    //调用方（租户）名称
    private String clientCompanyName;

    /**
     * A missing key leaves its field null. A catalog value that is not a List fails here with
     * ClassCastException, while a List of non-strings passes and fails only when an element is
     * read as a String.
     */
    public static CompanyParam createCompanyParam(Map<String, Object> params) {
        CompanyParam companyParam = new CompanyParam();
        companyParam.keyWord = toStr(params.get(KEY_KEYWORD));
        companyParam.catalog = (List<String>) params.get(KEY_CATALOG);
        companyParam.clientCompanyId = toStr(params.get(KEY_CLIENT_COMPANY_ID));
        companyParam.clientCompanyName = toStr(params.get(KEY_CLIENT_COMPANY_NAME));
        return companyParam;
    }

    /**
     * Keeps null as null instead of the text "null" that String.valueOf would give; e.g. an
     * Integer 42 becomes "42".
     */
    private static String toStr(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    public String getKeyWord() {
        return keyWord;
    }

    public String getClientCompanyId() {
        return clientCompanyId;
    }

    public String getClientCompanyName() {
        return clientCompanyName;
    }

    /**
     * 请求体
     */
    public Map<String, Object> toMap() {
        // Capacity 4 matches the four keys; null fields are still put as null entries, which
        // HashMap allows.
        Map<String, Object> map = new HashMap<>(4);
        map.put(KEY_KEYWORD, keyWord);
        map.put(KEY_CATALOG, catalog);
        map.put(KEY_CLIENT_COMPANY_ID, clientCompanyId);
        map.put(KEY_CLIENT_COMPANY_NAME, clientCompanyName);
        return map;
    }
}
