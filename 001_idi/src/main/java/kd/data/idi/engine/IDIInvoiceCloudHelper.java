/*
 * Connects bills to the invoice cloud business service, which is reached through
 * DispatchServiceHelper, for two jobs: checking a bill's invoice numbers for gaps and loading the
 * invoices linked to a bill. checkContinuous gathers serial numbers from a bill field and sends
 * them with the cost company's org id to queryVerify. It then maps each serial number to the
 * message of its sequence_no check. queryInvoice resolves expense ids with achieveExpense and
 * calls queryInvoiceCore once per id; every call fills one shared result map under the INVOICE and
 * REPEAT keys. recognizeSuccessInvoice turns each returned JSON invoice into a DynamicObject and
 * records the other expenses that reference the same invoice.
 */
package kd.data.idi.engine;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.data.idi.util.IDIJSONUtils;
import kd.data.idi.util.InvoiceParser;

public class IDIInvoiceCloudHelper {

    /**
     * Error code the remote services return on success. Any other code makes checkContinuous
     * return null and makes queryInvoiceCore throw.
     */
    private static final String SUCCESS_CODE = "0000";

    /**
     * Keys of the map built by queryInvoice. INVOICE holds a List of DynamicObject, and REPEAT
     * holds a Map from serial number to a List of RepeatInvoiceInfo.
     */
    public static final String INVOICE = "invoiceData";
    public static final String REPEAT = "repeatData";

    /**
     * 发票校验，判断发票号是否缺号
     * @param sourceBillObj 单据对象
     * @param costCompanyField 费用承担公司
     * @param serialNoField 发票号码
     * @return 发票号对应的校验信息
     */
    public static Map<String, String> checkContinuous(DynamicObject sourceBillObj, String costCompanyField, String serialNoField) {
        // Missing input yields null, not an empty map, so callers can tell "not checked" apart
        // from "checked, nothing reported".
        if (sourceBillObj == null || StringUtils.isEmpty(costCompanyField) || StringUtils.isEmpty(serialNoField)) {
            SchemaExecutorLogger.info(" sourceBillObj is null or costCompanyField is null or serialNoField is null");
            return null;
        }
        DynamicObjectType dt = sourceBillObj.getDynamicObjectType();
        String entityNumber = dt.getName();
        Object billId = sourceBillObj.getPkValue();
        // 费用承担公司
        DynamicObject costCompanyObject = (DynamicObject) sourceBillObj.get(costCompanyField);
        if (costCompanyObject == null) {
            SchemaExecutorLogger.info(ResManager.loadKDString("找不到费用承担公司信息",
                    "IDIInvoicePiaoZoneHelper_16", "data-idi-core"));
            return null;
        }
        // The value may be a scalar, a List or a LinkedHashMap, and each empty form of these
        // returns null below.
        ExecutorHelper.ValueAndName serialNoValueAndName = ExecutorHelper.getValueAndNameByName(sourceBillObj, serialNoField, true);
        Object serialNoValue = serialNoValueAndName.getValue();
        if (null == serialNoValue) {
            SchemaExecutorLogger.info("serialNoValue is null");
            return null;
        }
        if (serialNoValue instanceof String && StringUtils.isEmpty((String) serialNoValue)) {
            SchemaExecutorLogger.info("serialNoValue is null");
            return null;
        }
        if (serialNoValue instanceof List && CollectionUtils.isEmpty((List<?>) serialNoValue)) {
            SchemaExecutorLogger.info("serialNoValue is null");
            return null;
        }
        if (serialNoValue instanceof LinkedHashMap && ((LinkedHashMap) serialNoValue).isEmpty()) {
            SchemaExecutorLogger.info("serialNoValue is null");
            return null;
        }
        Long orgId = costCompanyObject.getLong("id");
        Map<String, Object> paramMap = new HashMap<>(10);
        paramMap.put("billType", entityNumber);
        paramMap.put("billId", String.valueOf(billId));
        paramMap.put("resource", "4");
        paramMap.put("orgId", orgId);
        List<Object> serialNoList = new ArrayList<>(3);
        // Flattens the value into one list. A List is copied as is. A LinkedHashMap is read as
        // Map<Integer, List<Object>>, and its non-empty lists are appended in map order. Anything
        // else becomes a single element. For example, {1:[A,B], 2:[]} gives [A,B].
        if (serialNoValue instanceof List) {
            serialNoList.addAll((List<?>) serialNoValue);
        }
        else if (serialNoValue instanceof LinkedHashMap) {
            Map<Integer, List<Object>> subDataMap = (Map<Integer, List<Object>>) serialNoValue;
            subDataMap.forEach((key, valueList) -> {
                if (CollectionUtils.isNotEmpty(valueList)) {
                    serialNoList.addAll(valueList);
                }
            });
        }
        else {
            serialNoList.add(serialNoValue);
        }
        paramMap.put("serialNos", serialNoList);
        Map<String, Object> result = null;
        try {
            // A failed call is logged and rethrown as KDBizException. A null or non-success reply
            // does not throw; it returns null at the check below.
            result = (Map<String, Object>) DispatchServiceHelper.invokeBizService(
                    "imc", "rim", "FpzsService", "queryVerify", new Object[]{paramMap});
        }
        catch (Exception ex) {
            SchemaExecutorLogger.error(ex);
            throw new KDBizException(ResManager.loadKDString("未找到星瀚发票云的服务，请联系管理员", "IDIInvoiceCloudHelper_1", "data-idi-core"));
        }
        SchemaExecutorLogger.info("queryVerify result:" + result);
        if (result == null || result.isEmpty() || !SUCCESS_CODE.equals(result.get("errcode"))) {
            return null;
        }
        Map<String, String> sequenceNoMap = new HashMap<>(10);
        JSONArray dataList = (JSONArray) result.get("data");
        if (CollectionUtils.isNotEmpty(dataList)) {
            for (int index = 0; index < dataList.size(); index++) {
                JSONObject item = dataList.getJSONObject(index);
                if (item == null) {
                    continue;
                }
                String errorLevel = item.getString("errorLevel");
                // Items with errorLevel 3 or higher are ignored. The value is parsed with
                // Integer.parseInt, so a missing or non-numeric level throws
                // NumberFormatException.
                if (Integer.parseInt(errorLevel) >= 3) {
                    continue;
                }
                String serialNo = item.getString("serialNo");
                JSONArray verifyResult = item.getJSONArray("verifyResult");
                if (CollectionUtils.isEmpty(verifyResult)) {
                    continue;
                }
                // Only the first verifyResult entry whose configType is sequence_no is used for
                // each item. If a later item has the same serialNo, its message overwrites the
                // earlier one.
                for (int i = 0; i < verifyResult.size(); i++) {
                    JSONObject verifyResultDto = verifyResult.getJSONObject(i);
                    if (verifyResultDto == null) {
                        continue;
                    }
                    if (null != verifyResultDto && "sequence_no".equals(verifyResultDto.getString("configType"))) {
                        sequenceNoMap.put(serialNo, verifyResultDto.getString("msg"));
                        break;
                    }
                }
            }
        }
        return sequenceNoMap;
    }

    /**
     * 从星瀚发票云中获取发票数据
     */
    public static Map<String, Object> queryInvoice(DynamicObject billObj) {
        // A null bill yields an empty map here, unlike checkContinuous, which returns null.
        Map<String, Object> dataMap = new HashMap<>();
        if (billObj == null) {
            return dataMap;
        }
        // Ids are queried one after another, and each call writes into the same dataMap, so the
        // invoices from all ids build up in one result.
        List<String> expenseIdList = achieveExpense(billObj);
        long startTime = System.currentTimeMillis();
        for (String reimbursementId : expenseIdList) {
            queryInvoiceCore(billObj, reimbursementId, dataMap);
        }
        SchemaExecutorLogger.info("use invoiceCloud,  query :%d, cost: %d (ms)", expenseIdList.size(), (System.currentTimeMillis() - startTime));
        return dataMap;
    }

    /**
     * Throws when the call fails, when the reply is null, or when errcode is not the success code.
     * An empty data array returns before INVOICE or REPEAT is created, so the caller's map may
     * lack both keys.
     */
    public static void queryInvoiceCore(DynamicObject billObj, String reimbursementId, Map<String, Object> dataMap) {
        JSONObject resultJson = null;
        try {
            resultJson = (JSONObject) DispatchServiceHelper.invokeBizService(
                    "imc", "rim", "InputService", "queryInvoiceByExpenseId", new Object[]{reimbursementId});
        }
        catch (Exception ex) {
            SchemaExecutorLogger.error(ex);
            throw new KDBizException(ResManager.loadKDString("未找到星瀚发票云的服务，请联系管理员", "IDIInvoiceCloudHelper_1", "data-idi-core"));
        }
        SchemaExecutorLogger.info("use invoiceCloud, billid %s, result %s", reimbursementId, resultJson);
        if (resultJson == null) {
            throw new KDBizException(ResManager.loadKDString("对接星瀚发票云异常", "IDIInvoiceCloudHelper_0", "data-idi-core"));
        }
        String errcode = resultJson.getString("errcode");
        if (!SUCCESS_CODE.equals(errcode)) {
            throw new KDBizException(ResManager.loadKDString("对接星瀚发票云异常", "IDIInvoiceCloudHelper_0", "data-idi-core"));
        }
        // The image number is computed once from the bill's primary key and shared by every
        // invoice in this reply.
        String imageNumber = InvoiceParser.getImageNumber(billObj.getPkValue().toString());
        JSONArray invoiceJsonArray = resultJson.getJSONArray("data");
        if (invoiceJsonArray == null || invoiceJsonArray.isEmpty()) {
            return;
        }
        // An existing list is reused, so repeated calls from queryInvoice append to it rather than
        // replace it; the same holds for repeatMap below.
        List<DynamicObject> successInvoiceList = (List<DynamicObject>) dataMap.get(INVOICE);
        if (successInvoiceList == null) {
            successInvoiceList = new ArrayList<>(invoiceJsonArray.size());
            dataMap.put(INVOICE, successInvoiceList);
        }
        Map<String, List<RepeatInvoiceInfo>> repeatMap = (Map<String, List<RepeatInvoiceInfo>>) dataMap.get(REPEAT);
        if (repeatMap == null) {
            repeatMap = new HashMap<>(invoiceJsonArray.size());
            dataMap.put(REPEAT, repeatMap);
        }
        for (int i = 0; i < invoiceJsonArray.size(); i++) {
            recognizeSuccessInvoice(invoiceJsonArray.getJSONObject(i), billObj, imageNumber, successInvoiceList, repeatMap, reimbursementId);
        }
    }

    public static List<String> achieveExpense(DynamicObject dynamicBillObj) {
        List<String> list = new ArrayList<>(2);
        String entityNumber = dynamicBillObj.getDynamicObjectType().getName();
        // For ap_finapbill, the ids come from the inventry.invid rows of that bill, and values of
        // zero or below are dropped. For example, rows 12, 0 and 15 give ["12","15"], and
        // duplicates are kept. Any other entity uses its own primary key as its only id.
        // try-with-resources closes the DataSet.
        if ("ap_finapbill".equals(entityNumber)) {
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("IDIInvoiceCloudHelper.achieveExpense",
                    "ap_finapbill", "inventry.invid",
                    new QFilter[]{new QFilter("id","=", dynamicBillObj.getLong("id"))}, null)) {
                for (Row row : dataSet) {
                    long invoiceId = row.getLong("inventry.invid");
                    if (invoiceId <= 0L) {
                        continue;
                    }
                    list.add(String.valueOf(invoiceId));
                }
            }
        }
        else {
            list.add(String.valueOf(dynamicBillObj.getPkValue()));
        }
        return list;
    }

    public static void recognizeSuccessInvoice(JSONObject data, DynamicObject dynamicBillObj, String imageNumber, List<DynamicObject> invoiceList,
                                                Map<String, List<RepeatInvoiceInfo>> repeatMap, String reimbursementId) {
        // expenseInfo is serialized and parsed into RepeatInvoiceInfo objects. It is then removed
        // from data, so InvoiceParser never sees it.
        String repeatInfoStr = IDIJSONUtils.toJsonString(data.getJSONArray("expenseInfo"));
        if (StringUtils.isNotEmpty(repeatInfoStr)) {
            SchemaExecutorLogger.info("repeatInfoStr :" + repeatInfoStr);
            List<RepeatInvoiceInfo> repeatList = IDIJSONUtils.jsonCastToList(repeatInfoStr, RepeatInvoiceInfo.class);
            data.remove("expenseInfo");
            // Emptiness is checked before filtering, so a list that the loop below empties is
            // still stored in repeatMap.
            if (null != repeatList && !repeatList.isEmpty()) {
                Iterator<RepeatInvoiceInfo> iterator = repeatList.iterator();
                while(iterator.hasNext()) {
                    RepeatInvoiceInfo info = iterator.next();
                    // An entry is removed when its status is "1" or when its expenseId equals the
                    // current reimbursementId. For example, with the entries (status 1, id A),
                    // (status 0, current id) and (status 0, id B), only B remains.
                    if (!"1".equals(info.getStatus())
                            && !reimbursementId.equals(info.getExpenseId())) {
                        continue;
                    }
                    iterator.remove();
                }
                // Keyed by serialNo, so a later invoice with the same serial number replaces the
                // earlier list.
                String invoiceKey = data.getString("serialNo");
                repeatMap.put(invoiceKey, repeatList);
            }
        }
        DynamicObject invoiceData = InvoiceParser.recognizeSuccessInvoice(data, dynamicBillObj.getPkValue().toString(), imageNumber);
        // The parsed object's id is overwritten with the current System.nanoTime() value and not
        // taken from the service data.
        invoiceData.set("id", System.nanoTime());
        invoiceList.add(invoiceData);
    }

    /**
     * Holds one entry of an invoice's expenseInfo array, built by IDIJSONUtils.jsonCastToList. In
     * this class only status and expenseId are read, and only to filter the list.
     */
    protected static class RepeatInvoiceInfo {
        private String expenseNum;
        private String expenseId;
        private String status;

        public RepeatInvoiceInfo() {
        }

        public void setExpenseId(String expenseId) {
            this.expenseId = expenseId;
        }

        public void setExpenseNum(String expenseNum) {
            this.expenseNum = expenseNum;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public String getExpenseId() {
            return this.expenseId;
        }

        public String getStatus() {
            return this.status;
        }

        public String getExpenseNum() {
            return this.expenseNum;
        }

    }
}
