/*
 * Runs a dialog that builds a general-ledger check configuration and returns it as GeneralLedger
 * JSON to the form that opened it. The user picks a book type, an account, an accounting dimension
 * and, filtered by that dimension, up to ten account views; org and source fields come from combo
 * lists built from the calling entity's fields. On new data, initSrcField fills those combos
 * before fillField restores a saved configuration, so restored combo values have matching items.
 * The start condition is edited in a modal child form and kept in two fields: readable text in
 * startcondition and IDICondition JSON in the hidden startcondition_json. Only the JSON field
 * feeds the returned result.
 */
package kd.data.idi.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.data.idi.data.GeneralLedger;
import kd.data.idi.data.IDICondition;
import kd.data.idi.util.ExpressionTranslator;
import kd.data.idi.util.IDIJSONUtils;
import kd.data.idi.util.MulAccountHelper;

/**
 * Implements BeforeF7SelectListener so that registerListener can attach this instance to the
 * account-view lookup.
 */
public class IDIGeneralLegalPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * - 表单操作区域
     */
    // 按钮：确定
    private static final String Btn_OK = "btn_ok";

    /**
     * Entity number passed in by the opener; used to build the field combos, sent to the condition
     * dialog, and used when translating a restored condition.
     */
    private static final String CustParamKey_ENTITY_NUMBER = "entitynumber";
    /**
     * Holds a previously saved GeneralLedger JSON; when present, fillField restores every field
     * from it.
     */
    private static final String CustomParam_DETAIL_CONFIG = "detailConfig";

    /**
     * - 头部
     */
    // 字段-账簿类型
    private static final String Key_BILL_BOOKTYPE = "booktype";
    // 字段-会计科目
    private static final String Key_BILL_ACCOUNT = "account";
    // 字段-核算科目
    private static final String Key_BILL_ACCOUNTVIEW = "accountview";
    // 科目维度
    private static final String Key_BILL_ASSTACTTYPE = "asstacttype";
    // 字段-组织字段
    private static final String Key_BILL_ORG = "org";
    // 字段-验证字段
    private static final String Key_BILL_SRCFIELD = "srcfield";
    /*
     * 启动条件
     * 由于条件过于复杂，这里只能放一个链接到弹窗），并由弹窗将筛选条件传回，
     * 最终的表达式需要存在一个隐藏域中。
     */
    private static final String Key_START_CONDITION = "startcondition";
    /**
     * Hidden field with the start condition's IDICondition JSON; getReturnData parses it, while
     * startcondition only holds display text.
     */
    private static final String Key_START_CONDITION_JSON = "startcondition_json";
    // 启动条件公式弹窗向父页面传参的关键字
    private static final String CustParamKey_FORMULA = "formula";

    // 启动条件弹窗的回调标识
    private static final String ActionId_SET_START_CONDITION = "setStartCondition";

    @Override
    public void initialize() {
        super.initialize();
        // 按钮监听
        this.addClickListeners(new String[]{Btn_OK, Key_START_CONDITION});
    }

    /**
     * 注册监听器
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // F7基础资料过滤监听
        BasedataEdit accountView = this.getControl(Key_BILL_ACCOUNTVIEW);
        // The lookup filter is only attached when the account-view control exists on the form.
        if (accountView != null) {
            accountView.addBeforeF7SelectListener(this);
        }
    }

    /**
     * 点击事件
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control ctl = (Control) evt.getSource();

        String ctlKey = ctl.getKey();
        switch (ctlKey) {
            case Btn_OK:
                DynamicObjectCollection accountView = (DynamicObjectCollection) this.getModel().getValue(Key_BILL_ACCOUNTVIEW);
                // With more than 10 account views the method returns after the tip, so nothing is
                // returned and the dialog stays open for correction.
                if (accountView.size() > 10){
                    this.getView().showTipNotification(ResManager.loadKDString("科目数量应小于或等于10。", "IDIGeneralLegalPlugin_0", "data-idi-formplugin", new Object[0]));
                    return;
                }
                // Data goes back to the parent before the dialog closes; the parent reads it as
                // GeneralLedger JSON.
                String returnData = getReturnData();
                this.getView().returnDataToParent(returnData);
                this.getView().close();
                break;
            case Key_START_CONDITION:
                showStartConditionForm();
                break;
        }
    }

    /**
     * Reads each model field and copies the ids and numbers found into a new GeneralLedger,
     * leaving unset parts at their defaults, then serializes it to JSON.
     */
    private String getReturnData() {
        // 数据
        GeneralLedger generalLedger = new GeneralLedger();
        // 账簿类型
        DynamicObject bookType = (DynamicObject) this.getModel().getValue(Key_BILL_BOOKTYPE);
        if (bookType != null) {
            // The primary key is cast to Long, so the book type's key must be a Long.
            generalLedger.setBookTypeId((Long) bookType.getPkValue());
            generalLedger.setBookTypeNumber(bookType.getString("number"));
        }
        // 会计科目
        DynamicObject account = (DynamicObject) this.getModel().getValue(Key_BILL_ACCOUNT);
        if (account != null) {
            generalLedger.setAccountId((Long) account.getPkValue());
            generalLedger.setAccountNumber(account.getString("number"));
            // The dotted path reads the number of the account table that the chosen account refers
            // to.
            generalLedger.setAccountTableNumber(account.getString("accounttable.number"));
        }
        // 核算科目
        DynamicObjectCollection accountViews = (DynamicObjectCollection) this.getModel().getValue(Key_BILL_ACCOUNTVIEW);
        // A null or empty account-view selection leaves the id list and both maps unset.
        if (CollectionUtils.isNotEmpty(accountViews)) {
            List<Long> accountViewIds = new ArrayList<>(accountViews.size());
            Map<String, List<String>> tableToAccountMap = new HashMap<>(accountViews.size());
            Map<String, List<String>> orgToAccountMap = new HashMap<>(accountViews.size());
            for (DynamicObject accountViewRow : accountViews) {
                // Each multi-select row wraps the selected base data under fbasedataid, so the
                // real account view is read from there.
                DynamicObject accountView = accountViewRow.getDynamicObject("fbasedataid");
                Long id = accountView.getLong("id");
                String number = accountView.getString("number");
                String accountTableNumber = accountView.getString("accounttable.number");
                String createOrgNumber = accountView.getString("createorg.number");

                // Account numbers are grouped by table number, e.g. views A1 and A2 in table T1
                // and A3 in T2 give {T1: [A1, A2], T2: [A3]}; the org map below groups the same
                // numbers by creating org.
                List<String> numberList = tableToAccountMap.computeIfAbsent(accountTableNumber, k -> new ArrayList<>(3));
                numberList.add(number);

                accountViewIds.add(id);

                List<String> orgNumberList = orgToAccountMap.computeIfAbsent(createOrgNumber, k -> new ArrayList<>(3));
                orgNumberList.add(number);
            }
            generalLedger.setAccountViewIds(accountViewIds);
            generalLedger.setTableToAccountMap(tableToAccountMap);
            generalLedger.setOrgToAccountMap(orgToAccountMap);
        }

        // 币别
        // 法律分析不分币别
        generalLedger.setCurrencyId(0l);

        // 组织字段
        String orgField = (String) this.getModel().getValue(Key_BILL_ORG);
        // Holds the combo value chosen from getSrcFieldItems, either a bare field name or
        // entry.field; null when nothing is chosen.
        generalLedger.setOrgField(orgField);

        // 分录字段
        String srcField = (String) this.getModel().getValue(Key_BILL_SRCFIELD);
        generalLedger.setFieldNumber(srcField);

        // 科目维度
        DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue(Key_BILL_ASSTACTTYPE);
        if (dynamicObject != null) {
            // The flexfield also drives the account-view lookup filter in beforeF7Select.
            Long pkValue = (Long) dynamicObject.getPkValue();
            String flexfield = dynamicObject.getString("flexfield");
            generalLedger.setAsstactTypeId(pkValue);
            generalLedger.setAsstactTypeFlexField(flexfield);
            generalLedger.setAsstactTypeNumber(dynamicObject.getString("number"));
        }

        // 启动条件
        String startConditionJson = (String) this.getModel().getValue(Key_START_CONDITION_JSON);
        // A null or empty JSON means no start condition, and the field is left unset.
        if (startConditionJson != null && !startConditionJson.isEmpty()) {
            generalLedger.setStartCondition(IDIJSONUtils.cast(startConditionJson, IDICondition.class));
        }

        // The whole configuration is handed to the parent as one JSON string.
        return IDIJSONUtils.toJsonString(generalLedger);
    }

    /**
     * 新建数据后
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 初始化字段列表
        this.initSrcField();

        // 填充字段
        this.fillField();
    }

    /**
     * 填充字段
     */
    private void fillField() {
        // 参数
        String detailConfig = (String) this.getView().getFormShowParameter().getCustomParam(CustomParam_DETAIL_CONFIG);
        // Without a detailConfig parameter the form stays empty apart from the combo lists.
        if (StringUtils.isNotEmpty(detailConfig)) {
            GeneralLedger generalLedger = IDIJSONUtils.cast(detailConfig, GeneralLedger.class);
            this.getModel().setValue(Key_BILL_ORG, generalLedger.getOrgField());
            // MulAccountHelper resolves ids from the saved configuration, and base-data fields are
            // set by id.
            this.getModel().setValue(Key_BILL_BOOKTYPE, MulAccountHelper.achieveBookTypeId(generalLedger));
            this.getModel().setValue(Key_BILL_ACCOUNT, MulAccountHelper.achieveAccountId(generalLedger));
            this.getModel().setValue(Key_BILL_SRCFIELD, generalLedger.getFieldNumber());
           // The dimension is assigned before the account views; propertyChanged clears the
           // account views whenever the dimension changes.
           this.getModel().setValue(Key_BILL_ASSTACTTYPE, MulAccountHelper.achieveAsstactTypeId(generalLedger));

            List<Long> accountViewIds = MulAccountHelper.achieveAccountIds(generalLedger);
            // The multi-select account-view field takes its ids as an Object array.
            Object[] ids = accountViewIds.toArray();
            this.getModel().setValue(Key_BILL_ACCOUNTVIEW, ids);


            IDICondition startCondition = generalLedger.getStartCondition();
            if (startCondition != null) {
                String entityNumber = (String) getView().getFormShowParameter().getCustomParam(CustParamKey_ENTITY_NUMBER);
                // The restored condition is translated against the calling entity, used as both
                // source and target entity, before its description is built.
                ExpressionTranslator.tranFilterCondition(startCondition, entityNumber, entityNumber, "", false, false, "");
                // 将条件表达式转换为中文描述
                String exprTran= getExprDesc(startCondition);

                this.getModel().setValue(Key_START_CONDITION, exprTran);
                // The JSON is written after translation, so the hidden field holds the translated
                // condition and not the raw saved text.
                this.getModel().setValue(Key_START_CONDITION_JSON, IDIJSONUtils.toJsonString(startCondition));
            }

        }
    }

    /**
     * 绑定数据完成后
     */
    @Override
    public void afterBindData(EventObject e) {
        // Only delegates to the base class; no extra binding is done here.
        super.afterBindData(e);
    }

    /**
     * 监听基础资料F7查找事件
     *
     * @param beforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        // The lookup's show parameter is cast to ListShowParameter so its list filter can be
        // replaced.
        ListFilterParameter listFilterParameter = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter();
        if (Key_BILL_ACCOUNTVIEW.equals(fieldKey)) {
            DynamicObject asstactType = (DynamicObject) this.getModel().getValue(Key_BILL_ASSTACTTYPE);
            if (asstactType != null) {
                // Only account views whose check-item entry has an auxiliary item with the chosen
                // dimension's flexfield are listed.
                QFilter qFilter = new QFilter("checkitementry.asstactitem.flexfield", "=", asstactType.getString("flexfield"));
                listFilterParameter.setFilter(qFilter);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择“核算维度”。", "IDIGeneralLegalPlugin_1", "data-idi-formplugin", new Object[0]));
                // Without a dimension the lookup is cancelled, so account views can only be picked
                // after a dimension is chosen.
                beforeF7SelectEvent.setCancel(true);
            }
        }
    }

    /**
     * 监听单据属性改变事件
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        IDataModel model = this.getModel();
        String key = e.getProperty().getName();
        // Only the first entry of the change set is read; it is used to detect a cleared
        // condition.
        Object newValue = e.getChangeSet()[0].getNewValue();
        // Changes clear the fields that depend on them: a changed account-view set clears the
        // account, and a changed dimension clears the account views.
        if (Key_BILL_ACCOUNTVIEW.equals(key)) {
            // 核算科目 改变，清除会计科目
            model.setValue(Key_BILL_ACCOUNT, null);
        } else if (Key_BILL_ASSTACTTYPE.equals(key)) {
            // 核算维度 改变，清除核算科目
            model.setValue(Key_BILL_ACCOUNTVIEW, null);
        } else if (Key_START_CONDITION.equals(key)) {
            // 如果清除了表达式（没有值），就清除隐藏域中的表达式
            if (StringUtils.isEmpty((String) newValue)) {
                // Clearing the text also drops the JSON, so getReturnData then returns no start
                // condition.
                model.setValue(Key_START_CONDITION_JSON, null);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

        super.closedCallBack(closedCallBackEvent);

        String actionId = closedCallBackEvent.getActionId();
        Object result = closedCallBackEvent.getReturnData();

        // Only the condition dialog's callback is handled; any other action id is ignored.
        if (ActionId_SET_START_CONDITION.equals(actionId)) {
            receiveStartCondition((String) result);
        }
    }

    /**
     * 初始化字段列表
     */
    private void initSrcField() {
        // Both combos get the same item list, so org and source fields offer identical choices.
        List<ComboItem> srcFieldItems = this.getSrcFieldItems();

        // 目标字段
        for (String key : new String[]{Key_BILL_SRCFIELD, Key_BILL_ORG}) {
            // Assumes both combo controls exist on the form.
            ComboEdit combo = this.getControl(key);
            combo.setComboItems(srcFieldItems);
        }
    }

    /**
     * 获取字段列表
     *
     * @return List<ComboItem>
     */
    private List<ComboItem> getSrcFieldItems() {
        // 入参：实体编码
        String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam(CustParamKey_ENTITY_NUMBER);
        List<ComboItem> currColl = new ArrayList<>();
        if (StringUtils.isNotEmpty(entityNumber)) {
            // Filter columns come from EntityTypeUtil, and the loop below adds header base-data
            // fields to them.
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
            EntityTypeUtil helper = new EntityTypeUtil();
            List<Map<String, Object>> cols = helper.getFilterColumns(entityType, true);

            // 增加表头中类型是基础资料的字段
            for (IDataEntityProperty property : entityType.getAllFields().values()) {
                // Only fields whose direct parent is the entity itself are added, so the while
                // loop below does not run for them and parentEntry ends up holding just the entity
                // name.
                if (property instanceof BasedataProp && property.getParent().getName().equals(entityNumber)) {
                    Map<String, Object> col = new HashMap<>(10);
                    List<String> parentEntry = new ArrayList<>(10);
                    List<String> parentCaption = new ArrayList<>(10);
                    parentCaption.add(property.getDisplayName().toString());

                    IDataEntityType parent = property.getParent();
                    while (!entityNumber.equals(parent.getName())) {
                        parentEntry.add(0, parent.getName());

                        parentCaption.add(0, parent.getDisplayName().toString());
                        parent = parent.getParent();
                        if (parent == null) {
                            break;
                        }
                    }

                    // An empty path with a non-null parent records the parent's name as the entry,
                    // which for header fields is the entity number.
                    if (CollectionUtils.isEmpty(parentEntry) && parent != null) {
                        parentEntry.add(parent.getName());
                    }

                    // Entry path and caption are joined with dots, e.g. entries [e1, e2] give
                    // "e1.e2" and captions [E1, E2, Field] give "E1.E2.Field".
                    col.put("entryEntity", String.join(".", parentEntry));
                    col.put("fieldName", property.getName());
                    col.put("fieldCaption", String.join(".", parentCaption));

                    cols.add(col);
                }
            }

            // 整理列表
            currColl = createComboItem(entityNumber, cols);
        }

        return currColl;
    }

    /**
     * Turns column maps into combo items whose value is the bare field name for header fields and
     * "entry.field" otherwise, e.g. entry "entryentity" with field "amount" gives
     * "entryentity.amount"; returns null for a null list.
     */
    private List<ComboItem> createComboItem(String entityNumber, List<Map<String, Object>> listNodes) {
        if (listNodes == null) {
            return null;
        }

        List<ComboItem> list = new ArrayList<>(listNodes.size());
        for (Map<String, Object> map : listNodes) {
            String entryEntity = (String) map.get("entryEntity");
            String fieldName = (String) map.get("fieldName");
            String fieldCaption = (String) map.get("fieldCaption");

            LocaleString localeString = new LocaleString();
            localeString.setLocaleValue(fieldCaption);

            String value = fieldName;
            // An empty entry or one equal to the entity number marks a header field, which keeps
            // the bare field name.
            if (StringUtils.isEmpty(entryEntity) || entityNumber.equals(entryEntity)) {
            } else {
                value = entryEntity + "." + fieldName;
            }
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(localeString);
            comboItem.setValue(value);
            list.add(comboItem);
        }

        return list;
    }

    /**
     * Sends the current condition JSON (possibly null) and the entity number to a modal editor;
     * its result comes back through closedCallBack under ActionId_SET_START_CONDITION.
     */
    private void showStartConditionForm() {
        String sourceBill = (String) this.getView().getFormShowParameter().getCustomParam(CustParamKey_ENTITY_NUMBER);
        String conditionJson = (String) this.getModel().getValue(Key_START_CONDITION_JSON);

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("idi_condition_edit");
        showParameter.getCustomParams().put(CustParamKey_FORMULA, conditionJson);
        showParameter.getCustomParams().put(CustParamKey_ENTITY_NUMBER, sourceBill);
        showParameter.setCloseCallBack(new CloseCallBack(this, ActionId_SET_START_CONDITION));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * 接收启动条件表达式
     *
     * @param result 启动条件表达式
     */
    private void receiveStartCondition(String result) {
        // An empty result, such as a dialog closed without confirming, leaves the existing
        // condition unchanged.
        if (!StringUtils.isEmpty(result)) {
            IDICondition condition = IDIJSONUtils.cast(result, IDICondition.class);
            if (condition != null) {
                // 将条件表达式转换为中文描述
                String exprTran= getExprDesc(condition);
                this.getModel().setValue(Key_START_CONDITION, exprTran);
                // The raw returned JSON is stored as is, not re-serialized from the parsed
                // condition.
                this.getModel().setValue(Key_START_CONDITION_JSON, result);
            }
        }
    }
    /**
     * Chooses display text in this order: the hand-written description, then the translated
     * expression, then the raw expression; a null condition gives "".
     */
    private String getExprDesc(IDICondition condition){
        if (condition==null)
            return "";

        // 自定义描述
        String handDesc=condition.getDescription() != null ? condition.getDescription().toString() : "";
        if (StringUtils.isNotEmpty(handDesc))
            return handDesc;

        return StringUtils.isNotEmpty(condition.getExprTran())?condition.getExprTran():condition.getExpression();
    }

}
