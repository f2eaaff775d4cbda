/*
 * Turns a JSON recognition response into unsaved idi_invoice dynamic objects and later flattens
 * such objects into plain maps; nothing here saves them. parseInvoiceResult reads errcode and
 * data.invoice, looks up the bill's image number once, and builds each invoice through
 * recognizeSuccessInvoice. recognizeSuccessInvoice fills the header fields, adds one entryentity
 * row per item field and one entrykeyvalue row per top-level JSON key, and then adds a computed
 * isTrue row. trainAndPlanInvoiceHandle then derives the indexfield duplicate key from those
 * entrykeyvalue rows, so it must run after them. convertInvoiceMap reads the same rows back,
 * lowercasing keys and regrouping item rows by their index.
 */
package kd.data.idi.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

/**
 * 解析识别接口返回的发票数据
 */
public class InvoiceParser {

    // 识别单据
    private static final String INVOICEFORM = "idi_invoice";
    // 单据id
    private static final String BILLID = "billid";
    // 发票日期
    private static final String INVOICEDATE = "invoicedate";
    // 影像编号
    private static final String IMAGENUMBER = "imagenumber";
    // 创建时间
    private static final String CREATETIME = "createtime";
    // 发票代码
    private static final String INVOICECODE = "invoicecode";
    // 发票类型
    private static final String INVOICETYPE = "invoicetype";
    // 发票号码
    private static final String INVOICENO = "invoiceno";
    // 发票键值对分录
    private static final String ENTRYKEYVALUE = "entrykeyvalue";
    // key
    private static final String INVOICEKEY = "invoicekey";
    // value
    private static final String INVOICEVALUE = "invoicevalue";
    // 查重字段
    private static String DUPLICATEFIELD = "indexfield";
    // 发票ID
    private static final String INVOICEID = "invoiceid";
    // 影像编号
    private static final String IMAGENO = "imagenumber";
    // 影像页码
    private static final String IMAGEPAGE = "imagepage";

    /**
     * 根据识别单据id查询识别单据的影像编码
     * 
     * @param billIdStr
     * @return
     */
    public static String getImageNumber(String billIdStr) {
        // 按单据id查询影像编码
        DynamicObject bill = QueryServiceHelper.queryOne("billimagemaintain", IMAGENUMBER,
                new QFilter[] {new QFilter(BILLID, "=", billIdStr)});
        // When no billimagemaintain record has this billid, an empty string is returned, so the
        // invoices get "" rather than null as their image number.
        if (bill == null) {
            return "";
        } else {
            // 返回影像编码
            return bill.getString("imagenumber");
        }
    }

    /**
     * 解析接口识别返回值
     * 
     * @param result
     * @return
     */
    public static List<DynamicObject> parseInvoiceResult(String result, String billIdStr) {

        // 接口返回的Json字符串
        JSONObject resultJson = JSONObject.parseObject(result);

        // The image number is looked up before the error code is checked, so the query runs even
        // for a failed response.
        String errorCode = resultJson.getString("errcode");
        // 返回影像编码
        String imageNumber = getImageNumber(billIdStr);

        // Only "0000" counts as success; any other or missing code returns null, just like a
        // missing data object or an empty invoice array, so callers cannot tell these cases apart.
        if ("0000".equals(errorCode)) {
            JSONObject dataJson = resultJson.getJSONObject("data");
            if (dataJson == null) {
                return null;
            }

            // 发票识别的Json
            JSONArray invoiceJsonArray = dataJson.getJSONArray("invoice");
            // 如果发票识别json是空的，或是空数组，表示全部识别失败
            if (invoiceJsonArray == null || invoiceJsonArray.isEmpty()) {
                return null;
            }

            // 成功识别的发票对象列表
            List<DynamicObject> successInvoiceList = new ArrayList<>(invoiceJsonArray.size());
            // 逐张解析发票数据
            for (int i = 0; i < invoiceJsonArray.size(); i++) {
                // The duplicate key is built from the entrykeyvalue rows that
                // recognizeSuccessInvoice fills, so the two calls must stay in this order.
                DynamicObject invoiceObj = recognizeSuccessInvoice(invoiceJsonArray.getJSONObject(i), billIdStr, imageNumber);
                // 火车票、飞机行程单设置查重字段
                trainAndPlanInvoiceHandle(invoiceObj);
                // The result list keeps the order of the JSON invoice array.
                successInvoiceList.add(invoiceObj);
            }
            return successInvoiceList;
        }
        return null;
    }

    /**
     * 火车票、飞机行程单设置查重字段
     * @param invoiceData 识别出来的发票实体
     */
    public static void trainAndPlanInvoiceHandle(DynamicObject invoiceData) {
        // An empty key (any type other than 9 or 10, or no matching fields) leaves indexfield
        // untouched.
        String key = buildTrainAndPlanInvoiceKey(invoiceData);
        if (StringUtils.isNotEmpty(key)) {
            invoiceData.set(DUPLICATEFIELD, key);
        }
    }

    /**
     * 处理云端识别成功的发票数据，建立识别发票实体
     * 
     * @param data
     * @return
     */
    public static DynamicObject recognizeSuccessInvoice(JSONObject data, String billIdStr, String imageNumber) {
        // 新建发票识别实体
        DynamicObject invoiceObj = BusinessDataServiceHelper.newDynamicObject(INVOICEFORM);
        // The bill id is stored as the given string; the same id is written to every invoice of
        // one response.
        invoiceObj.set(BILLID, billIdStr);
        // 设置影像编码
        invoiceObj.set(IMAGENUMBER, imageNumber);

        // 发票代码
        invoiceObj.set(INVOICECODE, data.getString("invoiceCode") == null ? "" : data.getString("invoiceCode"));

        // 发票日期
        String invoiceDate = data.getString("invoiceDate");

        // Unlike code and type, the date is stored raw and may be null.
        invoiceObj.set(INVOICEDATE, invoiceDate);
        // 发票类型
        String invoiceType = data.getString("invoiceType") == null ? "" : data.getString("invoiceType");
        // A missing type becomes "", which later makes buildTrainAndPlanInvoiceKey return "" for
        // this invoice.
        invoiceObj.set(INVOICETYPE, invoiceType);

        // 根据invoicetype不同，取不同字段的值
        invoiceObj.set(INVOICENO, getInvoiceNo(data, invoiceType));

        // 创建时间
        invoiceObj.set(CREATETIME, new Date());

        // 校验状态
        String checkStatus = data.getString("checkStatus");
        // 如果校验状态是2，就changeto0，其他的changeto1
        String isTrue = "2".equals(checkStatus) ? "0" : "1";

        // 发票项目行列表
        JSONArray items = data.getJSONArray("items");
        // Without an items array no entryentity rows are added, and convertInvoiceMap then removes
        // "items" from the map.
        if (items != null) {
            // 发票项目行列表值
            DynamicObjectCollection entryEntityCollection = invoiceObj.getDynamicObjectCollection("entryentity");
            DynamicObjectType entryEntityType = entryEntityCollection.getDynamicObjectType();
            // 发票项目行Json数组
            for (int i = 0; i < items.size(); i++) {
                JSONObject ser = items.getJSONObject(i);
                // Each field of item i becomes its own row tagged with i; for example items
                // [{name:A, amount:1}, {name:B}] gives three rows with indexes 0, 0 and 1.
                Iterator<Map.Entry<String, Object>> iterator = ser.entrySet().iterator();
                // 发票项目行
                while (iterator.hasNext()) {
                    // 发票项目行实体
                    DynamicObject entryEntity = new DynamicObject(entryEntityType);
                    Map.Entry<String, Object> entry = iterator.next();
                    entryEntity.set("invoiceentrykey", entry.getKey());
                    entryEntity.set("invoiceentryvalue", entry.getValue());
                    // This index is the only thing convertInvoiceMap uses to regroup rows into
                    // items, and rows of one item are added consecutively.
                    entryEntity.set("invoiceentryindex", i);

                    entryEntityCollection.add(entryEntity);
                }
            }
        }

        // 发票项目key值对Map
        DynamicObjectCollection entryKeyValueCollection = invoiceObj.getDynamicObjectCollection(ENTRYKEYVALUE);
        DynamicObjectType entryKeyValueType = entryKeyValueCollection.getDynamicObjectType();
        // Every top-level key is copied, including items, whose value is the whole JSON array.
        Iterator<Map.Entry<String, Object>> iterator = data.entrySet().iterator();
        while (iterator.hasNext()) {
            // 发票项目key值对实体
            DynamicObject entryKeyValue = new DynamicObject(entryKeyValueType);
            Map.Entry<String, Object> entry = iterator.next();
            entryKeyValue.set(INVOICEKEY, entry.getKey());
            entryKeyValue.set(INVOICEVALUE, entry.getValue());
            entryKeyValueCollection.add(entryKeyValue);
        }
        // 将校验状态也存入
        DynamicObject entryKeyValue = new DynamicObject(entryKeyValueType);
        // isTrue is "0" only when checkStatus is "2"; any other value, including a missing one,
        // gives "1". It is added last, so in convertInvoiceMap it overrides a data key that
        // lowercases to istrue.
        entryKeyValue.set(INVOICEKEY, "isTrue");
        entryKeyValue.set(INVOICEVALUE, isTrue);
        entryKeyValueCollection.add(entryKeyValue);
        return invoiceObj;
    }

    /**
     * 根据invoicetype不同，取不同字段的值
     *
     * @param data
     * @param invoiceType
     * @return
     */
    private static String getInvoiceNo(JSONObject data, String invoiceType) {
        String invoiceNo = "";
        // 类型19取taxPaidProofNo，其他取invoiceNo
        String fieldName = "19".equals(invoiceType) ? "taxPaidProofNo" : "invoiceNo";
        invoiceNo = data.getString(fieldName);
        // A missing field yields "" rather than null.
        invoiceNo = invoiceNo == null ? "" : invoiceNo;
        return invoiceNo;
    }

    /**
     * 火车票、飞机行程单根据识别到的关键字段组成的字符串，用于查重
     * 
     * @param invoiceData
     * @return
     */
    public static String buildTrainAndPlanInvoiceKey(DynamicObject invoiceData) {
        // 发票类型
        String invoiceType = invoiceData.getString(INVOICETYPE);
        // Only types "9" (train ticket) and "10" (flight itinerary) get a key; any other or empty
        // type returns "".
        if ((!StringUtils.isNotEmpty(invoiceType))
                || (!"9".equals(invoiceType) && !"10".equals(invoiceType))) {
            return "";
        }
        String[] fields;
        //火车票
        if("9".equals(invoiceType)) {
            fields = getTrainField();
        }else { //10飞机行程单
            fields = getPlanField();
        }
        DynamicObjectCollection entryKeyValueCollection = invoiceData.getDynamicObjectCollection(ENTRYKEYVALUE);
        StringBuilder duduplicate = new StringBuilder();
        // Fields are visited in array order, not JSON order, and matched case-insensitively, with
        // the array's spelling written out. For type 9 with printingSequenceNo=A1, trainNum=G1 and
        // no invoiceDate, the builder holds "printingSequenceNo=A1|trainNum=G1|". Empty values are
        // skipped, and repeated keys each append.
        for (String field : fields) {
            for (DynamicObject dynamicObject : entryKeyValueCollection) {
                String invoiceKey = dynamicObject.getString(INVOICEKEY);
                if (field.equalsIgnoreCase(invoiceKey)
                        && StringUtils.isNotEmpty(dynamicObject.getString(INVOICEVALUE))) {
                    duduplicate.append(field).append('=').append(dynamicObject.getString(INVOICEVALUE)).append('|');
                }
            }
        }
        // This drops the trailing '|', giving "printingSequenceNo=A1|trainNum=G1" in the example;
        // with no matches it returns "".
        return (duduplicate.length() > 0) ? duduplicate.substring(0, duduplicate.length() - 1) : "";
    }


    /**
     * 火车票的需要查重的字段
     * @return
     */
    public static String[] getTrainField() {
        // The order of these names fixes the order of parts in the train ticket key.
        return new String[] {"printingSequenceNo","trainNum","invoiceDate"};
    }


    /**
     *  飞机行程单的需要查重的字段
     * @return
     */
    public static String[] getPlanField() {
        // The order of these names fixes the order of parts in the flight itinerary key.
        return new String[] {"electronicTicketNum","customerIdentityNum","printNum"};
    }

    /**
     * 把发票实体转成Map封装起来，方便其他业务方法使用
     * 
     * @param invoiceList
     * @return
     */
    public static List<Map<String, Object>> convertInvoiceMap(List<DynamicObject> invoiceList) {
        // invoiceList must not be null; an empty list gives an empty result.
        List<Map<String, Object>> values = new ArrayList<>(invoiceList.size());

        for (DynamicObject invoice : invoiceList) {
            Map<String, Object> invoiceMap = new HashMap<>();
            // 发票ID
            invoiceMap.put(INVOICEID, invoice.getPkValue());
            // 发票号码
            invoiceMap.put("invoiceno", invoice.getString("invoiceno"));
            // 影像编号
            invoiceMap.put(IMAGENO, invoice.getString(IMAGENUMBER));
            // 发票所在影像中的页码
            invoiceMap.put(IMAGEPAGE, invoice.getString(IMAGEPAGE));
            // 发票代码
            invoiceMap.put("invoicecode", invoice.getString("invoicecode"));
            // 发票类型
            invoiceMap.put(INVOICETYPE, invoice.getString(INVOICETYPE));
            // indexfield
            invoiceMap.put(DUPLICATEFIELD, invoice.getString(DUPLICATEFIELD));

            // 发票键值对
            DynamicObjectCollection invoiceEntry = invoice.getDynamicObjectCollection("entrykeyvalue");
            // Keys are lowercased and may overwrite the header entries above; a data key invoiceNo
            // becomes invoiceno and replaces the header value. The items key also lands here as
            // the raw JSON array until it is replaced or removed below.
            for (DynamicObject entry : invoiceEntry) {
                invoiceMap.put(entry.getString(INVOICEKEY).toLowerCase(), entry.get(INVOICEVALUE));
            }

            // 发票行列表
            DynamicObjectCollection entryEntityCollection = invoice.getDynamicObjectCollection("entryentity");
            // Item rows are merged back into one map per item, in the order the rows are stored.
            if (CollectionUtils.isNotEmpty(entryEntityCollection)) { // merge entry
                List<Map<String, Object>> itemList = new ArrayList<>(3);
                int rowIndex = -1;
                Map<String, Object> rowMap = new HashMap<>(15);
                for (DynamicObject dynamicObject : entryEntityCollection) {
                    int index = dynamicObject.getInt("invoiceentryindex");
                    // A new row map starts whenever the index differs from the previous row's
                    // index, so indexes 0, 0, 1 give two maps; non-consecutive equal indexes would
                    // produce separate maps.
                    if (rowIndex != index) {
                        rowMap = new HashMap<>(15);
                        itemList.add(rowMap);
                        rowIndex = index;
                    }
                    String key = dynamicObject.getString("invoiceentrykey");
                    // Row keys are lowercased with the English locale, while the key-value keys
                    // above use the default locale.
                    key = key.toLowerCase(Locale.ENGLISH);
                    // Inside item maps, taxamount is renamed to itemtaxamount; all other keys stay
                    // as lowercased.
                    if ("taxamount".equals(key)) {
                        key = "itemtaxamount";
                    }
                    Object value = dynamicObject.get("invoiceentryvalue");
                    rowMap.put(key, value);
                }
                invoiceMap.put("items", itemList);
            } else {
                // Without item rows the raw items value copied from entrykeyvalue is removed, so
                // the map never carries the JSON array under items.
                invoiceMap.remove("items");
            }
            // 将当前发票填入发票结果列表中
            values.add(invoiceMap);
        }
        // Maps are returned in the same order as the input invoices.
        return values;
    }
}
