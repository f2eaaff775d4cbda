/*
 * Runs a dialog where the user lists the bill types of a bill flow, one entry row each, with a
 * date field and up to four extra display columns per row, plus a deadline bill type and its date
 * field. afterCreateNewData rebuilds the rows and both deadline drop-downs from the JSON given in
 * the detailConfig parameter. The date-field and column buttons open modal picker forms, whose
 * results come back through closedCallBack and are written into the current row. propertyChanged
 * clears dependent values whenever an upstream value changes, and refreshBillTypeOption keeps the
 * deadline bill-type list in step with the rows. On confirm, isDataCorrect checks every row before
 * getReturnData serializes them to JSON for the parent view.
 */
package kd.data.idi.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.data.idi.data.BillFlowConfig;
import kd.data.idi.data.BillFlowConfigDetail;
import kd.data.idi.engine.SchemaExecutorLogger;
import kd.data.idi.util.IDIJSONUtils;
import kd.data.idi.util.IDIStringUtils;

/**
 * 单据流启用；单据类型支持多选功能
 */
public class IDIBillFlowFormPlugin extends AbstractFormPlugin {

    private static final String CONFIRM = "buttonconfirm";

    private static final String TOOLBAR = "advcontoolbarap";

    private static final String ENTRY_ENTITY = "entryentity";

    private static final String BILL_TYPE_NUMBER = "billtypenumber";

    private static final String ENTITY_NUMBER = "entitynumber";

    /**
     * Key of the custom parameter holding the caller's bill display name; it is only used to fill
     * the error message when no row matches the caller's bill number.
     */
    private static final String CustomParam_ENTITY_NAME = "billName";

    private static final String IS_BILL_FLOW = "isbillflow";

    private static final String NUMBER = "number";

    private static final String NAME = "name";

    private static final String DATE_FIELD_NAME = "propdisplayname";

    private static final String DATE_FIELD_PEOPERTY = "propname";

    private static final String SHOW_TOTAL_COLUMN = "showtotalcolumn";

    /**
     * Prefix of four row fields, propertyname1 to propertyname4, that hold the property keys of
     * the extra display columns; every loop over them runs the suffix from 1 to 4.
     */
    private static final String PROPERTY_NAME = "propertyname";

    /**
     * Prefix of the matching displayname1 to displayname4 row fields, which hold the
     * multi-language captions paired with propertyname1 to propertyname4 by suffix.
     */
    private static final String DISPLAYNAME = "displayname";

    private static final String BILL_TYPE_NUMBER_OF_DEADLINE = "billtypenumberofdeadline";

    private static final String DATE_FIELD_OF_DEADLINE = "datefieldofdeadline";

    private static final String IDI_FIELDLIST = "idi_fieldlist";

    private static final String CLOSE_DATE_FIELD = "close_date_field";

    private static final String BILL_FLOW_FIELDLIST = "idi_flow_fieldlist";

    private static final String CLOSE_EXTERNAL_COLUMN_FIELD = "close_external_column_field";

    /**
     * Key of the custom parameter carrying the previous BillFlowConfig as JSON; when it is empty
     * the form opens without pre-filled rows.
     */
    private static final String CustomParam_DETAIL_CONFIG = "detailConfig";

    private static final String SELECT_FIELDS = "selectfields";

    private static final String SELECT_FIELDS_DISPLAY = "selectfieldsdisplay";

    /**
     * Sent to the column picker with the row's chosen date property, together with the columns
     * already picked.
     */
    private static final String LIMIT_FIELDS = "limitfields";
    private static final String CUSTOM_ONLYHEADFIELD = "onlyheadfield";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The clicks handled in click() are the date-field and total-column buttons, which open
        // pickers, and confirm; the bill-type key is registered here but click() has no case for
        // it.
        addClickListeners(new String[] {CONFIRM, BILL_TYPE_NUMBER, DATE_FIELD_NAME, SHOW_TOTAL_COLUMN});
        addItemClickListeners(new String[] {TOOLBAR});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        // Each branch acts on the entry's current row only, so the pickers and their callbacks
        // rely on that row index staying the same until the picker closes.
        switch (control.getKey()) {
            case DATE_FIELD_NAME:
                showBillFieldForm();
                break;
            case SHOW_TOTAL_COLUMN:
                showExternalBillColumnField();
                break;
            case CONFIRM:
                // The dialog is closed with data only when validation passes; otherwise
                // isDataCorrect has already shown the error and the dialog stays open.
                if (isDataCorrect()) {
                    String returnData = getReturnData();
                    this.getView().returnDataToParent(returnData);
                    this.getView().close();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        // A deleted row may have held the bill type chosen as the deadline bill type, so the
        // deadline drop-down is rebuilt and the choice cleared if its row is gone.
        refreshBillTypeOption();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object result = closedCallBackEvent.getReturnData();
        // The action ids match those given to CloseCallBack in showBillFieldForm and
        // showExternalBillColumnField; a picker closed without a selection returns null, which
        // both receivers ignore.
        switch (actionId) {
            case CLOSE_DATE_FIELD:
                reciveBillField(result);
                break;
            case CLOSE_EXTERNAL_COLUMN_FIELD:
                reciveBillFlowField(result);
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // The row index is read once, before the switch, so every reset below targets the row the
        // user is editing.
        int currentRow = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
        switch (e.getProperty().getName()) {
            case BILL_TYPE_NUMBER:
                // checkBillTypeRepeat throws when the new bill type already exists in another row,
                // so the resets after it run only for a bill type not used elsewhere.
                checkBillTypeRepeat();
                // A new bill type makes the row's date field and extra columns meaningless, so all
                // of them and the column summary text are reset before the deadline list is
                // rebuilt.
                clearExternalColumn(currentRow);
                this.getModel().setValue(SHOW_TOTAL_COLUMN, "", currentRow);
                clearCurrentRowDateField(currentRow);
                refreshBillTypeOption();
                break;
            case DATE_FIELD_NAME:
                String dateFieldName = (String)this.getModel().getValue(DATE_FIELD_NAME, currentRow);
                // A cleared date caption also clears the stored date property, because
                // getReturnData and isDataCorrect judge a row by the property, not the caption.
                if (StringUtils.isEmpty(dateFieldName)) {
                    this.getModel().setValue(DATE_FIELD_PEOPERTY, "", currentRow);
                }
                // The column picker is limited by the date property, so any change of date field
                // throws away the columns picked under the old one.
                clearExternalColumn(currentRow);
                this.getModel().setValue(SHOW_TOTAL_COLUMN, "", currentRow);
                break;
            case SHOW_TOTAL_COLUMN:
                String totalColumn = (String)this.getModel().getValue(SHOW_TOTAL_COLUMN, currentRow);
                // Emptying the summary text also empties the four property and caption slots it
                // was built from, so no hidden columns are returned.
                if (StringUtils.isEmpty(totalColumn)) {
                    clearExternalColumn(currentRow);
                }
                break;
            case BILL_TYPE_NUMBER_OF_DEADLINE:
                // Choosing a deadline bill type reloads the deadline date drop-down with that
                // bill's date fields.
                refreshDateFieldOfDeadline();
                break;
            default:
                break;
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String detailConfig = (String)formShowParameter.getCustomParam(CustomParam_DETAIL_CONFIG);

        // 回显单据流配置参数
        if (StringUtils.isNotEmpty(detailConfig)) {
            // Any default rows are removed first so that the restored rows are the only ones in
            // the entry.
            this.getModel().deleteEntryData(ENTRY_ENTITY);
            BillFlowConfig billFlowConfig = IDIJSONUtils.cast(detailConfig, BillFlowConfig.class);
            List<BillFlowConfigDetail> billFlowConfigDetailList = billFlowConfig.getDetailList();

            if (!billFlowConfigDetailList.isEmpty()) {
                AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
                model.beginInit();
                // Fields must be added in the same order as the values setCurrentRowData passes to
                // addRow: bill type, date caption, date property, summary text, propertyname1 to
                // 4, then displayname1 to 4.
                TableValueSetter tableValueSetter = new TableValueSetter(new String[0]);
                tableValueSetter.addField(BILL_TYPE_NUMBER, new Object[0]);
                tableValueSetter.addField(DATE_FIELD_NAME, new Object[0]);
                tableValueSetter.addField(DATE_FIELD_PEOPERTY, new Object[0]);
                tableValueSetter.addField(SHOW_TOTAL_COLUMN, new Object[0]);

                for (int i = 1; i < 5; i++) {
                    tableValueSetter.addField(IDIBillFlowFormPlugin.PROPERTY_NAME + i, new Object[0]);
                }

                for (int i = 1; i < 5; i++) {
                    tableValueSetter.addField(IDIBillFlowFormPlugin.DISPLAYNAME + i, new Object[0]);
                }

                // 初始化单据流单据类型下拉框
                List<ComboItem> endBillTypeList = initEndBillTypeList(billFlowConfigDetailList, tableValueSetter);
                // The deadline bill-type list is filled from the restored details, not from
                // refreshBillTypeOption, because the entry rows are only created by
                // batchCreateNewEntryRow below.
                ComboEdit endBillTypeComboEdit = (ComboEdit)this.getControl(BILL_TYPE_NUMBER_OF_DEADLINE);
                endBillTypeComboEdit.setComboItems(endBillTypeList);

                // The rows are created in one batch between beginInit and endInit, then updateView
                // redraws the entry grid with them.
                model.batchCreateNewEntryRow(ENTRY_ENTITY, tableValueSetter);
                model.endInit();
                this.getView().updateView(ENTRY_ENTITY);
            }
            // 初始化结束日期下拉框
            List<ComboItem> endDateList = initEndDateList(billFlowConfig.getBillTypeNumberOfDeadline());
            ComboEdit endDateComboEdit = (ComboEdit)this.getControl(DATE_FIELD_OF_DEADLINE);
            endDateComboEdit.setComboItems(endDateList);

            this.getModel().setValue(BILL_TYPE_NUMBER_OF_DEADLINE, billFlowConfig.getBillTypeNumberOfDeadline());
            this.getModel().setValue(DATE_FIELD_OF_DEADLINE, billFlowConfig.getDateFieldOfDeadline());
        }
    }

    /**
     * 初始化单据流单据类型下拉框
     */
    private List<ComboItem> initEndBillTypeList(List<BillFlowConfigDetail> billFlowConfigDetailList,
        TableValueSetter tableValueSetter) {
        // Besides building the drop-down, the loop adds one setter row per detail, so the entry
        // rows and combo items share the details' order.
        List<ComboItem> endBillTypeList = new ArrayList<>();
        for (BillFlowConfigDetail detail : billFlowConfigDetailList) {
            tableValueSetter = setCurrentRowData(detail, tableValueSetter);
            String billNumber = detail.getBillTypeNumber();
            String billName = detail.getBillTypeNumberEntityName();
            // A detail without a number or saved name still gets an entry row but no combo item;
            // the caption comes from the entity's current display name, not the saved name.
            if (StringUtils.isNotEmpty(billNumber) && StringUtils.isNotEmpty(billName)) {
                MainEntityType entityType = EntityMetadataCache.getDataEntityType(billNumber);
                ComboItem comboItem = new ComboItem();
                LocaleString localeString = new LocaleString();
                localeString.setLocaleValue(entityType.getDisplayName().toString());
                comboItem.setCaption(localeString);
                comboItem.setValue(billNumber);
                endBillTypeList.add(comboItem);
            }
        }
        return endBillTypeList;
    }

    /**
     * 初始化结束日期下拉框
     */
    private List<ComboItem> initEndDateList(String billTypeNumber) {
        List<ComboItem> endDateList = new ArrayList<>();
        // An empty bill number yields an empty list, which clears the drop-down's items.
        if (StringUtils.isNotEmpty(billTypeNumber)) {
            // 得到单据实体类型
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(billTypeNumber);
            // 得到符合条件的单据实体字段
            EntityTypeUtil helper = new EntityTypeUtil();
            List<Map<String, Object>> cols = helper.getFilterColumns(entityType, true);
            for (Map<String, Object> map : cols) {
                String entryEntity = (String)map.get("entryEntity");
                String fieldName = (String)map.get("fieldName");
                String fieldCaption = (String)map.get("fieldCaption");
                String columnType = (String)map.get("type");

                // Only date and datetime columns are offered as deadline date fields.
                if ("date".equalsIgnoreCase(columnType) || "datetime".equalsIgnoreCase(columnType)) {
                    String value = fieldName;
                    // Columns of a sub-entry are qualified with the entry name, so field bizdate
                    // of entry billentry gets the value billentry.bizdate, while a header field
                    // stays as its bare name.
                    if (StringUtils.isNotEmpty(entryEntity) && !billTypeNumber.equals(entryEntity)) {
                        value = entryEntity + "." + fieldName;
                    }
                    ComboItem endDateComboItem = new ComboItem();
                    LocaleString endDateLocaleString = new LocaleString();
                    endDateLocaleString.setLocaleValue(fieldCaption);
                    endDateComboItem.setCaption(endDateLocaleString);
                    endDateComboItem.setValue(value);
                    endDateList.add(endDateComboItem);
                }
            }
        }
        return endDateList;
    }

    /**
     * Empties all four column slots of the given row; the captions are reset with an empty
     * LocaleString rather than a plain string.
     */
    private void clearExternalColumn(int currentRow) {
        for (int k = 1; k < 5; k++) {
            this.getModel().setValue(IDIBillFlowFormPlugin.PROPERTY_NAME + k, "", currentRow);
            this.getModel().setValue(IDIBillFlowFormPlugin.DISPLAYNAME + k, new LocaleString(""), currentRow);
        }
    }

    /**
     * 获取回传数据
     */
    public String getReturnData() {
        // 返回时当前单据流单据类型行数
        int totalRowCount = this.getModel().getEntryRowCount(ENTRY_ENTITY);
        // The deadline bill type and date field are stored at config level, apart from the per-row
        // details.
        BillFlowConfig billFlowConfig = new BillFlowConfig();
        billFlowConfig.setBillTypeNumberOfDeadline((String)this.getModel().getValue(BILL_TYPE_NUMBER_OF_DEADLINE));
        billFlowConfig.setDateFieldOfDeadline((String)this.getModel().getValue(DATE_FIELD_OF_DEADLINE));
        List<BillFlowConfigDetail> detailList = new ArrayList<>();
        for (int i = 0; i < totalRowCount; i++) {
            // Rows without a bill type are skipped here, as in isDataCorrect, so they are neither
            // rejected nor returned.
            DynamicObject dynamicObject = (DynamicObject)this.getModel().getValue(BILL_TYPE_NUMBER, i);
            if (dynamicObject != null) {
                String billTypeNumber = (String)dynamicObject.get(NUMBER);
                String dateFieldName = (String)this.getModel().getValue(DATE_FIELD_PEOPERTY, i);
                // A row is only returned when it has both a bill number and a date property; other
                // rows are dropped silently.
                if (StringUtils.isNotEmpty(billTypeNumber) && StringUtils.isNotEmpty(dateFieldName)) {
                    BillFlowConfigDetail billFlowConfigDetail = new BillFlowConfigDetail();
                    billFlowConfigDetail.setBillTypeNumber(billTypeNumber);

                    OrmLocaleValue ormLocaleValue = (OrmLocaleValue)dynamicObject.get(NAME);
                    // The saved entity name is always the zh_CN value of the bill's multi-language
                    // name, whatever language the user sees.
                    String billEntityName = ormLocaleValue.getLocaleValue_zh_CN();
                    billFlowConfigDetail.setBillTypeNumberEntityName(billEntityName);
                    billFlowConfigDetail.setDateFieldName(dateFieldName);
                    // 字段实体显示
                    billFlowConfigDetail
                        .setDateFieldEntityName((String)this.getModel().getValue(DATE_FIELD_NAME, i));
                    String showTotalColumnName = (String)this.getModel().getValue(SHOW_TOTAL_COLUMN, i);

                    // Every non-null caption slot is kept, even an empty one, while the property
                    // list below keeps only non-empty keys, so the two lists line up only while
                    // slots are filled from slot 1 onward.
                    List<LocaleString> displayColumnList = new ArrayList<>(10);
                    for (int k = 1; k < 5; k++) {
                        Object externalProperty = this.getModel().getValue(IDIBillFlowFormPlugin.DISPLAYNAME + k, i);
                        if (externalProperty != null) {
                            displayColumnList.add(IDIStringUtils.ormLocaleToLocate((OrmLocaleValue)externalProperty));
                        }
                    }
                    billFlowConfigDetail.setLocalDisplayFieldNameList(displayColumnList);

                    // The summary text is split back on the enumeration comma that
                    // reciveBillFlowField joins with, so 客户、金额 becomes two names; an empty summary
                    // gives null rather than an empty list.
                    List<String> totalColumnNameList =
                        StringUtils.isNotEmpty(showTotalColumnName) ? Arrays.asList(showTotalColumnName.split("、"))
                            : null;
                    billFlowConfigDetail.setDisplayFieldNameList(totalColumnNameList);

                    billFlowConfigDetail.setCalculateDistanceDays(true);
                    List<String> externalColumnList = new ArrayList<>();
                    for (int k = 1; k < 5; k++) {
                        String externalProperty = (String)this.getModel().getValue(IDIBillFlowFormPlugin.PROPERTY_NAME + k, i);
                        if (StringUtils.isNotEmpty(externalProperty)) {
                            externalColumnList.add(externalProperty);
                        }
                    }
                    billFlowConfigDetail.setDisplayFieldList(externalColumnList);
                    detailList.add(billFlowConfigDetail);
                }
            }
        }
        billFlowConfig.setDetailList(detailList);
        return IDIJSONUtils.toJsonString(billFlowConfig);
    }

    /**
     * 日期字段
     */
    private void showBillFieldForm() {
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
        // Nothing happens when no row is current.
        if (currentRowIndex > -1) {
            DynamicObject dynamicObject = (DynamicObject)this.getModel().getValue(BILL_TYPE_NUMBER, currentRowIndex);
            if (dynamicObject == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择单据类型。",
                    "IDIBillFlowFormPlugin_2", "data-idi-formplugin"));
                return;
            }
            String billType = (String)dynamicObject.get(NUMBER);
            // 如果有选择维度，就取选择的值，暂定一次只回传一个
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId(IDI_FIELDLIST);
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            // The picker is told the row's bill number and its currently chosen date property, so
            // it can preselect that field.
            fsp.setCustomParam(ENTITY_NUMBER, billType);

            List<String> fields = new ArrayList<>();
            fields.add((String)this.getModel().getValue(DATE_FIELD_PEOPERTY, currentRowIndex));
            fsp.setCustomParam("currentSelectField", fields.get(0));
            fsp.setCustomParam(IS_BILL_FLOW, Boolean.TRUE);
            // onlyheadfield is passed as the string true here, whereas showExternalBillColumnField
            // passes a Boolean.
            fsp.setCustomParam(CUSTOM_ONLYHEADFIELD, "true");
            fsp.setCloseCallBack(new CloseCallBack(this, CLOSE_DATE_FIELD));
            this.getView().showForm(fsp);
        }
    }

    /**
     * 显示单据流字段界面
     */
    private void showExternalBillColumnField() {
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
        if (currentRowIndex > -1) {
            DynamicObject dynamicObject = (DynamicObject)this.getModel().getValue(BILL_TYPE_NUMBER, currentRowIndex);
            if (dynamicObject == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择单据类型。",
                    "IDIBillFlowFormPlugin_2", "data-idi-formplugin"));
                return;
            }
            String dateFieldPropertyName = (String)this.getModel().getValue(DATE_FIELD_PEOPERTY, currentRowIndex);
            // The column picker needs a date field first, because that property is sent as
            // limitfields.
            if (StringUtils.isEmpty(dateFieldPropertyName)) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择日期字段。",
                    "IDIBillFlowFormPlugin_3", "data-idi-formplugin"));
                return;
            }
            String showTotalColumn = (String)this.getModel().getValue(SHOW_TOTAL_COLUMN, currentRowIndex);
            String billType = (String)dynamicObject.get(NUMBER);
            // 传递已选择好的
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId(BILL_FLOW_FIELDLIST);
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            fsp.setCustomParam("billtypenumber", billType);

            List<String> fields = new ArrayList<>();
            List<LocaleString> displays = new ArrayList<>(8);
            // The current four slots are sent so the picker can show what is already chosen; empty
            // property slots are skipped, and null caption slots are skipped.
            for (int i = 1; i <= 4; i++) {
                String propertyValue = (String)this.getModel().getValue(IDIBillFlowFormPlugin.PROPERTY_NAME + i, currentRowIndex);
                Object display = this.getModel().getValue(IDIBillFlowFormPlugin.DISPLAYNAME + i, currentRowIndex);

                if (StringUtils.isNotEmpty(propertyValue)) {
                    fields.add(propertyValue);
                }
                if (display != null) {
                    displays.add(IDIStringUtils.ormLocaleToLocate((OrmLocaleValue)display));
                }
            }
            // The selected property keys and their captions travel as two JSON arrays, which the
            // picker reads under the selectfields and selectfieldsdisplay keys.
            fsp.setCustomParam(SELECT_FIELDS, IDIJSONUtils.toJsonString(fields));
            fsp.setCustomParam(LIMIT_FIELDS, dateFieldPropertyName);
            fsp.setCustomParam(CUSTOM_ONLYHEADFIELD, Boolean.TRUE);
            fsp.setCustomParam(SHOW_TOTAL_COLUMN, showTotalColumn);
            fsp.setCustomParam(SELECT_FIELDS_DISPLAY, IDIJSONUtils.toJsonString(displays));
            fsp.setCloseCallBack(new CloseCallBack(this, CLOSE_EXTERNAL_COLUMN_FIELD));
            this.getView().showForm(fsp);
        }
    }

    /**
     * 接收日期字段
     */
    private void reciveBillField(Object result) {
        if (result != null) {
            // Each returned pair holds the property key at index 0 and its caption at index 1;
            // with several pairs, the last non-null pair wins.
            String[][] fields = (String[][])result;
            int currrentIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
            for (int i = 0; i < fields.length; i++) {
                String[] field = fields[i];
                if (field != null) {
                    // The property is written before the caption because the DATE_FIELD_NAME case
                    // of propertyChanged clears the property when the caption comes back empty.
                    this.getModel().setValue(DATE_FIELD_PEOPERTY, field[0], currrentIndex);
                    this.getModel().setValue(DATE_FIELD_NAME, field[1], currrentIndex);
                }
            }
        }
    }

    /**
     * 接收单据流维度
     */
    private void reciveBillFlowField(Object result) {
        if (result != null) {
            // Row i of the result fills column slot i plus 1; a null row leaves its slot untouched
            // but still takes its place in the numbering.
            Object[][] fields = (Object[][])result;
            int currentIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);

            StringBuilder showTotalColumnName = new StringBuilder();
            for (int i = 0; i < fields.length; i++) {
                Object[] field = fields[i];
                if (field != null && field.length >= 1) {
                    String proDispalyName = (String)field[0];
                    // Missing trailing items default to an empty property key and an empty
                    // caption, so a row with only a display name still counts.
                    String propertyName = field.length >= 2 ? (String)field[1] : "";
                    LocaleString proDisplayRename = field.length >= 3 ? (LocaleString)field[2] : new LocaleString("");
                    String indexNumber = String.valueOf(i + 1);
                    this.getModel().setValue(IDIBillFlowFormPlugin.PROPERTY_NAME + indexNumber, propertyName, currentIndex);
                    this.getModel().setValue(IDIBillFlowFormPlugin.DISPLAYNAME + indexNumber, proDisplayRename, currentIndex);

                    // The summary prefers the user's caption over the default display name, so
                    // rows (客户, customer, empty) and (金额, amount, 总金额) give 客户、总金额.
                    if (showTotalColumnName.length() < 1) {
                        showTotalColumnName.append(
                            StringUtils.isNotEmpty(proDisplayRename.toString()) ? proDisplayRename.toString() : proDispalyName);
                    } else {
                        showTotalColumnName.append('、').append(
                            StringUtils.isNotEmpty(proDisplayRename.toString()) ? proDisplayRename.toString() : proDispalyName);
                    }
                }
            }
            // 单据流维度
            this.getModel().setValue(SHOW_TOTAL_COLUMN, showTotalColumnName.toString(), currentIndex);

            // Slots past the returned count are emptied, so returning two columns clears slots 4
            // and 3 and drops columns picked earlier.
            for (int k = 4; k > fields.length; k--) {
                this.getModel().setValue(IDIBillFlowFormPlugin.PROPERTY_NAME + k, "", currentIndex);
                this.getModel().setValue(IDIBillFlowFormPlugin.DISPLAYNAME + k, new LocaleString(""), currentIndex);
            }
        }
    }

    /**
     * 数据是否正确
     */
    private boolean isDataCorrect() {
        // 单据流全部单据类型的行数
        int totalRowCount = this.getModel().getEntryRowCount(ENTRY_ENTITY);
        List<String> billTypeList = new ArrayList<>();
        boolean atLeastOneMatch = false;
        // 返回当前单据编码
        String sourceBillNumber = (String)this.getView().getFormShowParameter().getCustomParam(ENTITY_NUMBER);
        for (int i = 0; i < totalRowCount; i++) {
            DynamicObject dynamicObject = (DynamicObject)this.getModel().getValue(BILL_TYPE_NUMBER, i);
            // Rows with no bill type at all are ignored rather than rejected.
            if (dynamicObject != null) {
                String billType = (String)dynamicObject.get(NUMBER);
                OrmLocaleValue ormLocaleValue = (OrmLocaleValue)dynamicObject.get(NAME);
                String billName = ormLocaleValue.toString();
                if (!StringUtils.isNotEmpty(billType)) {
                    this.getView()
                        .showErrorNotification(ResManager.loadKDString("请选择单据类型。",
                            "IDIBillFlowFormPlugin_2", "data-idi-formplugin"));
                    return false;
                }
                String dateFieldProperty = (String)this.getModel().getValue(DATE_FIELD_PEOPERTY, i);
                if (StringUtils.isEmpty(dateFieldProperty)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请选择日期字段。",
                        "IDIBillFlowFormPlugin_3", "data-idi-formplugin"));
                    return false;
                }
                // Duplicates are checked here as well as on edit, because checkBillTypeRepeat only
                // compares the row being edited.
                if (!billTypeList.isEmpty() && billTypeList.contains(billType)) {
                    this.getView()
                        .showErrorNotification(
                            String.format(
                                ResManager.loadKDString("“%s”单据类型重复。",
                                    "IDIBillFlowFormPlugin_1", "data-idi-formplugin"),
                                billName));
                    return false;
                }
                billTypeList.add(billType);
                // When the caller passed no bill number, no row can match and confirmation always
                // fails with the message below.
                if (billType.equals(sourceBillNumber)) {
                    atLeastOneMatch = true;
                }
            }
        }
        if (!atLeastOneMatch) {
            String sourceBillEntityName = (String)this.getView().getFormShowParameter().getCustomParam(CustomParam_ENTITY_NAME);
            this.getView()
                .showErrorNotification(String.format(
                    ResManager.loadKDString("“单据类型”中需要有一行单据是“%s”。", "IDIBillFlowFormPlugin_0", "data-idi-formplugin"),
                    sourceBillEntityName));
            return false;
        }
        return true;

    }

    /**
     * Compares the current row's bill number with every other row and throws KDBizException naming
     * the first matching bill, which halts the caller propertyChanged before any row values are
     * reset.
     */
    private void checkBillTypeRepeat() {
        int totalRowCount = this.getModel().getEntryRowCount(ENTRY_ENTITY);
        int currentRow = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
        if (currentRow > -1) {
            DynamicObject currentDynamicObject = (DynamicObject)this.getModel().getValue(BILL_TYPE_NUMBER, currentRow);
            if (currentDynamicObject != null) {
                String currentBillNumber = (String)currentDynamicObject.get(NUMBER);
                if (StringUtils.isNotEmpty(currentBillNumber)) {
                    for (int i = 0; i < totalRowCount; i++) {
                        if (i != currentRow) {
                            DynamicObject dynamicObject = (DynamicObject)this.getModel().getValue(BILL_TYPE_NUMBER, i);
                            if (dynamicObject != null) {
                                String billNumber = (String)dynamicObject.get(NUMBER);
                                OrmLocaleValue ormLocaleValue = (OrmLocaleValue)dynamicObject.get(NAME);
                                String billName = ormLocaleValue.toString();
                                if (currentBillNumber.equals(billNumber)) {
                                    throw new KDBizException(String.format(
                                        ResManager.loadKDString("“%s”单据类型重复。",
                                            "IDIBillFlowFormPlugin_1", "data-idi-formplugin"),
                                        billName));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 根据行清空当前行的日期字段
     */
    private void clearCurrentRowDateField(int currentRow) {
        // A negative index means no current row, in which case nothing is cleared.
        if (currentRow > -1) {
            this.getModel().setValue(DATE_FIELD_NAME, "", currentRow);
            this.getModel().setValue(DATE_FIELD_PEOPERTY, "", currentRow);
        }
    }

    /**
     * 设置某一行的值
     */
    private TableValueSetter setCurrentRowData(BillFlowConfigDetail detail, TableValueSetter tableValueSetter) {
        // Builds one entry row from a saved detail and appends it to the setter; the same setter
        // is returned so the caller can keep chaining.
        List<String> totalColumnNameList = detail.getDisplayFieldNameList();
        StringBuilder totalColumnName = new StringBuilder();
        List<String> externalColumnList = detail.getDisplayFieldList();
        // Missing property slots are padded with empty strings so that the row always carries four
        // property values.
        String firstProperty = externalColumnList.size() > 0 ? externalColumnList.get(0) : "";
        String secondProperty = externalColumnList.size() > 1 ? externalColumnList.get(1) : "";
        String thirdProperty = externalColumnList.size() > 2 ? externalColumnList.get(2) : "";
        String fourthProperty = externalColumnList.size() > 3 ? externalColumnList.get(3) : "";
        // 多语显示名称
        List<LocaleString> displayColumnList = detail.getLocalDisplayFieldNameList() == null?Collections.emptyList():detail.getLocalDisplayFieldNameList();
        try {
            String billTypeNumber = detail.getBillTypeNumber();
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(billTypeNumber);
            EntityTypeUtil helper = new EntityTypeUtil();
            List<Map<String, Object>> cols = helper.getFilterColumns(entityType, true);


            // The caption list is indexed in parallel with the property list, so the name at i is
            // looked up by the property key at i.
            for (int i = 0; i < totalColumnNameList.size(); i++) {
                    if (StringUtils.isNotEmpty(totalColumnNameList.get(i))) {
                        String columnName = null;
                        // A saved localized caption wins; without one, the entity's filter columns
                        // are searched for the property to take its current caption.
                        if (displayColumnList.size() <= i || !StringUtils.isNotEmpty(displayColumnList.get(i).toString())) {
                            // 遍历循环所有的字段
                            for (Map<String, Object> col : cols) {
                                if (col.get("fieldName") != null &&
                                    col.get("fieldName").toString().equals(externalColumnList.get(i))) {
                                    columnName = col.get("fieldCaption") == null?
                                        totalColumnNameList.get(i): col.get("fieldCaption").toString();
                                    break;
                                } else {
                                    columnName = totalColumnNameList.get(i);
                                }
                            }
                        } else {
                            columnName = displayColumnList.get(i).toString();
                        }
                        if (columnName != null) {
                            if (totalColumnName.length() > 0) {
                                totalColumnName.append('、').append(columnName);
                            } else {
                                totalColumnName.append(columnName);
                            }
                        }
                    }

                }
            } catch (Exception e) {
            // Any failure, such as a metadata lookup error or a null caption list, drops the
            // localized summary and rebuilds it by joining the saved names with the enumeration
            // comma.
            SchemaExecutorLogger.info("IDI multi-language exception" + Arrays.toString(e.getStackTrace()));
            totalColumnName = new StringBuilder();
            if (!CollectionUtils.isEmpty(totalColumnNameList)) {
                for (String fieldName : totalColumnNameList) {
                    if (totalColumnName.length() > 0) {
                        totalColumnName.append('、').append(fieldName);
                    } else {
                        totalColumnName.append(fieldName);
                    }
                }

            }

        }

        // Caption slots are padded with empty LocaleStrings the same way, giving four captions per
        // row.
        LocaleString firstLocalProperty = !displayColumnList.isEmpty() ? displayColumnList.get(0) : new LocaleString("");
        LocaleString secondLocalProperty = displayColumnList.size() > 1 ? displayColumnList.get(1) : new LocaleString("");
        LocaleString thirdLocalProperty = displayColumnList.size() > 2 ? displayColumnList.get(2) : new LocaleString("");
        LocaleString fourthLocalProperty = displayColumnList.size() > 3 ? displayColumnList.get(3) : new LocaleString("");

        // Values must stay in the field order set up in afterCreateNewData; date caption before
        // date property mirrors how getReturnData saves them.
        tableValueSetter.addRow(
            new Object[] {detail.getBillTypeNumber(), detail.getDateFieldEntityName(), detail.getDateFieldName(),
                totalColumnName.toString(), firstProperty, secondProperty, thirdProperty, fourthProperty,
                firstLocalProperty, secondLocalProperty, thirdLocalProperty, fourthLocalProperty});
        return tableValueSetter;
    }

    /**
     * 更新单据类型下拉框，同时判断结束单据类型是否修改
     */
    private void refreshBillTypeOption() {
        // The deadline bill type the user had chosen, checked below against the rows now present.
        String endBillTypeOfChecked = (String)this.getModel().getValue(BILL_TYPE_NUMBER_OF_DEADLINE);
        boolean containEndBillType = false;
        int totalRowCount = this.getModel().getEntryRowCount(ENTRY_ENTITY);
        List<ComboItem> endBillTypeList = new ArrayList<>();
        for (int i = 0; i < totalRowCount; i++) {
            DynamicObject dynamicObject = (DynamicObject)this.getModel().getValue(BILL_TYPE_NUMBER, i);
            if (dynamicObject != null) {
                String billNumber = (String)dynamicObject.get(NUMBER);
                OrmLocaleValue ormLocaleValue = (OrmLocaleValue)dynamicObject.get(NAME);
                String billName = ormLocaleValue.toString();
                // Rows lacking a bill number or name add no option and cannot keep the current
                // deadline choice alive.
                if (StringUtils.isNotEmpty(billNumber) && StringUtils.isNotEmpty(billName)) {

                    // The match ignores case, so a saved deadline bill type differing only in
                    // letter case is still kept.
                    if (billNumber.equalsIgnoreCase(endBillTypeOfChecked)) {
                        containEndBillType = true;
                    }
                    // 添加下拉框选项
                    ComboItem comboItem = new ComboItem();
                    LocaleString localeString = new LocaleString();
                    localeString.setLocaleValue(billName);
                    comboItem.setCaption(localeString);
                    comboItem.setValue(billNumber);
                    endBillTypeList.add(comboItem);
                }
            }

        }

        ComboEdit endBillTypeComboEdit = (ComboEdit)this.getControl(BILL_TYPE_NUMBER_OF_DEADLINE);
        endBillTypeComboEdit.setComboItems(endBillTypeList);
        // When no row holds the chosen deadline bill type, both deadline values are cleared, the
        // date field first since it belongs to that bill type.
        if (!containEndBillType) {
            this.getModel().setValue(DATE_FIELD_OF_DEADLINE, "");
            this.getModel().setValue(BILL_TYPE_NUMBER_OF_DEADLINE, "");
        }
    }

    /**
     * 刷新日期下拉框
     */
    private void refreshDateFieldOfDeadline() {
        // Only the drop-down items are rebuilt; a date field chosen earlier stays set even if the
        // new bill type lacks it.
        String billTypeNumber = (String)this.getModel().getValue(BILL_TYPE_NUMBER_OF_DEADLINE);
        List<ComboItem> endDateList = initEndDateList(billTypeNumber);
        ComboEdit endDateComboEdit = (ComboEdit)this.getControl(DATE_FIELD_OF_DEADLINE);
        endDateComboEdit.setComboItems(endDateList);
    }

}
