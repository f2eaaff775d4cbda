/*
 * Edits a keyword detection setup and returns it to the parent form as KeywordConfig JSON. Each
 * grid row pairs one text field of a target entity with one or more keyword libraries, and the
 * form also holds detected and not-detected messages plus an optional start condition. On open,
 * custom parameters fill the field dropdown, and a passed config rebuilds the rows and the
 * condition. afterAddRow gives every new row a Uuid16 id, which validate requires. The start
 * condition is edited in a child form and comes back through closedCallBack, where it is stored
 * twice: as display text in startcondition and as JSON in startcondition_json.
 */
package kd.data.idi.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;
import kd.data.idi.data.IDICondition;
import kd.data.idi.data.KeywordConfig;
import kd.data.idi.data.KeywordConfigItem;
import kd.data.idi.engine.SchemaExecutorLogger;
import kd.data.idi.util.IDIJSONUtils;
import kd.data.idi.util.IDIStringUtils;
import kd.data.idi.util.TranFormulaHelper;

public class IDIKeyWordFormPlugin extends AbstractFormPlugin {
    private static final String BTN_OK = "btnok";
    /**
     * Custom parameter names the parent form passes in through the show parameter.
     */
    private static final String CustomParam_DETAIL_CONFIG = "detailConfig";
    private static final String CustomParam_ENTITY_NUMBER = "entitynumber";
    private static final String CustomParam_ONLYHEADFIELD = "onlyheadfield";
    private static final String FIELD = "field";
    private static final String HASKEYWORDTEXT = "haskeywordtext";
    private static final String NOTHASKEYWORDTEXT = "nothaskeywordtext";
    private static final String KEYWORDENTRY = "keywordentry";
    private static final String KEYWORDF7 = "keyword";
    private static final String KEYWORD_ID = "keyword_id";
    private static final String BTN_COPY = "btn_copy";
    private static final String TOOLBAR = "advcontoolbarap";

    private static final String KEY_NUMBER = "number";

    private static final String KEY_ID = "id";
    private static final String KEY_STARTCONDITION = "startcondition";

    /**
     * Holds the condition as JSON for re-editing and for getReturnData; startcondition itself only
     * carries display text.
     */
    private static final String KEY_STARTCONDITION_JSON = "startcondition_json";

    /**
     * Ties the condition editor's close event to this form's handling in closedCallBack.
     */
    private static final String ActionId_SET_START_CONDITION = "setStartCondition";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // A click on the start condition field opens the condition editor; toolbar item clicks
        // route the copy button to itemClick.
        this.addClickListeners(new String[]{BTN_OK, KEY_STARTCONDITION});
        this.addItemClickListeners(new String[]{TOOLBAR});
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Copy uses only the first selected row, even when several are selected. The new row gets
        // its own id from afterAddRow, so keyword_id is not copied.
        if (BTN_COPY.equalsIgnoreCase(evt.getItemKey())) {
            IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
            int[] rowIndexs = proxy.getEntryState(KEYWORDENTRY).getSelectedRows();
            if (rowIndexs.length > 0) {
                IDataModel model = this.getModel();
                int rowIndex = model.createNewEntryRow(KEYWORDENTRY);
                model.setValue(FIELD, model.getValue(FIELD, rowIndexs[0]), rowIndex);
                // Libraries are set after the field because a field change clears that row's
                // libraries in propertyChanged.
                model.setValue(KEYWORDF7, model.getValue(KEYWORDF7, rowIndexs[0]), rowIndex);
            } else {
                getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "IDIKeyWordFormPlugin_6",
                    "data-idi-formplugin", new Object[0]));
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //初始化字段下拉框字段
        String entityNumber = (String)getView().getFormShowParameter().getCustomParam(CustomParam_ENTITY_NUMBER);
        String onlyHeadField = (String)getView().getFormShowParameter().getCustomParam(CustomParam_ONLYHEADFIELD);
        String detailConfig = (String)getView().getFormShowParameter().getCustomParam(CustomParam_DETAIL_CONFIG);
        // The dropdown is filled only when an entity number is given. The head-only flag is true
        // only if the parameter parses as true; blank or other text gives false.
        if (StringUtils.isNotEmpty(entityNumber)) {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
            EntityTypeUtil helper = new EntityTypeUtil();
            List<Map<String, Object>> cols =
                helper.getFilterColumns(entityType, !StringUtils.isBlank(onlyHeadField) && Boolean.parseBoolean(onlyHeadField));
            List<ComboItem> comboItems = createComboItem(entityType, cols);
            // createComboItem returns null only when getFilterColumns returned null, and in that
            // case the dropdown keeps its design-time items.
            if (comboItems != null) {
                ComboEdit comboEdit = (ComboEdit)getControl(FIELD);
                comboEdit.setComboItems(comboItems);
            }
        }
        if (StringUtils.isNotEmpty(detailConfig)) {
            IDataModel dataModel = getModel();
            KeywordConfig keyWordConfig = IDIJSONUtils.cast(detailConfig, KeywordConfig.class);
            dataModel.setValue(HASKEYWORDTEXT, keyWordConfig.getLocalDetectedText());
            dataModel.setValue(NOTHASKEYWORDTEXT, keyWordConfig.getLocalNotDetectedText());
            List<KeywordConfigItem> list = keyWordConfig.getItems();
            for (KeywordConfigItem ruleConfig : list) {
                // createNewEntryRow fires afterAddRow, which assigns a fresh id. That id is then
                // overwritten with the saved item id, so row ids stay stable across edits.
                int rowIndex = getModel().createNewEntryRow(KEYWORDENTRY);
                getModel().setValue(FIELD, ruleConfig.getPropertyName(), rowIndex);
                List<Long> keywordLibraryIds = ruleConfig.getKeywordLibraryIds();
                Object[] ids;
                // A null or empty id list becomes an empty array, so the multi-select is set to
                // nothing rather than left untouched.
                if (keywordLibraryIds != null && !keywordLibraryIds.isEmpty()) {
                    ids = keywordLibraryIds.toArray();
                } else {
                    ids = new Object[] {};
                }
                getModel().setValue(KEYWORDF7, ids, rowIndex);
                getModel().setValue(KEYWORD_ID, ruleConfig.getItemId(), rowIndex);
            }
            // The readable text goes to the visible field, and the JSON is kept so the editor can
            // reopen it and getReturnData can return it.
            IDICondition condition = keyWordConfig.getStartCondition();
            if (condition != null) {
                String exprTran = getExprDesc(condition);
                getModel().setValue(KEY_STARTCONDITION, exprTran);
                getModel().setValue(KEY_STARTCONDITION_JSON, IDIJSONUtils.toJsonString(condition));

            }
            
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        //多语言转译
        try {
            // Parses the config a second time so TranFormulaHelper can translate the condition for
            // the current language. Only the display text is replaced; the stored JSON stays as it
            // was.
            String detailConfig = (String)getView().getFormShowParameter().getCustomParam(CustomParam_DETAIL_CONFIG);
            String entityNumber = (String)getView().getFormShowParameter().getCustomParam(CustomParam_ENTITY_NUMBER);
            if (StringUtils.isNotEmpty(detailConfig)) {
                KeywordConfig keyWordConfig = IDIJSONUtils.cast(detailConfig, KeywordConfig.class);
                IDICondition condition = keyWordConfig.getStartCondition();
                if (condition != null) {
                    TranFormulaHelper.tranFormula(condition, entityNumber, new FormShowParameter());
                    getModel().setValue(KEY_STARTCONDITION, getExprDesc(condition));
                    getView().updateView("contentpanel");
                }
            }
        } catch (Exception ignore) {
            SchemaExecutorLogger.info("IDI multi-language exception" + Arrays.toString(ignore.getStackTrace()));
        }

    }

    /**
     * Builds dropdown items from the filter columns, keeping only those of type text. A head
     * field's value is its bare name. An entry field is prefixed with its entry name, and a
     * subentry field with its parent entry and subentry, for example field f1 in subentry se under
     * entry e gives e.se.f1.
     */
    private List<ComboItem> createComboItem(MainEntityType entityType, List<Map<String, Object>> listNodes) {
        if (listNodes == null) {
            return null;
        }
        List<ComboItem> list = new ArrayList<>(listNodes.size());
        String entityNumber = entityType.getName();
        Map<String, EntityType> entityTypeMap = entityType.getAllEntities();
        for (Map<String, Object> map : listNodes) {
            // A missing type fails the comparison, so that column is skipped.
            if (!"text".equalsIgnoreCase((String)map.get("type"))) {
                continue;
            }
            String entryEntity = (String)map.get("entryEntity");
            String fieldName = (String)map.get("fieldName");
            String fieldCaption = (String)map.get("fieldCaption");
            LocaleString localeString = new LocaleString();
            localeString.setLocaleValue(fieldCaption);
            String value = fieldName;
            // An entryEntity equal to the main entity's own name is treated like a head field.
            if (!StringUtils.isEmpty(entryEntity) && !entityNumber.equals(entryEntity)) {
                EntityType entryType = entityTypeMap.get(entryEntity);
                if (entryType instanceof SubEntryType) {
                    value = entryType.getParent().getName() + "." + entryEntity + "." + fieldName;
                } else {
                    value = entryEntity + "." + fieldName;
                }
            }
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(localeString);
            comboItem.setValue(value);
            list.add(comboItem);
        }
        return list;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        // The dialog closes only after validation passes. validate may delete empty rows before
        // getReturnData reads the grid.
        if (BTN_OK.equals(control.getKey())) {
            if (validate()) {
                String returnData = getReturnData();
                getView().returnDataToParent(returnData);
                getView().close();
            }
        } else if (KEY_STARTCONDITION.equals(control.getKey())) {
            // The current JSON is passed so the editor opens prefilled; its result arrives in
            // closedCallBack under the setStartCondition action id.
            String conditionJson = (String)getModel().getValue(KEY_STARTCONDITION_JSON);
            String entityNumber = (String)getView().getFormShowParameter().getCustomParam(CustomParam_ENTITY_NUMBER);
            //打开条件编辑界面
            IDIConditionEdit.openCondition(conditionJson, entityNumber, ActionId_SET_START_CONDITION, this);
        }
    }

    /**
     * Turns the grid and texts into KeywordConfig JSON. Each row becomes one item holding its id,
     * field name and library ids. A row without libraries leaves its id list unset.
     */
    private String getReturnData() {
        KeywordConfig keywordConfig = new KeywordConfig();

        IDataModel dataModel = getModel();

        OrmLocaleValue localDetectedText = (OrmLocaleValue)dataModel.getValue(HASKEYWORDTEXT);
        LocaleString localHasText = IDIStringUtils.ormLocaleToLocate(localDetectedText);
        String hasKeyWordText = localHasText.toString();

        OrmLocaleValue localNotDetectedText = (OrmLocaleValue)dataModel.getValue(NOTHASKEYWORDTEXT);
        LocaleString localNotHasText = IDIStringUtils.ormLocaleToLocate(localNotDetectedText);
        String notHasKeyWordText = localNotHasText.toString();

        // Empty messages fall back to the default detected and not-detected texts, so the returned
        // config always carries both.
        localHasText = StringUtils.isEmpty(hasKeyWordText)
            ? new LocaleString(
                ResManager.loadKDString("存在异常敏感词", "IDIKeyWordFormPlugin_2", "data-idi-formplugin", new Object[0]))
            : localHasText;
        localNotHasText = StringUtils.isEmpty(notHasKeyWordText)
            ? new LocaleString(
                ResManager.loadKDString("不存在异常敏感词", "IDIKeyWordFormPlugin_3", "data-idi-formplugin", new Object[0]))
            : localNotHasText;

        keywordConfig.setLocalDetectedText(localHasText);
        keywordConfig.setLocalNotDetectedText(localNotHasText);
        int rowCount = dataModel.getEntryRowCount(KEYWORDENTRY);
        List<KeywordConfigItem> list = new ArrayList<>(rowCount);
        for (int i = 0; i < rowCount; i++) {
            DynamicObjectCollection keywordsCol = (DynamicObjectCollection)dataModel.getValue(KEYWORDF7, i);
            String rowID = (String)dataModel.getValue(KEYWORD_ID, i);
            String property = (String)dataModel.getValue(FIELD, i);
            KeywordConfigItem item = new KeywordConfigItem();
            item.setItemId(rowID);
            item.setPropertyName(property);
            if (keywordsCol != null && !keywordsCol.isEmpty()) {
                List<Long> keywordLibraryIds = new ArrayList<>(keywordsCol.size());
                for (DynamicObject keywordObj : keywordsCol) {
                    // Reads the property at index 1 of each multi-select element as the library
                    // object and collects its id.
                    keywordLibraryIds.add(((DynamicObject)keywordObj.get(1)).getLong(KEY_ID));
                }
                item.setKeywordLibraryIds(keywordLibraryIds);
            }

            list.add(item);
        }

        keywordConfig.setItems(list);

        // The condition is included only while the hidden JSON is non-empty. Clearing the display
        // text empties it through propertyChanged.
        String condition = (String)getModel().getValue(KEY_STARTCONDITION_JSON);
        if (StringUtils.isNotEmpty(condition)) {
            keywordConfig.setStartCondition(IDIJSONUtils.cast(condition, IDICondition.class));
        }
        return IDIJSONUtils.toJsonString(keywordConfig);
    }

    /**
     * Checks the rows one at a time. A row with libraries but no field fails, as does a row with a
     * field but no libraries. A row with neither is marked for deletion, and a field used twice
     * fails. Marked rows are deleted before the final check, so with three rows where only row 1
     * is empty, row 1 is removed and validation passes with two rows.
     */
    private boolean validate() {
        IDataModel dataModel = getModel();
        int rowCount = dataModel.getEntryRowCount(KEYWORDENTRY);
        if (rowCount <= 0) {
            getView().showErrorNotification(ResManager.loadKDString("请配置敏感词库。", "IDIKeyWordFormPlugin_5",
                "data-idi-formplugin", new Object[0]));
            return false;
        }

        Set<String> propertySet = new HashSet<>();
        List<Integer> emptyList = new ArrayList<>();

        for (int i = 0; i < rowCount; i++) {
            DynamicObjectCollection keywordsCol = (DynamicObjectCollection)dataModel.getValue(KEYWORDF7, i);
            String rowID = (String)dataModel.getValue(KEYWORD_ID, i);
            String property = (String)dataModel.getValue(FIELD, i);
            // Every row is expected to carry an id from afterAddRow or from the loaded config; a
            // missing id throws instead of showing a message.
            Objects.requireNonNull(rowID);
            boolean keyWordIsNull = keywordsCol == null || keywordsCol.isEmpty();
            boolean propertyIsNull = StringUtils.isEmpty(property);

            if (!keyWordIsNull && propertyIsNull) {
                getView().showErrorNotification(ResManager.loadKDString("请选择检测字段。", "IDIKeyWordFormPlugin_0",
                    "data-idi-formplugin", new Object[0]));
                return false;
            }
            if (keyWordIsNull && !propertyIsNull) {
                getView().showErrorNotification(ResManager.loadKDString("请选择“敏感词库”。", "IDIKeyWordFormPlugin_1",
                    "data-idi-formplugin", new Object[0]));
                return false;
            }
            if (keyWordIsNull) {
                emptyList.add(i);
            }
            // Set.add returns false on a repeat, which detects a duplicate field in a single pass.
            if (!propertyIsNull && !propertySet.add(property)) {
                getView().showErrorNotification(ResManager.loadKDString("“检测字段”重复。", "IDIKeyWordFormPlugin_4",
                    "data-idi-formplugin", new Object[0]));
                return false;
            }

        }

        int[] emptyRowIndexs = new int[emptyList.size()];
        for (int i = 0; i < emptyList.size(); i++) {
            emptyRowIndexs[i] = emptyList.get(i);
        }
        dataModel.deleteEntryRows(KEYWORDENTRY, emptyRowIndexs);
        // If every row was empty, all of them have already been deleted here and the form reports
        // that no library is configured.
        if (emptyRowIndexs.length == rowCount) {
            getView().showErrorNotification(ResManager.loadKDString("请配置敏感词库。", "IDIKeyWordFormPlugin_5",
                    "data-idi-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        // Runs for every row added to the keyword grid, whether added by the user, by the copy
        // button or by afterCreateNewData.
        if (KEYWORDENTRY.equals(e.getEntryProp().getName())) {
            IDataModel dataModel = getModel();
            for (RowDataEntity row : e.getRowDataEntities()) {
                dataModel.setValue(KEYWORD_ID, Uuid16.create().toString(), row.getRowIndex());
            }

        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // Changing a row's field clears that row's libraries, taking the row index from the first
        // change entry.
        if (FIELD.equals(propertyName)) {
            ChangeData[] changeData = e.getChangeSet();
            getModel().setValue(KEYWORDF7, null, changeData[0].getRowIndex());
        } else if (KEY_STARTCONDITION.equals(propertyName)) {
            // Clearing the display text also clears the hidden JSON so the condition is dropped on
            // return. A non-empty edit leaves the JSON unchanged.
            Object newValue = e.getChangeSet()[0].getNewValue();
            if (StringUtils.isEmpty((String)newValue)) {
                getModel().setValue(KEY_STARTCONDITION_JSON, "");
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        String result = (String)closedCallBackEvent.getReturnData();
        // Acts only on the condition editor's action id with a non-empty result. The raw result
        // string is stored as the JSON, and its description becomes the display text.
        if (ActionId_SET_START_CONDITION.equals(actionId) && !StringUtils.isEmpty(result)) {
            IDICondition condition = IDIJSONUtils.cast(result, IDICondition.class);
            if (condition != null) {
                String exprTran = getExprDesc(condition);
                getModel().setValue(KEY_STARTCONDITION, exprTran);
                getModel().setValue(KEY_STARTCONDITION_JSON, result);

            }
        }
    }

    /**
     * Picks the text to show for a condition: the description first, then the translated
     * expression, then the raw expression. For example, with a null description and an empty
     * translation it returns getExpression().
     */
    private String getExprDesc(IDICondition condition) {
        if (condition == null) {
            return "";
        }
        String handDesc = condition.getDescription() != null ? condition.getDescription().toString() : "";
        if (StringUtils.isNotEmpty(handDesc)) {
            return handDesc;
        }
        return StringUtils.isNotEmpty(condition.getExprTran()) ? condition.getExprTran() : condition.getExpression();
    }

}
