/*
 * Converts the text answer of the courier tracking API into platform dynamic objects. When the
 * status is "200", parse builds a logistics record with one entry row per tracking node.
 * parseError builds an error record from the query parameters plus whatever code and message the
 * answer holds. Both use toJson, which returns null for empty or malformed text instead of
 * throwing, so callers can pass raw responses directly.
 */
package kd.data.idi.engine.courier.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.idi.data.IDICoreConstant;

/**
 * 解析快递100的物流查询结果
 */
public class CourierLogisticParser {

    /**
     * Only this exact status string counts as a successful query.
     */
    private static final String STATUS_OK = "200";

    /**
     * 查询成功时生成物流信息，否则返回null
     *
     * @param content {status:"200", nu, com, state, ischeck, data:[{ftime, context, areaCode, areaName, status}]}，data按时间倒序
     */
    public static DynamicObject parse(String content) {
        JSONObject json = toJson(content);
        // Empty, non-JSON or non-200 answers return null, leaving it to the caller to build an
        // error record.
        if (json == null || !STATUS_OK.equals(json.getString("status"))) {
            return null;
        }
        DynamicObject info = BusinessDataServiceHelper.newDynamicObject(IDICoreConstant.COURIER_FORMID);
        info.set(IDICoreConstant.COURIER_FIELD_ORDER, json.getString("nu"));
        info.set(IDICoreConstant.COURIER_FIELD_COMPANY_CODE, json.getString("com"));
        info.set(IDICoreConstant.COURIER_FIELD_STATE, json.getString("state"));
        info.set(IDICoreConstant.COURIER_FIELD_ISCHECK, json.getString("ischeck"));
        JSONArray data = json.getJSONArray("data");
        // With no tracking nodes, the header fields are still returned, without entry rows or a
        // start time.
        if (data == null || data.isEmpty()) {
            return info;
        }
        // 按时间先后保存节点，最早的时间为发出时间
        DynamicObjectCollection entries = info.getDynamicObjectCollection(IDICoreConstant.COURIER_ENTRY);
        // Walks backwards because nodes arrive newest first, so the rows end up oldest first.
        // Example: data [B at 10:00, A at 08:00] gives rows A, then B.
        for (int i = data.size() - 1; i >= 0; i--) {
            JSONObject node = data.getJSONObject(i);
            DynamicObject entry = entries.addNew();
            entry.set(IDICoreConstant.COURIER_FIELD_TIME, node.getString("ftime"));
            entry.set(IDICoreConstant.COURIER_FIELD_CONTEXT, node.getString("context"));
            entry.set(IDICoreConstant.COURIER_FIELD_AREACODE, node.getString("areaCode"));
            entry.set(IDICoreConstant.COURIER_FIELD_AREANAME, node.getString("areaName"));
            entry.set(IDICoreConstant.COURIER_FIELD_DATA_STATUS, node.getString("status"));
        }
        // The last array element is the oldest node, so its ftime becomes the start time.
        info.set(IDICoreConstant.COURIER_FIELD_STARTTIME, data.getJSONObject(data.size() - 1).getString("ftime"));
        return info;
    }

    /**
     * 查询失败的物流错误信息
     *
     * @param content {returnCode, message}，非json时整体作为错误信息
     */
    public static DynamicObject parseError(String content, CourierParam courierParam) {
        DynamicObject error = BusinessDataServiceHelper.newDynamicObject(IDICoreConstant.COURIER_ERROR_FORMID);
        error.set(IDICoreConstant.ERRORINFO_FIELD_ORDER, courierParam.getOrder());
        error.set(IDICoreConstant.ERRORINFO_FIELD_COMPANYNUM, courierParam.getCompanyNum());
        error.set(IDICoreConstant.ERRORINFO_FIELD_COMPANYNAME, courierParam.getComapnyName());
        error.set(IDICoreConstant.ERRORINFO_FIELD_MOBILE, courierParam.getMobile());
        JSONObject json = toJson(content);
        // Unparseable content is stored whole as the message, and no code is set.
        if (json == null) {
            error.set(IDICoreConstant.ERRORINFO_FIELD_MESSAGE, content);
        } else {
            String code = json.getString("returnCode");
            // Uses returnCode and falls back to status only when returnCode is missing.
            error.set(IDICoreConstant.ERRORINFO_FIELD_CODE, code == null ? json.getString("status") : code);
            error.set(IDICoreConstant.ERRORINFO_FIELD_MESSAGE, json.getString("message"));
        }
        // Stamps the time the error record is built.
        error.set(IDICoreConstant.ERRORINFO_FIELD_CREATETIME, new Date());
        return error;
    }

    private static JSONObject toJson(String content) {
        if (StringUtils.isEmpty(content)) {
            return null;
        }
        try {
            // Any runtime exception from the parser, including text that is not a JSON object,
            // becomes null.
            return JSON.parseObject(content);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
