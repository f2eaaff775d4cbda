/*
 * Runs document-recognition schema services from a test form and shows their results.
 * registerListener binds the form's buttons, and click sends each key to a handler. Most handlers
 * read the bill type, bill id and schema from the model, load the bill, call a remote "idi"
 * service through DispatchServiceHelper, and write the returned text into a display field and its
 * "_tag" companion. A bill is picked through showBillForm, and closedCallBack writes the chosen id
 * and number back, so picking must come before running a schema. The convert handlers read the
 * stored schema result, so a schema run must come before them too. Other handlers create bulk
 * invoice records, run upgrade services with timing, and open a modal panel with a plugin
 * attached.
 */
package kd.data.idi.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.plugin.Plugin;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.data.idi.engine.courier.service.CourierParam;
import kd.data.idi.util.IDIDateUtils;
import kd.data.idi.util.IDIJSONUtils;

/**
 * 智能影像 物流服务调用
 */
public class IDILogisticsExampleFormPlugin extends AbstractFormPlugin {

    /**
     * Used only by executeSchema, to log a result string that fails to parse as JSON.
     */
    private static Log logger = LogFactory.getLog(IDILogisticsExampleFormPlugin.class);
    //单据类型
    private static final String KEY_FIELD_BILLTYPE = "billtype";
    //单据编号
    private static final String KEY_FIELD_BILLNO = "billno";
    //对象主键
    private static final String KEY_FIELD_BILLID = "billid";
    //方案
    private static final String KEY_FIELD_SCHEMA = "idischema";
    //待验证单据列表
    private static final String KEY_FIELD_ENTRY = "entryentity";
    //订单号
    private static final String KEY_FIELD_ORDER = "order";
    //物流公司编号
    private static final String KEY_FIELD_COMPANY = "companynum";
    //物流公司名称
    private static final String KEY_FIELD_COMPANYNAME = "companyname";
    //手机号
    private static final String KEY_FIELD_MOBILE = "mobile";

    /**
     * Button keys registered in registerListener and handled in click.
     */
    private static final String KEY_CONTROL_EXECUTE = "excute";
    private static final String KEY_CONTROL_EXEKEYWORD = "exekeyword";
    private static final String KEY_CONTROL_EXEINVOICE = "exeinvoice";
    private static final String KEY_CONTROL_JF = "jf";
    //选择单据后的返回事件标识
    private static final String CallBackActionId_ObjectId = "objectid";
    /**
     * Map key added to a successful courier result before it is pushed to the custom control; it
     * holds System.nanoTime().
     */
    private static final String KEY_VERSION = "version";
    /**
     * Event name that the custom control raises to run executeSchema again with the current form
     * values.
     */
    private static final String KEY_REFRESHRESULT = "refreshResult";
    private static final String KEY_CREATEINVOICE = "createinvoice";

    /**
     * Invoice keys matched to values by position; createData writes one entry row per key. The
     * value gets the record index appended, or index % 31 for invoiceDate and trainNum. With index
     * 5 this gives unitPrice "299.005", invoiceDate "2021-03-5", trainNum "K105", and a
     * blank-space value " 5".
     */
    private static final String[] keys = new String[]{"unitPrice", "num", "preferentialPolicy", "zeroTaxRateFlag", "taxRate", "unit",
            "versionNo", "specModel", "detailAmount", "discountType", "goodsCode", "taxAmount", "goodsName", "printingSequenceNo", "trainNum", "invoiceDate"};
    /**
     * Must keep exactly as many items as keys (16), since createData reads values[k] for every k
     * below keys.length.
     */
    private static final String[] values = new String[]{"299.00", "1.00", "0", "3", "0", " ", " ", " ", " ", " ", " ", " ", " ", "100", "K10", "2021-03-"};

    private static final String KEY_CONTROL_EXESCHEMAPARALLEL = "exeparallelschema";
    private static final String KEY_CONTROL_ORIGINRESULT = "originresult";
    private static final String KEY_CONTROL_PCCONVERT = "pcconvert";
    private static final String KEY_CONTROL_JSCONVERT = "jsconvert";
    /**
     * Display field that only shows the marker "have data"; the full schema result goes in the
     * _tag field below.
     */
    private static final String KEY_FIELD_SCHEMARESULTTXT = "schemaresulttxt";

    /**
     * Holds the raw schema result string written by originalExecuteSchema and sscExecuteSchema.
     * The pc and jf convert handlers read it.
     */
    private static final String KEY_FIELD_SCHEMARESULTTXT_TAG = "schemaresulttxt_tag";
    /**
     * Display marker and full-text pair for the text returned by pcDataConvert.
     */
    private static final String KEY_FIELD_PCCONVERTRESULT = "pcconvertresult";
    private static final String KEY_FIELD_PCCONVERTRESULT_TAG = "pcconvertresult_tag";
    private static final String KEY_FIELD_JFHT = "jfht";
    private static final String KEY_FIELD_JFHT_TAG = "jfht";

    /**
     * Button that opens the modal panel in registPlugin.
     */
    private static final String KEY_CONTROL_REGISTPLUGIN = "registplugin";
    /**
     * Button handled by sscExecuteSchema, which asks the schema service for AI attachment results.
     */
    private static final String KEY_CONTROL_SSCIDI = "sccidi";
    private static final String KEY_CONTROL_FOREXE = "forexe";
    private static final String KEY_CONTROL_EXEFOR = "exefor";
    private static final String KEY_CONTROL_EXEFOROOM = "exeforoom";

    /**
     * 绑定按钮点击事件，该事件为固定写法，由系统产品提供规范
     */

    @Override
    public void registerListener(final EventObject e) {
        // Click events reach click only from controls listed here, including the bill number
        // field, whose click opens the bill picker.
        String[] keys = {KEY_FIELD_BILLNO, KEY_CONTROL_EXECUTE, KEY_CREATEINVOICE, KEY_CONTROL_EXEKEYWORD, KEY_CONTROL_EXEINVOICE, KEY_CONTROL_EXESCHEMAPARALLEL, KEY_CONTROL_JF, KEY_CONTROL_ORIGINRESULT, KEY_CONTROL_PCCONVERT, KEY_CONTROL_JSCONVERT, KEY_CONTROL_FOREXE, KEY_CONTROL_EXEFOR, KEY_CONTROL_EXEFOROOM, KEY_CONTROL_SSCIDI, KEY_CONTROL_REGISTPLUGIN};
        this.addClickListeners(keys);
    }

    /**
     * 单据点击事件，固定写法，系统产品提供
     *
     * @param evt
     */
    @Override
    public void click(final EventObject evt) {
        // The event source is the clicked control, and its key picks the handler.
        final Control control = (Control) evt.getSource();
        String key = control.getKey();
        // A key with no case falls out of the switch and does nothing.
        switch (key) {
            case KEY_FIELD_BILLNO:
                showBillForm();
                break;
            case KEY_CONTROL_EXECUTE:
                executeSchema();
                break;
            case KEY_CREATEINVOICE:
                createInvoiceData();
                break;
            case KEY_CONTROL_EXEKEYWORD:
                executeKeyWordUpgrade();
                break;
            case KEY_CONTROL_EXEINVOICE:
                executeInvoiceUpgrade();
                break;
            case KEY_CONTROL_EXESCHEMAPARALLEL:
                exeParallelSchema();
                break;
            case KEY_CONTROL_JF:
                exeSchemaResultQuery();
                break;
            case KEY_CONTROL_ORIGINRESULT:
                originalExecuteSchema();
                break;
            case KEY_CONTROL_PCCONVERT:
                pcDataConvert();
                break;
            case KEY_CONTROL_JSCONVERT:
                jfDataConvert();
                break;
            case KEY_CONTROL_REGISTPLUGIN:
                registPlugin();
                break;
            case KEY_CONTROL_SSCIDI:
                sscExecuteSchema();
                break;
        }
    }

    /**
     * Sends the stored schema result to the jfhtDataConvert service and stores the returned map as
     * JSON. It does nothing when no result has been stored yet or the service returns null.
     */
    private void jfDataConvert() {
        String schemaResult = (String) getModel().getValue(KEY_FIELD_SCHEMARESULTTXT_TAG);
        if (StringUtils.isNotEmpty(schemaResult)) {
            // The service result is cast unchecked to a map. A different return type fails here
            // with ClassCastException.
            Map<String, Object> jfResult = (Map<String, Object>) DispatchServiceHelper.invokeBizService("data", "idi",
                    "IDISchemaResultConvertService", "jfhtDataConvert", new Object[]{schemaResult});
            if (jfResult != null) {
                getModel().setValue(KEY_FIELD_JFHT, "have data");
                getModel().setValue(KEY_FIELD_JFHT_TAG, IDIJSONUtils.toJsonString(jfResult));
            }
        }
    }

    /**
     * Sends the stored schema result to the pcDataConvert service. Only a non-empty reply
     * overwrites the earlier converted text, so an empty reply keeps the previous output on
     * screen.
     */
    private void pcDataConvert() {
        String schemaResult = (String) getModel().getValue(KEY_FIELD_SCHEMARESULTTXT_TAG);
        if (StringUtils.isNotEmpty(schemaResult)) {
            String htmlResult = (String) DispatchServiceHelper.invokeBizService("data", "idi",
                    "IDISchemaResultConvertService", "pcDataConvert", new Object[]{schemaResult});
            if (StringUtils.isNotEmpty(htmlResult)) {
                getModel().setValue(KEY_FIELD_PCCONVERTRESULT, "have data");
                getModel().setValue(KEY_FIELD_PCCONVERTRESULT_TAG, htmlResult);
            }
        }
    }

    /**
     * Checks the bill type, bill id, loaded bill and schema, in that order, and stops with a tip
     * at the first one missing. It then runs executeSchemaNativeByList for the one selected schema
     * and stores the result string.
     */
    private void sscExecuteSchema() {
        final DynamicObject objectType = (DynamicObject) this.getModel().getValue(KEY_FIELD_BILLTYPE);
        final Object billId = this.getModel().getValue(KEY_FIELD_BILLID);
        // The null checks come before String.valueOf and getString, so an empty form reaches the
        // tip without a NullPointerException.
        if (objectType == null || billId == null || StringUtils.isEmpty(String.valueOf(billId))
                || StringUtils.isEmpty(objectType.getString("number"))) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择单据。", "IDILogisticsExampleFormPlugin_0",
                    "data-idi-formplugin"));
            return;
        }
        // Loads the bill by id from the entity named by the bill type's number. A null return
        // means no bill with that id exists.
        final DynamicObject billObj = BusinessDataServiceHelper.loadSingle(billId, objectType.getString("number"));
        if (billObj == null) {
            this.getView().showTipNotification(ResManager.loadKDString("单据不存在。", "IDILogisticsExampleFormPlugin_1",
                    "data-idi-formplugin"));
            return;
        }
        final DynamicObject schemaObj = (DynamicObject) this.getModel().getValue(KEY_FIELD_SCHEMA);
        if (schemaObj == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择方案。", "IDILogisticsExampleFormPlugin_2",
                    "data-idi-formplugin"));
            return;
        }
        final String number = schemaObj.getString("number");
        // The service takes a list of schema numbers; here it holds only the selected one.
        List<String> numberList = new ArrayList<String>(2);
        numberList.add(number);
        //执行方案
        Map<String, Object> paramMap = new HashMap<String, Object>(1);
        // Both flags are passed to the service in paramMap together with the bill id, entity
        // number and schema list.
        paramMap.put("needAiAttachmentResult", Boolean.TRUE);
        paramMap.put("needAiAttachment", Boolean.TRUE);
        // Passes the loaded bill's id and entity number, not the bill object that
        // originalExecuteSchema sends.
        String result = (String) DispatchServiceHelper.invokeBizService("data", "idi",
                "IDISchemaService", "executeSchemaNativeByList", new Object[]{billObj.get("id"), objectType.getString("number"), numberList, paramMap});
        // An empty result leaves both fields unchanged, so the screen keeps the previous run's
        // output.
        if (StringUtils.isNotEmpty(result)) {
            getModel().setValue(KEY_FIELD_SCHEMARESULTTXT, "have data");
            getModel().setValue(KEY_FIELD_SCHEMARESULTTXT_TAG, result);

        }
    }

    /**
     * 执行方案
     */
    private void originalExecuteSchema() {
        // Uses the same checks as sscExecuteSchema. It then passes the whole loaded bill and the
        // schema number to originalExecuteSchema and stores a non-empty result string in the same
        // two fields.
        final DynamicObject objectType = (DynamicObject) this.getModel().getValue(KEY_FIELD_BILLTYPE);
        final Object billId = this.getModel().getValue(KEY_FIELD_BILLID);

        if (objectType == null || billId == null || StringUtils.isEmpty(String.valueOf(billId))
                || StringUtils.isEmpty(objectType.getString("number"))) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择单据。", "IDILogisticsExampleFormPlugin_0",
                    "data-idi-formplugin"));
            return;
        }
        final DynamicObject billObj = BusinessDataServiceHelper.loadSingle(billId, objectType.getString("number"));
        if (billObj == null) {
            this.getView().showTipNotification(ResManager.loadKDString("单据不存在。", "IDILogisticsExampleFormPlugin_1",
                    "data-idi-formplugin"));
            return;
        }
        final DynamicObject schemaObj = (DynamicObject) this.getModel().getValue(KEY_FIELD_SCHEMA);
        if (schemaObj == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择方案。", "IDILogisticsExampleFormPlugin_2",
                    "data-idi-formplugin"));
            return;
        }
        final String number = schemaObj.getString("number");
        //执行方案
        final String result = (String) DispatchServiceHelper.invokeBizService("data", "idi", "IDISchemaService",
                "originalExecuteSchema", new Object[]{billObj, number});
        if (StringUtils.isNotEmpty(result)) {
            getModel().setValue(KEY_FIELD_SCHEMARESULTTXT, "have data");
            getModel().setValue(KEY_FIELD_SCHEMARESULTTXT_TAG, result);
        }
    }

    /**
     * Looks up stored schema results for the bill id and shows them as JSON. The bill type is
     * optional; without it the entity number sent is null.
     */
    private void exeSchemaResultQuery() {
        // The bill id field value is cast to String here, while the other handlers read it as
        // Object.
        String billId = (String) this.getModel().getValue(KEY_FIELD_BILLID);
        if (StringUtils.isEmpty(billId)) {
            getView().showTipNotification("billid must input");
            return;
        }
        final DynamicObject objectType = (DynamicObject) this.getModel().getValue(KEY_FIELD_BILLTYPE);
        String entityNumber = null;
        if (objectType != null) {
            entityNumber = objectType.getString("number");
        }
        List<Map<String, Object>> result =
                (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("data", "idi",
                        "IDISchemaResultQueryService", "querySchemaResultByBill",
                        new Object[]{billId, entityNumber});
        // fastjson serializes the returned list of maps straight into the message box.
        getView().showMessage(JSONObject.toJSONString(result));
    }


    /**
     * 数据升级
     */
    private void exeParallelSchema() {
        // Times the remote call to the parallel upgrade service and shows the elapsed milliseconds
        // with the log from the returned UpgradeResult. All four arguments are empty strings.
        long start = System.currentTimeMillis();
        UpgradeResult result = (UpgradeResult) DispatchServiceHelper.invokeBizService("data", "idi",
                "IDISchemaUpgradeParallelService", "beforeExecuteSqlWithResult", new Object[]{"", "", "", ""});
        this.getView().showMessage("cost" + (System.currentTimeMillis() - start) + "ms", result.getLog(),
                MessageTypes.Default);
    }

    /**
     * Same timing pattern as exeParallelSchema, calling the keyword upgrade service.
     */
    private void executeKeyWordUpgrade() {
        long start = System.currentTimeMillis();
        UpgradeResult result = (UpgradeResult) DispatchServiceHelper.invokeBizService("data", "idi",
                "IDISchemaKeyWordUpgradeService", "beforeExecuteSqlWithResult", new Object[]{"", "", "", ""});
        this.getView().showMessage("cost" + (System.currentTimeMillis() - start) + "ms", result.getLog(),
                MessageTypes.Default);
    }

    /**
     * Same timing pattern as exeParallelSchema, calling the invoice upgrade service.
     */
    private void executeInvoiceUpgrade() {
        long start = System.currentTimeMillis();
        UpgradeResult result = (UpgradeResult) DispatchServiceHelper.invokeBizService("data", "idi",
                "IDISchemaUpgradeInvoiceService", "beforeExecuteSqlWithResult", new Object[]{"", "", "", ""});
        this.getView().showMessage("cost" + (System.currentTimeMillis() - start) + "ms", result.getLog(),
                MessageTypes.Default);
    }

    /**
     * Creates 160000 idi_invoice records and saves them 1000 at a time, then saves one more
     * record.
     */
    private void createInvoiceData() {
        int count = 160000;
        DynamicObject[] datas = new DynamicObject[1000];
        for (int i = 0; i < count; i++) {
            // A save happens only when slot 999 is filled, so a last batch of under 1000 would not
            // be saved. With 160000, the last save is at i = 159999, after 160 batches.
            int subIndex = i % 1000;
            datas[subIndex] = createData(i);
            if (i > 0 && subIndex == datas.length - 1) {
                SaveServiceHelper.save(datas);
                // A fresh array is made for each batch, so later loop steps do not change the
                // objects just passed to save.
                datas = new DynamicObject[1000];
            }
        }
        // The extra record copies the index-1 data, but its billid is overwritten with a fixed
        // value, so it is saved as a separate record from the one built at i = 1.
        DynamicObject repeatData = createData(1);
        repeatData.set("billid", "1378852535456047104");
        datas = new DynamicObject[]{repeatData};
        SaveServiceHelper.save(datas);
    }

    /**
     * Builds one unsaved idi_invoice record. The header fields are constant apart from billid and
     * imagenumber, which take the index. The entrykeyvalue entry gets one row per key, with values
     * built from the keys and values arrays.
     */
    private DynamicObject createData(final int index) {
        DynamicObject data = BusinessDataServiceHelper.newDynamicObject("idi_invoice");
        data.set("billid", index);
        data.set("invoicedate", "2021-03-11");
        data.set("imagenumber", "FYBX-2021-03-11-" + index);
        data.set("invoicetype", "9");
        data.set("imagepage", "0");
        int k = 0;
        DynamicObjectCollection dataEntry = data.getDynamicObjectCollection("entrykeyvalue");
        while (k < keys.length) {
            DynamicObject entry = dataEntry.addNew();
            String value = values[k];
            // These two keys use index % 31, so their suffix stays in 0..30. Index 40 gives
            // "2021-03-9" and "K109", while other keys get "40" appended.
            if ("invoiceDate".equals(keys[k]) || "trainNum".equals(keys[k])) {
                value = value + (index % 31);
            } else {
                value = value + index;
            }
            entry.set("invoicekey", keys[k]);
            entry.set("invoicevalue", value);
            k++;
        }
        data.set("entrykeyvalue", dataEntry);
        return data;
    }

    /**
     * 执行方案
     */
    private void executeSchema() {
        // Checks the bill, collects courier rows from the entry grid, then checks the schema and
        // the courier list, and calls executeSchemaCourier. A successful result is shown in the
        // custom control.
        final DynamicObject objectType = (DynamicObject) this.getModel().getValue(KEY_FIELD_BILLTYPE);
        final Object billId = this.getModel().getValue(KEY_FIELD_BILLID);

        if (objectType == null || billId == null || StringUtils.isEmpty(String.valueOf(billId))
                || StringUtils.isEmpty(objectType.getString("number"))) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择单据。", "IDILogisticsExampleFormPlugin_0",
                    "data-idi-formplugin"));
            return;
        }
        final DynamicObject billObj = BusinessDataServiceHelper.loadSingle(billId, objectType.getString("number"));
        if (billObj == null) {
            this.getView().showTipNotification(ResManager.loadKDString("单据不存在。", "IDILogisticsExampleFormPlugin_1",
                    "data-idi-formplugin"));
            return;
        }
        // Keyed by order number and company number, so each pair is sent to the service only once.
        final Map<String, CourierParam> courierParam = new HashMap<String, CourierParam>();
        //收集分录中的物流信息，按订单号和物流公司编号去重
        int rowCount = this.getModel().getEntryRowCount(KEY_FIELD_ENTRY);
        if (rowCount > 0) {
            for (int i = 0; i < rowCount; i++) {
                final String order = (String) this.getModel().getValue(KEY_FIELD_ORDER, i);
                final String companyNum = (String) this.getModel().getValue(KEY_FIELD_COMPANY, i);
                // Rows missing an order number or company number are skipped, and their name and
                // mobile are not read.
                if (StringUtils.isBlank(order) || StringUtils.isBlank(companyNum)) {
                    continue;
                }
                // Order "A1" with company "C01" gives the key "A1_C01". A later row with the same
                // pair is ignored even if its name or mobile differ, so the first row wins.
                final String key = order + '_' + companyNum;
                if (courierParam.containsKey(key)) {
                    continue;
                }
                final String companyName = (String) this.getModel().getValue(KEY_FIELD_COMPANYNAME, i);
                final String mobile = (String) this.getModel().getValue(KEY_FIELD_MOBILE, i);
                final CourierParam param = new CourierParam(order, companyNum, companyName, mobile);
                courierParam.put(key, param);
            }
        }
        // The schema is checked after the rows are collected, so a missing schema is reported
        // before an empty courier list.
        final DynamicObject schemaObj = (DynamicObject) this.getModel().getValue(KEY_FIELD_SCHEMA);
        if (schemaObj == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择方案。", "IDILogisticsExampleFormPlugin_2",
                    "data-idi-formplugin"));
            return;
        }
        if (courierParam.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写物流信息。", "IDILogisticsExampleFormPlugin_3",
                    "data-idi-formplugin"));
            return;
        }
        final String number = schemaObj.getString("number");
        //执行方案
        final String result = (String) DispatchServiceHelper.invokeBizService("data", "idi", "IDISchemaService",
                "executeSchemaCourier", new Object[]{billObj, number, courierParam});
        // The result is shown in the custom control with key "customcontrolap".
        final CustomControl control = getView().getControl("customcontrolap");
        if (StringUtils.isNotEmpty(result)) {
            try {
                // Only a result whose status is "success" (case-insensitive) reaches the control.
                // Other statuses are dropped without a message, and parse errors are only logged.
                Map map = SerializationUtils.fromJsonString(result, Map.class);
                if ("success".equalsIgnoreCase((String) map.get("status"))) {
                    // A new nanoTime value each run means two pushes of the same result still
                    // carry different data.
                    map.put(KEY_VERSION, System.nanoTime());
                    control.setData(map);
                }
            } catch (final Exception ex) {
                logger.error(ex);
            }
        }
    }

    /**
     * Needs a bill type. It opens that entity's list form with a close callback tagged "objectid",
     * and closedCallBack handles the selection.
     */
    private void showBillForm() {
        final DynamicObject objectType = (DynamicObject) this.getModel().getValue(KEY_FIELD_BILLTYPE);
        if (objectType == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择业务对象类型。",
                    "IDILogisticsExampleFormPlugin_4", "data-idi-formplugin"));
            return;
        }
        // The bill type's primary key is cast to String and used as the entity number for the list
        // form.
        final String entityNumber = (String) objectType.getPkValue();
        //这里采用单据的列表选择界面
        final ListShowParameter showParameter = ShowFormHelper.createShowListForm(entityNumber, false);
        final CloseCallBack closeCallBack = new CloseCallBack(this, CallBackActionId_ObjectId);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * 处理单据列表选择返回的事件
     *
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
        // Only the callback tagged in showBillForm is handled; other action ids are ignored.
        if (StringUtils.equalsIgnoreCase(CallBackActionId_ObjectId, closedCallBackEvent.getActionId())) {
            final ListSelectedRowCollection rows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (rows != null && !rows.isEmpty()) {
                // Only the first selected row is used. Its primary key and bill number fill the
                // fields that the execute handlers read, and an empty selection leaves them
                // unchanged.
                this.getModel().setValue(KEY_FIELD_BILLID, rows.get(0).getPrimaryKeyValue());
                this.getModel().setValue(KEY_FIELD_BILLNO, rows.get(0).getBillNo());
            }
        }
    }

    /**
     * Lets the custom control ask for a fresh courier run. Other event names are ignored.
     */
    public void customEvent(final CustomEventArgs e) {
        if (KEY_REFRESHRESULT.equalsIgnoreCase(e.getEventName())) {
            executeSchema();
        }
    }

    /**
     * Nothing is set up when a new form model is created.
     */
    @Override
    public void afterCreateNewData(final EventObject e) {
    }

    /**
     * Cycled with row index % 6 in testCreateBigData, so rows 0 and 6 both get "beijing".
     */
    private static final String[] entryTexts = new String[]{"beijing", "shanghai", "guangzhou", "shenzhen", "chongqing", "wuhan"};
    /**
     * Text for sub-entry rows, picked by sub-row index j.
     */
    private static final String[] subText = new String[]{"aa", "bb", "cc", "dd", "ee", "ff"};

    /**
     * Builds two idi_testschemabill bills with the same billno and saves them in one call. Each
     * has 2000 entry rows and one cross-entry row, and status, creator and org are copied from a
     * template bill loaded by id. The bills differ in handlestatus and remark.
     */
    public void testCreateBigData() {
        DynamicObject templateBillObj = BusinessDataServiceHelper.loadSingle(1985660670389348352L, "idi_testschemabill");
        DynamicObject billObj1 = BusinessDataServiceHelper.newDynamicObject("idi_testschemabill");
        Date date = new Date();
        String billno = "testhighlightbigtwo";
        billObj1.set("billno", billno);
        billObj1.set("billstatus", templateBillObj.get("billstatus"));
        billObj1.set("creator", templateBillObj.get("creator"));
        billObj1.set("org", templateBillObj.get("org"));
        billObj1.set("createtime", new Date());
        billObj1.set("handlestatus", "hc");
        billObj1.set("remark", "sda1000entry");
        billObj1.set("headamounttwo", new BigDecimal(1000));

        DynamicObjectCollection entryEntity = billObj1.getDynamicObjectCollection("entryentity");
        // Read with the same i % 6 as entryTexts, so each text always pairs with the same id; row
        // 7 gets "shanghai" and the second id.
        long[] itemIds = new long[]{1909368166891522048L, 1964611669003223040L, 1468923944139496448L, 65792L, 1294929345160209408L, 1626164338882635776L};
        Date monthStartTime = IDIDateUtils.getTheMonthStartTime(date);

        // Even rows get the first day of the current month and odd rows get the current time.
        Date[] dates = new Date[]{monthStartTime, date};
        for (int i = 0; i < 2000; i++) {
            DynamicObject entryRow = entryEntity.addNew();
            entryRow.set("entryqty", i + 1);
            entryRow.set("entrytext", entryTexts[i % 6]);
            entryRow.set("entrybase_id", itemIds[i % 6]);
            entryRow.set("entrycurrency_id", 1794966897473716224L);
            entryRow.set("entryamounttwo", new BigDecimal(i));
            entryRow.set("datefield", dates[i % 2]);
            entryRow.set("entryamount", new BigDecimal(i + 10));
            DynamicObjectCollection subEntry = entryRow.getDynamicObjectCollection("subentryentity");
            //第0行和第2行生成6条子分录，其余行1条
            final int subSize = (i == 0 || i == 2) ? 6 : 1;
            final boolean isEven = (i % 2 == 0);
            for (int j = 0; j < subSize; j++) {
                DynamicObject subEntryRow = subEntry.addNew();
                // Row 0 has six sub rows: j = 0, 2 and 4 get amounts 0, 2, 4 and texts "aa", "cc",
                // "ee", and j = 1, 3 and 5 get nulls. Row 2 is the same. Every other row has one
                // sub row with amount i and text "aa".
                subEntryRow.set("subamount", subSize > 1 ? ((isEven && j % 2 == 0) || (!isEven && j % 2 == 1) ? new BigDecimal(j) : null) : new BigDecimal(i));
                subEntryRow.set("subentrytext", subSize > 1 ? ((isEven && j % 2 == 0) || (!isEven && j % 2 == 1) ? subText[j % 6] : null) : "aa");
                subEntryRow.set("subentrycombo", "2");
            }
            entryRow.set("subentryentity", subEntry);
        }
        billObj1.set("entryentity", entryEntity);
        // Each bill gets a single cross-entry row dated to the start of the month.
        DynamicObjectCollection kuaEntryEntity = billObj1.getDynamicObjectCollection("kuaentry");
        DynamicObject kuaRow = kuaEntryEntity.addNew();
        kuaRow.set("kuatext", "chongqing");
        kuaRow.set("kuaamount", new BigDecimal(11));
        kuaRow.set("kuadate", monthStartTime);


        // Built like the first bill, with the same billno and entry data but handlestatus "lc" and
        // its own remark.
        DynamicObject billObj2 = BusinessDataServiceHelper.newDynamicObject("idi_testschemabill");

        billObj2.set("billno", billno);
        billObj2.set("billstatus", templateBillObj.get("billstatus"));
        billObj2.set("creator", templateBillObj.get("creator"));
        billObj2.set("org", templateBillObj.get("org"));
        billObj2.set("createtime", new Date());
        billObj2.set("handlestatus", "lc");
        billObj2.set("remark", "sda1000entry-target");
        billObj2.set("headamounttwo", new BigDecimal(1000));

        DynamicObjectCollection targetEntryEntity = billObj2.getDynamicObjectCollection("entryentity");
        // Uses the same row and sub-row rules as the first bill's loop, so both bills carry the
        // same entry values.
        for (int i = 0; i < 2000; i++) {
            DynamicObject entryRow = targetEntryEntity.addNew();
            entryRow.set("entryqty", i + 1);
            entryRow.set("entrytext", entryTexts[i % 6]);
            entryRow.set("entrybase_id", itemIds[i % 6]);
            entryRow.set("entrycurrency_id", 1794966897473716224L);
            entryRow.set("entryamounttwo", new BigDecimal(i));
            entryRow.set("datefield", dates[i % 2]);
            entryRow.set("entryamount", new BigDecimal(i + 10));
            DynamicObjectCollection subEntry = entryRow.getDynamicObjectCollection("subentryentity");
            final int subSize = (i == 0 || i == 2) ? 6 : 1;
            final boolean isEven = (i % 2 == 0);
            for (int j = 0; j < subSize; j++) {
                DynamicObject subEntryRow = subEntry.addNew();
                subEntryRow.set("subamount", subSize > 1 ? ((isEven && j % 2 == 0) || (!isEven && j % 2 == 1) ? new BigDecimal(j) : null) : new BigDecimal(i));
                subEntryRow.set("subentrytext", subSize > 1 ? ((isEven && j % 2 == 0) || (!isEven && j % 2 == 1) ? subText[j % 6] : null) : "aa");
                subEntryRow.set("subentrycombo", "2");
            }
            entryRow.set("subentryentity", subEntry);
        }
        billObj1.set("entryentity", entryEntity);
        DynamicObjectCollection targetKuaEntryEntity = billObj2.getDynamicObjectCollection("kuaentry");
        DynamicObject targetKuaRow = targetKuaEntryEntity.addNew();
        targetKuaRow.set("kuatext", "chongqing");
        targetKuaRow.set("kuaamount", new BigDecimal(11));
        targetKuaRow.set("kuadate", monthStartTime);
        // Both bills are passed to save together in one array.
        SaveServiceHelper.save(new DynamicObject[]{billObj1, billObj2});
    }

    //初始化插件modal
    private void registPlugin() {
        // Opens the form idi_highlighting as a modal, with the plugin class named below attached
        // to its form config.
        FormShowParameter fsp = new FormShowParameter();
        //自己的元素据Id
        fsp.setFormId("idi_highlighting");
        FormConfig fc = fsp.getFormConfig();
        // When the parameter has no form config, one is created under app "idi" and attached
        // before the plugin is set.
        if (fc == null) {
            fc = new FormConfig();
            fc.setAppId("idi");
            fsp.setFormConfig(fc);
        }
        Plugin plugin = new Plugin();
        plugin.setClassName("kd.bos.ext.data.idi.formplugin.SmartPanelPlugin");
        plugin.setType(0);
        fc.setPlugin(plugin);
        // getOpenStyle's result is used without a null check before the show type is set to modal.
        OpenStyle os = fsp.getOpenStyle();
        os.setShowType(ShowType.Modal);
        getView().showForm(fsp);
    }
}
