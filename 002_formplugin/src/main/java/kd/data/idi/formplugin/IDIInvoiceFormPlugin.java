/*
 * Drives a modal editor for the invoice-check configuration of one source bill. The caller passes
 * the bill's entity number, an analysis mode and any existing InvoiceConfig as JSON custom
 * parameters, and afterCreateNewData spreads that JSON over nine fixed check rows in
 * prepare_entryentity, a grid of custom check items in itementry and several header fields. Each
 * custom item keeps its full settings as JSON in a hidden column, and a right-hand panel shows one
 * item at a time; entryRowClick writes the panel back into the previously selected row before
 * loading the clicked one, tracking that row in the page cache keys currow and deleteMark.
 * Condition, point-deduction and parameter sub-forms open modally and report back through
 * closedCallBack by action id. Pressing OK saves the open panel, runs validate, and only if it
 * passes serializes everything into a fresh InvoiceConfig and returns that JSON to the parent
 * view.
 */
package kd.data.idi.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.bos.util.StringUtils;
import kd.data.idi.data.AnalysisMode;
import kd.data.idi.data.CustomInvoiceParam;
import kd.data.idi.data.DeductionGradeConfig;
import kd.data.idi.data.IDICondition;
import kd.data.idi.data.InvoiceCheckItemType;
import kd.data.idi.data.InvoiceConfig;
import kd.data.idi.data.InvoiceConfigCustom;
import kd.data.idi.data.InvoiceDecisionRule;
import kd.data.idi.engine.ParamFactory;
import kd.data.idi.engine.SchemaExecutorLogger;
import kd.data.idi.util.IDIJSONUtils;
import kd.data.idi.util.IDIStringUtils;
import kd.data.idi.util.TranFormulaHelper;

/**
 * 票据检查项配置编辑插件
 */
public class IDIInvoiceFormPlugin extends AbstractFormPlugin
    implements RowClickEventListener, TreeNodeClickListener {
  /**
   * Keys of controls, fields, custom parameters and operations on this form; they must match the
   * form metadata exactly, because every read and write below addresses the model and view through
   * these strings.
   */
  private static final String KEY_CONTROL_ITEMENTRY = "itementry";
  private static final String KEY_CONTROL_ADDITEM = "additem";
  private static final String KEY_CONTROL_OK = "btnok";
  private static final String KEY_CONTROL_PANEL = "configpanel";
  private static final String KEY_FIELD_COMPLETEDOFSTAMP = "iscompletedofstamp";
  private static final String KEY_FIELD_FROMDATE = "fromdate";
  private static final String KEY_FIELD_FROMDATEFIELD = "fromdatefield";
  private static final String KEY_FIELD_COMPANYFIELD = "companyfield";
  private static final String KEY_FIELD_INVOICETYPE_TXT = "invoicetype_txt";
  private static final String KEY_FIELD_CUSTOMCONFIGJSON = "customconfigjson";
  private static final String KEY_FIELD_INVOICETYPE = "invoicetype";
  private static final String KEY_FIELD_CHECKNAME = "checkname";
  private static final String KEY_PARAMETER_ENTITYNUMBER = "entitynumber";
  private static final String KEY_PARAMETER_DETAILCONFIG = "detailConfig";
  private static final String KEY_PARAMETER_ONLYHEADFIELD = "onlyheadfield";
  private static final String KEY_OPERATE_DELETEENTRY = "deleteentry";
  private static final String KEY_OPERATE_NEWRULEENTRY = "newruleentry";
  /**
   * Custom parameter names and action ids shared with the condition-edit form: treenodes carries
   * the serialized field tree and formula carries the current condition JSON. "rule" is both the
   * rule column key used in click and the action id used in closedCallBack.
   */
  private static final String CustParamKey_TreeNodes = "treenodes";
  private static final String Key_RULE = "rule";
  private static final String Key_RULE_JSON = "rulejson";
  private static final String Key_RULE_LIST = "rulelist";
  private static final String FormId_IDI_CONDITION_EDIT = "idi_condition_edit";
  private static final String CustParamKey_FORMULA = "formula";
  private static final String ActionId_RULE = "rule";
  private static final String Key_TITLE = "title";
  private static final String Key_SHOWWORDS = "showwords";
  private static final String Key_ISPASS = "ispass";
  private static final String Key_STATUS = "status";

  /**
   * ocrinvoicecondition shows the readable OCR check condition, ocrinvoicejson holds its full
   * IDICondition JSON, and setOcrInvoiceCondition is the close-callback action id for the editor
   * that changes them.
   */
  private static final String KEY_OCRINVOICECONDITION = "ocrinvoicecondition";
  private static final String KEY_OCRINVOICEJSON = "ocrinvoicejson";
  private static final String SET_OCR_INVOICE_CONDITION = "setOcrInvoiceCondition";
  /**
   * Map from invoice-type combo value to caption, built from the invoicetype combo's own items; it
   * supplies the display text of a custom item whose check name is empty and is rebuilt each time
   * such a text is set.
   */
  private Map<String, String> InvoiceTypeMap = null;

  /**
   * Custom parameter with the analysis mode; when it equals AnalysisMode.NOSCORE, ignoring case,
   * every preset deduction percentage is loaded as 0 and both percentage columns are hidden.
   */
  private static final String Key_ANALYSIS_MODE = "analysis_mode";

  // 通用积分扣分配置
  private static final String POINT_DEDUCT_CONFIG = "point_deduct_config";
  /**
   * Hidden field holding the point-deduction list as JSON, while POINT_DEDUCT_CONFIG only shows a
   * filled-in marker; clearing the marker clears this value in propertyChanged.
   */
  private static final String POINT_DEDUCT_CONFIG_VALUE = "point_deduct_config_value";

  // 初始检查项
  private static final String PREPARE_ENTRYENTITY = "prepare_entryentity";
  // 检查名称
  private static final String CHECKITEM_NAME = "checkitem_name";
  // 是否启用
  private static final String IS_ENABLE = "is_enable";
  // 启用检查需要配置相关参数
  private static final String CHECKITEM_PARAMCONFIG = "checkitem_paramconfig";
  // 检查参数配置值 根据检查项需要适配
  private static final String PARAMCONFIG_VALUE = "paramconfig_value";
  // 应用扣分比例
  private static final String POINTS_DEDUCT_PROPORTION = "points_deduct_proportion";
  // 应用扣分比例
  private static final String POINTS_DEDUCT_PROPORTION2 = "points_deduct_proportion2";
  /**
   * Used both as the form id of the point-deduction sub-form and as its close-callback action id,
   * so closedCallBack matches the returning form by this same string.
   */
  private static final String FORMID_IDI_GENERAL_POINT_DEDUCT = "general_point_deduct";

  // 检查参数配置
  private static final String FORMID_IDI_INVOICE_PARAMCONFIG = "idi_invoice_paramconfig";

  // 连号范围
  private static final String KEY_NUMBERRANGE = "numberrange";

  // 未识别到发票信息提示语
  private static final String KEY_FIELD_NOINVOICETIP = "noinvoicetip";
  // 是否展示全部不合规的项
  private static final String KEY_SHOWALLCHECKTRUE = "showallchecktrue";

  // 是否使用自定义增值税发票信息模块字段
  private static final String KEY_USECUSTOMINVOICEPARAM = "usecustominvoiceparam";
  /**
   * custominvoiceparam is the visible marker field, custominvoiceparamjson stores the
   * CustomInvoiceParam JSON read by save, and setcustominvoiceparam is the action id under which
   * the custom invoice page returns its JSON.
   */
  private static final String KEY_CUSTOMINVOICEPARAM = "custominvoiceparam";
  private static final String KEY_CUSTOMINVOICEPARAMJSON = "custominvoiceparamjson";
  private static final String ACTION_CUSTOMINVOICEPARAMACTION = "setcustominvoiceparam";
  // 启动条件
  private static final String KEY_STARTCONDITION = "startcondition";

  // 启动条件JSON
  private static final String KEY_STARTCONDITIONJSON_TAG = "startconditionjson_tag";

  // 启动条件公式
  private static final String ActionId_SET_START_CONDITION = "setStartCondition";

  // 只查主表字段：不查分录TextProp
  private static final String KEY_PARAMETER__OnlyHeadField = "onlyheadfield";

  // 扣分描述
  private static final String POINTS_DEDUCT_DESC = "desc";

  /**
   * Registers this plugin as row-click listener of the custom item grid; entryRowClick, which
   * stores and switches the right-hand panel, only runs because of this registration.
   */
  @Override
  public void initialize() {
    super.initialize();

    EntryGrid customConfigEntry =
        this.getView().getControl(KEY_CONTROL_ITEMENTRY); // 自定义检查项分录
    customConfigEntry.addRowClickListener(this); // 注册行点击事件
  }

  /**
   * Builds the editor from the detailConfig parameter: source-bill columns and company choices are
   * loaded first, the nine preset rows are created in one batch, their columns are enabled by
   * their flags, and only then are header fields and custom items restored, because the custom
   * rows need InvoiceTypeMap and the panel needs the grid rows to exist.
   */
  @Override
  public void afterCreateNewData(EventObject e) {
    super.afterCreateNewData(e);
    getView()
        .setVisible(Boolean.FALSE, new String[] {KEY_FIELD_COMPLETEDOFSTAMP}); // 设置是否完税证明隐藏

    FormShowParameter fsp = this.getView().getFormShowParameter();
    String entityNumber = this.getSourceEntityNumber();

    String detailConfig = (String) fsp.getCustomParam(KEY_PARAMETER_DETAILCONFIG);
    String onlyHeadField = (String) fsp.getCustomParam(KEY_PARAMETER_ONLYHEADFIELD);
    // onlyheadfield arrives as a string: "true" in any letter case gives true, while null, blank
    // or any other text such as "yes" gives false.
    boolean isOnlyHeadField = !StringUtils.isBlank(onlyHeadField) &&
        Boolean.parseBoolean(onlyHeadField);
    List<Map<String, Object>> cols = null;
    Map<String, EntityType> entityTypeMap = null;
    // 获取单据类型
    if (StringUtils.isNotEmpty(entityNumber)) {
      MainEntityType entityType =
          (MainEntityType) EntityMetadataCache.getDataEntityType(entityNumber); // 加载实体的元数据
      EntityTypeUtil helper = new EntityTypeUtil(); // 对元数据操好一系列的操作方法
      cols = helper.getFilterColumns(entityType, isOnlyHeadField); // 获取单据属性
      initCompanyFieldCombo(entityType, isOnlyHeadField); // 初始化费用承担公司下拉
      // 获取所有实体类型
      entityTypeMap = entityType.getAllEntities();
    }

    // The preset rows are filled in a single batch inside beginInit/endInit, and the grid is
    // redrawn with updateView only after endInit has run.
    AbstractFormDataModel absModel = (AbstractFormDataModel) this.getModel();
    absModel.beginInit();
    // 开始init

    // 初始检查项
    TableValueSetter prepareTvs = new TableValueSetter();
    prepareTvs.addField(CHECKITEM_NAME);// 检查名称
    prepareTvs.addField(IS_ENABLE); // 是否启用
    prepareTvs.addField(CHECKITEM_PARAMCONFIG); // 启用检查需要配置相关参数
    prepareTvs.addField(PARAMCONFIG_VALUE); // 检查参数配置值 根据检查项需要适配
    prepareTvs.addField(POINTS_DEDUCT_PROPORTION);// 应用扣分比例
    prepareTvs.addField(POINTS_DEDUCT_DESC); // 扣分描述

    // When cast yields null every preset row gets a null enabled flag and a 0 percent, and the
    // header fields below fall back to the default no-invoice tip.
    InvoiceConfig invoiceConfig =
        IDIJSONUtils.cast(detailConfig, InvoiceConfig.class);
    if (invoiceConfig != null) {
      // 是否使用自定义增值税发票信息模块字段
      this.getModel().setValue(KEY_USECUSTOMINVOICEPARAM, invoiceConfig.isUseCustomInvoiceParam());
      // The custom-parameter JSON and its marker text are restored only when the flag is set, so a
      // config with the flag off loads with both fields empty.
      if (invoiceConfig.isUseCustomInvoiceParam()) {
        String customInvoiceParamJson =
            IDIJSONUtils.toJsonString(invoiceConfig.getCustomInvoiceParam());
        this.getModel().setValue(KEY_CUSTOMINVOICEPARAMJSON, customInvoiceParamJson);
        this.getModel().setValue(KEY_CUSTOMINVOICEPARAM,
            ResManager.loadKDString("\u5df2\u586b\u5199", "IDISchemaFormPlugin_14",
                "data-idi-formplugin", new Object[0]));
      }
    }

    String analysisMode = (String) this.getView().getFormShowParameter()
        .getCustomParam(Key_ANALYSIS_MODE);
    final boolean isNoScore = AnalysisMode.NOSCORE.getType().equalsIgnoreCase(analysisMode);

    // Rows are appended in a fixed order and their positions 0 to 8 are used as literal indices in
    // save, validate, propertyChanged and showCheckItemParamConfig, so reordering or inserting a
    // row shifts the meaning of all of them. Rows 0 to 5 carry empty strings in both parameter
    // columns because they take no parameters.
    prepareTvs.addRow(new Object[] {InvoiceCheckItemType.VERIFICATION_AUTHENTICITY.getDescription(),
        invoiceConfig == null ? null : invoiceConfig.isCertifiedOfInvoice(), "", "",
        (isNoScore || invoiceConfig == null)? 0 : invoiceConfig.getCertifiedOfInvoiceDeductionGradePercent(),
         InvoiceCheckItemType.VERIFICATION_AUTHENTICITY.getTip() });
    // 2.发票重复入账检查
    prepareTvs.addRow(new Object[] {InvoiceCheckItemType.INVOICE_REUSABLE.getDescription(),
        invoiceConfig == null ? null : invoiceConfig.isDuplicate(), "", "",
        (isNoScore || invoiceConfig == null)? 0 :invoiceConfig.getDuplicateDeductionGradePercent(),
        InvoiceCheckItemType.INVOICE_REUSABLE.getTip() });

    // 3.发票抬头检查
    prepareTvs.addRow(new Object[] {InvoiceCheckItemType.INVOICE_TITLE_INSPECTION.getDescription(),
        invoiceConfig == null ? null : invoiceConfig.isCheckInvoiceHeader(), "", "",
        (isNoScore || invoiceConfig == null)? 0 :invoiceConfig.getCheckInvoiceHeaderDeductionGradePercent(),
        InvoiceCheckItemType.INVOICE_TITLE_INSPECTION.getTip() });

    // 4.购买方识别号
    prepareTvs.addRow(new Object[] {InvoiceCheckItemType.BUYER_TAX_IDENTIFICATION_NUMBER.getDescription(),
        invoiceConfig == null ? null : invoiceConfig.isBuyerTaxCode(), "", "",
        (isNoScore || invoiceConfig == null)? 0 :invoiceConfig.getBuyerTaxCodeDeductionGradePercent(),
        InvoiceCheckItemType.BUYER_TAX_IDENTIFICATION_NUMBER.getTip() });

    // 5.销售方信息齐全
    prepareTvs.addRow(new Object[] {InvoiceCheckItemType.VENDOR_INFORMATION_COMPLETE.getDescription(),
        invoiceConfig == null ? null : invoiceConfig.isCompletedOfSalerInfo(), "", "",
        (isNoScore || invoiceConfig == null)? 0 :invoiceConfig.getCompletedOfSalerInfoDeductionGradePercent(),
         InvoiceCheckItemType.VENDOR_INFORMATION_COMPLETE.getTip() });

    // 6.购买方信息齐全
    prepareTvs.addRow(new Object[] {InvoiceCheckItemType.BUYER_INFORMATION_COMPLETE.getDescription(),
        invoiceConfig == null ? null : invoiceConfig.isCompletedOfBuyerInfo(), "", "",
        (isNoScore || invoiceConfig == null)? 0 :invoiceConfig.getCompletedOfBuyerInfoDeductionGradePercent(),
        InvoiceCheckItemType.BUYER_INFORMATION_COMPLETE.getTip() });

    // 7.发票全额查验
    prepareTvs.addRow(new Object[] {InvoiceCheckItemType.INVOICE_FULL_AMOUNT_INSPECTION.getDescription(),
        invoiceConfig == null ? null : invoiceConfig.isFullAmountOfAllInvoices(),
        invoiceConfig == null ? null : getNameByProperty(cols,invoiceConfig.getAmountFieldName(),entityNumber, entityTypeMap), // 对应值列
        invoiceConfig == null ? null : invoiceConfig.getAmountFieldName(),
        (isNoScore || invoiceConfig == null)? 0 :invoiceConfig.getFullAmountOfAllInvoicesDeductionGradePercent(),
        InvoiceCheckItemType.INVOICE_FULL_AMOUNT_INSPECTION.getTip() });

    // Row 7 needs two parameters, so they are packed into one map and stored as JSON; with both
    // entries null the column stays null instead of holding an empty JSON object, which makes
    // validate reject the row if it is enabled.
    Map<String, Object> paramConfigValueMap = new HashMap<>(2);
    paramConfigValueMap.put(KEY_FIELD_FROMDATEFIELD, invoiceConfig == null ? null : invoiceConfig.getRequestDateField());
    paramConfigValueMap.put(KEY_FIELD_FROMDATE, invoiceConfig == null ? null : invoiceConfig.getFromDate());
    // 8.禁止跨年报销
    prepareTvs
        .addRow(new Object[] {InvoiceCheckItemType.CROSS_YEAR_REIMBURSEMENT.getDescription(),
            invoiceConfig == null ? null : invoiceConfig.isCrossOneYear(),
            invoiceConfig == null ? null : getNameByProperty(cols, invoiceConfig.getRequestDateField(),entityNumber,entityTypeMap),
            paramConfigValueMap.get(KEY_FIELD_FROMDATEFIELD) == null && paramConfigValueMap.get(KEY_FIELD_FROMDATE)== null?
                null : IDIJSONUtils.toJsonString(paramConfigValueMap),
            (isNoScore || invoiceConfig == null)? 0 :invoiceConfig.getCrossOneYearDeductionGradePercent(),
            InvoiceCheckItemType.CROSS_YEAR_REIMBURSEMENT.getTip()});

    // 9 发票连号检查
    String itemConfigDisplay = null ; // 配置下拉显示 增值税云连号检查是属性名称，非增值云连号限制是连号范围
    String itemConfig = null; // 配置下拉值
    if(invoiceConfig != null && invoiceConfig.isContinuousNumber()){
      boolean isUseInvoiceCloud = ParamFactory.getUseInvoiceCloud();
      if(isUseInvoiceCloud){
        // 使用增值税云服务
        itemConfig = invoiceConfig.getSerialNoField();
        itemConfigDisplay  = getNameByProperty(cols, itemConfig,entityNumber,entityTypeMap);
      }else if(invoiceConfig.getNumberRange() != null) {
        // 指定连号范围
        itemConfig = String.valueOf(invoiceConfig.getNumberRange());
        itemConfigDisplay  = String.format(ResManager.loadKDString("\u8fde\u53f7\u8303\u56f4\uff1a%s",
            "IDIInvoiceFormPlugin_12", "data-idi-formplugin", new Object[0]), invoiceConfig.getNumberRange());
      }
    }

    prepareTvs
        .addRow(new Object[] {InvoiceCheckItemType.CONTINUOUS_NUMBER.getDescription(),
            invoiceConfig == null ?null : invoiceConfig.isContinuousNumber(),
            itemConfigDisplay, // 下拉显示
            itemConfig,        // 下拉值
            (isNoScore || invoiceConfig == null)? 0 :invoiceConfig.getContinuousNumberGradePercent(),
            InvoiceCheckItemType.CONTINUOUS_NUMBER.getTip()});

    // Creates all nine preset rows at once from the setter, so the row indices used throughout the
    // class exist from here on.
    absModel.batchCreateNewEntryRow(PREPARE_ENTRYENTITY, prepareTvs);
    absModel.endInit();
    // 结束init
    this.getView().updateView(PREPARE_ENTRYENTITY);

    // 控制行的启用禁用，前6项无检查参数配置
    for (int k = 0; k < 9; k++) {
      Boolean isEnable = (Boolean) this.getModel().getValue(IS_ENABLE, k);
      if (k < 6) {
        this.getView().setEnable(false, k, CHECKITEM_PARAMCONFIG);
        this.getView().setEnable(isEnable, k, POINTS_DEDUCT_PROPORTION);
      } else {
        this.getView().setEnable(isEnable, k, CHECKITEM_PARAMCONFIG, POINTS_DEDUCT_PROPORTION);
      }
    }
    
    // In no-score mode both percentage columns are hidden and zeroed, matching the 0 percentages
    // loaded into the preset rows above.
    if(isNoScore) {
      this.getView().setVisible(false, new String[] {POINTS_DEDUCT_PROPORTION, POINTS_DEDUCT_PROPORTION2});
      this.getModel().setValue(POINTS_DEDUCT_PROPORTION, 0);
      this.getModel().setValue(POINTS_DEDUCT_PROPORTION2, 0);
    }

    // 取出发票类型的文本
    InvoiceTypeMap = this.getInvoiceTypeCaption();
    // 回显
    if (invoiceConfig != null) {
      List<DeductionGradeConfig> deductionGradeConfigList = invoiceConfig.getDeductionGradeConfigList();
      // A non-empty deduction list is shown only as a filled-in marker, with the list itself kept
      // as JSON in the hidden value field for the sub-form and for save.
      if (deductionGradeConfigList != null && !deductionGradeConfigList.isEmpty()) {
        this.getModel().setValue(POINT_DEDUCT_CONFIG, ResManager.loadKDString("\u5df2\u586b\u5199", "IDIInvoiceFormPlugin_17",
                "data-idi-formplugin", new Object[0]));
        this.getModel().setValue(POINT_DEDUCT_CONFIG_VALUE, IDIJSONUtils.toJsonString(deductionGradeConfigList));
      }
      IDataModel model = this.getModel();
      // The OCR condition is kept twice: its translated expression for display and its full JSON,
      // which is what save reads back.
      if (invoiceConfig.getIdiCondition() != null) {
        model.setValue("ocrinvoicecondition", invoiceConfig.getIdiCondition().getExprTran());
        model.setValue("ocrinvoicejson", IDIJSONUtils.toJsonString(invoiceConfig.getIdiCondition()));
      }
      model.setValue(KEY_FIELD_COMPANYFIELD, invoiceConfig.getCompanyFieldName());
      // An empty stored tip is replaced by the default resource text, so validate's requirement of
      // a non-empty tip is already met for older configs.
      if (StringUtils.isEmpty(invoiceConfig.getNoInvoiceTip())) {
        model.setValue(KEY_FIELD_NOINVOICETIP, new LocaleString(ResManager.loadKDString("\u65e0\u53d1\u7968\u4fe1\u606f",
            "IDIInvoiceFormPlugin_14", "data-idi-formplugin", new Object[0])));
      } else {
        model.setValue(KEY_FIELD_NOINVOICETIP, invoiceConfig.getLocalNoInvoiceTip());
      }

      // The start condition JSON goes to the hidden tag field and its description to the visible
      // field; afterBindData later rewrites the description in the current language.
      IDICondition startCondition = invoiceConfig.getStartCondition();
      if (startCondition != null) {
        model.setValue(KEY_STARTCONDITIONJSON_TAG, IDIJSONUtils.toJsonString(startCondition));
        this.getModel().setValue(KEY_STARTCONDITION,
            String.format(ResManager.loadKDString("%s", "IDISchemaFormPlugin_2",
                "data-idi-formplugin", new Object[0]), getExprDesc(startCondition)));
      }

      // One grid row per stored custom item, shown by its check name or, if that is empty, by its
      // invoice-type caption. With rows present the first is loaded into the panel and currow is
      // cached as 0, so the next row click saves the panel back into row 0; without rows the panel
      // is hidden.
      List<InvoiceConfigCustom> itemList = invoiceConfig.getCustomList();
      if (itemList != null && !itemList.isEmpty()) {
        AbstractFormDataModel abstractModel = (AbstractFormDataModel) model;
        abstractModel.beginInit();
        TableValueSetter tvs = new TableValueSetter();

        tvs.addField(KEY_FIELD_INVOICETYPE_TXT);
        // 配置项Json配置项
        tvs.addField(KEY_FIELD_CUSTOMCONFIGJSON);

        for (InvoiceConfigCustom item : itemList) {
          if (StringUtils.isEmpty(item.getCheckName())) {
            tvs.addRow(new Object[] { InvoiceTypeMap.get(item.getInvoiceType()),
                    IDIJSONUtils.toJsonString(item) });
          } else {
            tvs.addRow(new Object[] { item.getCheckName(), IDIJSONUtils.toJsonString(item) });
          }
        }
        abstractModel.batchCreateNewEntryRow(KEY_CONTROL_ITEMENTRY, tvs);
        abstractModel.endInit();
        this.getView().updateView(KEY_CONTROL_ITEMENTRY);
        updatePanel(0); // 选中第一行
        getPageCache().put("currow", "0");
      } else {
        updatePanel(-1);
      }
    } else {
      // With no prior configuration only the default no-invoice tip is set; all other header
      // fields keep their form defaults.
      this.getModel().setValue(KEY_FIELD_NOINVOICETIP,
          new LocaleString(ResManager.loadKDString("\u65e0\u53d1\u7968\u4fe1\u606f",
              "IDIInvoiceFormPlugin_14", "data-idi-formplugin", new Object[0])));
    }
  }

  /**
   * Turns a stored field path back into a display caption by rebuilding each column's path: a
   * header field is its bare name, an entry field is entry.field, and a sub-entry field is
   * parent.entry.field. The comparison ignores case and the first match wins; e.g. property
   * "entryentity.amount" matches a column with entryEntity "entryentity" and fieldName "amount"
   * whose entity is no SubEntryType. Null cols, an empty property or no match all give null.
   */
  private String getNameByProperty(List<Map<String, Object>> cols, String property,String entityNumber,Map<String, EntityType> entityTypeMap) {
    if (cols == null || StringUtils.isEmpty(property)) {
      return null;
    }
    for (Map<String, Object> map : cols) {
      // 属性名
      String fieldName = (String) map.get("fieldName");
      String value = fieldName;
      String entryEntity = (String) map.get("entryEntity"); // 分录名
      // 如果存在分录
      // 是分录字段
      EntityType subEntityType = entityTypeMap != null ? entityTypeMap.get(entryEntity) : null;
      // A column whose entryEntity equals the bill's own entity number is a header field and keeps
      // its bare name. entityNumber is non-null here because cols is only set when it was
      // non-empty.
      if(!StringUtils.isEmpty(entryEntity) && !entityNumber.equals(entryEntity)){
        if (subEntityType instanceof SubEntryType){
          value = subEntityType.getParent().getName()+"."+entryEntity+"."+fieldName;
        }else {
          // 无子分录的分录实体
          value = entryEntity+"."+fieldName;
          // 设置值 value=分录名.属性名
        }
      }
      // 根据保存值
      if (value.equalsIgnoreCase(property)) {
        // 返回字段显示名称
        return (String) map.get("fieldCaption");
      }
    }
    return null;
  }

  /**
   * Runs after binding: selects the first custom item row, then re-reads detailConfig to rewrite
   * the start and OCR condition descriptions in the current language. Any exception there is only
   * logged, so the editor still opens with the descriptions set in afterCreateNewData.
   */
  @Override
  public void afterBindData(EventObject e) {
    super.afterBindData(e);
    int rowCount = this.getModel().getEntryRowCount(KEY_CONTROL_ITEMENTRY);
    if (rowCount > 0) {
      EntryGrid entryGrid = this.getView().getControl(KEY_CONTROL_ITEMENTRY);
      entryGrid.selectRows(0);
    }
    // 启动条件与OCR查验条件的多语言转换
    try {
      FormShowParameter fsp = this.getView().getFormShowParameter();
      String  detailConfig = (String) fsp.getCustomParam(KEY_PARAMETER_DETAILCONFIG);
      InvoiceConfig invoiceConfig = IDIJSONUtils.cast(detailConfig, InvoiceConfig.class);
      if (invoiceConfig != null) {
        IDICondition startCondition = invoiceConfig.getStartCondition();
        if (startCondition != null) {
          String entityNumber = getSourceEntityNumber();
          // The start condition is translated against the source bill, while the OCR condition
          // below uses the fixed entity "bos_invoice", the same entity showOcrInvoiceCondition
          // opens its editor with.
          TranFormulaHelper.tranFormula(startCondition, entityNumber, new FormShowParameter());
          this.getModel().setValue(KEY_STARTCONDITION,
                  String.format(ResManager.loadKDString("%s", "IDISchemaFormPlugin_2",
                          "data-idi-formplugin", new Object[0]), getExprDesc(startCondition)));
        }
        if (invoiceConfig.getIdiCondition() != null) {
          IDICondition idiCondition = invoiceConfig.getIdiCondition();
          TranFormulaHelper.tranFormula(idiCondition, "bos_invoice", new FormShowParameter());
          this.getModel().setValue("ocrinvoicecondition", idiCondition.getExprTran());
        }
        // Redraws the flexpanelap14 control so the two rewritten descriptions become visible.
        this.getView().updateView("flexpanelap14");
      }
    } catch (Exception ex) {
      SchemaExecutorLogger.info("IDI multi-language exception" + Arrays.toString(ex.getStackTrace()));
    }
  }

  // 更新右侧面板 -1不显示 其它显示
  private void updatePanel(int i) {
    // Loads custom item row i into the right-hand panel, or hides the panel and blanks type and
    // name when i is negative. The row's hidden JSON is the source; a row with no JSON yet gets a
    // blank type and name and, if the rule list is empty, two blank rule rows.
    IDataModel model = this.getModel();
    if (i >= 0) {
      this.getView().setVisible(Boolean.TRUE, new String[] {KEY_CONTROL_PANEL});
      // 读取子分录
      String customConfigStr = (String) model.getValue(KEY_FIELD_CUSTOMCONFIGJSON, i);
      if(!StringUtils.isEmpty(customConfigStr)) {
        InvoiceConfigCustom config = IDIJSONUtils.cast(customConfigStr, InvoiceConfigCustom.class);

        model.setValue(KEY_FIELD_INVOICETYPE, config.getInvoiceType());
        model.setValue(KEY_FIELD_CHECKNAME, config.getLocalCheckName());
        // Rules of the previously shown item are removed before this item's rules are added, so
        // the two lists never mix.
        model.deleteEntryData(Key_RULE_LIST);

        List<InvoiceDecisionRule> ruleList = config.getRuleList();

        if (ruleList != null && !ruleList.isEmpty()) {
          AbstractFormDataModel abstractModel = (AbstractFormDataModel) model;
          abstractModel.beginInit();
          TableValueSetter tvs = new TableValueSetter();
          tvs.addField(Key_TITLE); // 描述
          tvs.addField(Key_SHOWWORDS); // 显示话术
          tvs.addField(Key_ISPASS); // 是否合规
          tvs.addField(Key_RULE_JSON); // 配置项Json
          tvs.addField(Key_STATUS); // 结论状态
          tvs.addField(Key_RULE); // 配置
          tvs.addField(POINTS_DEDUCT_PROPORTION2); // 发票规则扣分比例
          // 是否展示全部不合规的项
          tvs.addField(KEY_SHOWALLCHECKTRUE);
          // ruleJson is serialized before tranFormula runs, so the hidden column keeps the
          // condition as stored, while only the displayed description built by getExprDesc
          // reflects the translated text.
          for (InvoiceDecisionRule rule : ruleList) {
            IDICondition condition = rule.getCondition();
            String ruleJson = condition == null ? "" : IDIJSONUtils.toJsonString(condition);
            // 条件的多语言转换
            try {
              if( condition != null ){
                FormShowParameter formShowParameter = new FormShowParameter();
                // 实体信息
                TreeNode root = getRuleTreeNode();
                String fldNodes = SerializationUtils.toJsonString(root);
                formShowParameter.getCustomParams().put(CustParamKey_TreeNodes, fldNodes);
                formShowParameter.getCustomParams().put(KEY_PARAMETER_ENTITYNUMBER, getSourceEntityNumber());
                TranFormulaHelper.tranFormula(condition, this.getSourceEntityNumber(),formShowParameter);
              }
            }catch (Exception e){
              SchemaExecutorLogger.info("IDI multi-language exception" + Arrays.toString(e.getStackTrace()));
            }

            // The eight values follow the field order declared above: name, show words, pass flag,
            // condition JSON, status, description, deduction percent and show-all flag.
            tvs.addRow(new Object[] { rule.getLocalName(), rule.getLocalShowWords(), rule.isPass(),
                ruleJson, rule.getDecisionStatus(), getExprDesc(condition), rule.getDeductionGradePercent(), rule.isShowAllCheckTrue() });
          }
          abstractModel.batchCreateNewEntryRow(Key_RULE_LIST, tvs);
          abstractModel.endInit();
          this.getView().updateView(Key_RULE_LIST);
        } else {
          // An item with JSON but no rules gets two blank rule rows, the same start shape as a
          // brand-new item, but only if the list is empty at that moment.
          int ruleCount = model.getEntryRowCount(Key_RULE_LIST);
          // 发票检查规则未维护时，预置2规则
          if (ruleCount == 0) {
            model.createNewEntryRow(Key_RULE_LIST);
            model.createNewEntryRow(Key_RULE_LIST);
          }
        }
      }else {
        model.setValue(KEY_FIELD_INVOICETYPE, "");
        model.setValue(KEY_FIELD_CHECKNAME, new LocaleString(""));

        int ruleCount = model.getEntryRowCount(Key_RULE_LIST);
        if (ruleCount == 0) {
          // 发票检查规则未维护时，预置2规则
          model.createNewEntryRow(Key_RULE_LIST);
          model.createNewEntryRow(Key_RULE_LIST);
        }
      }

    } else {
      this.getView().setVisible(Boolean.FALSE, new String[] {KEY_CONTROL_PANEL});
      model.setValue(KEY_FIELD_INVOICETYPE, "");
      model.setValue(KEY_FIELD_CHECKNAME, new LocaleString(""));
    }
  }

  /**
   * Builds value-to-caption pairs from the invoicetype combo metadata, using each caption's
   * toString; if two items share a value, the later one wins.
   */
  private Map<String, String> getInvoiceTypeCaption() {
    ComboEdit comboEdit = (ComboEdit) this.getControl(KEY_FIELD_INVOICETYPE);
    ComboProp prop = (ComboProp) comboEdit.getProperty();
    List<ValueMapItem> itemList = prop.getComboItems();
    Map<String, String> map = new HashMap<>(itemList.size());
    for (ValueMapItem item : itemList) {
      map.put(item.getValue(), item.getName().toString());
    }
    return map;
  }

  /**
   * 初始化主实体的组织
   */
  private void initCompanyFieldCombo(MainEntityType entityType, boolean isOnlyHeadField) {
    // Offers each organization-typed field of the source bill as a company choice, with the ORM
    // path from buildPropORMFullName as value and the caption from getFullFieldCaption as text.
    // When the bill has no such field the combo keeps its existing items.
    if (entityType == null) {
      return;
    }
    List<ComboItem> list = new ArrayList<>();
    Map<String, IDataEntityProperty> propertyMap = entityType.getAllFields();
    for (IDataEntityProperty prop : propertyMap.values()) {
      if (prop instanceof OrgProp) {
        ComboItem item = new ComboItem();
        item.setValue(buildPropORMFullName(prop));
        item.setCaption(new LocaleString(getFullFieldCaption(prop)));
        list.add(item);
      }
    }
    if (!list.isEmpty()) {
      ComboEdit comboEdit = (ComboEdit) this.getControl(KEY_FIELD_COMPANYFIELD);
      comboEdit.setComboItems(list);
    }
  }

  /**
   * 获取实体属性对应的 ORM识别名称 （一般用于查询）
   */
  public static String buildPropORMFullName(IDataEntityProperty prop) {
    // Builds the query path of a property from its place in the entity tree; e.g. field qty of
    // sub-entry sub under entry entry gives "entry.sub.qty", a field of entry entry gives
    // "entry.qty", a header field named bill__x on bill gives "bill.bill__x", and any other header
    // field keeps its bare name. This path is what the company combo stores and save writes as
    // company field name.
    String fullPropName;
    if (prop.getParent() instanceof SubEntryType) {
      fullPropName = String.format("%s.%s.%s",
          prop.getParent().getParent().getName(), // 主实体属性
          prop.getParent().getName(), // 分录名称
          prop.getName()); // 分子实体的属性 相当于查EntityKey.FiledName
    } else if (prop.getParent() instanceof EntryType) {
      fullPropName = String.format("%s.%s",
          prop.getParent().getName(), // 分录名称
          prop.getName()); // 分录的属性 相当于查EntityKey.Filed
    } else if (prop.getName().startsWith(prop.getParent().getName() + "__")) {
      fullPropName =
          String.format("%s.%s", prop.getParent().getName(), prop.getName()); // 主附表兼容处理
    } else {
      fullPropName = prop.getName();
    }
    return fullPropName;
  }

  public String getFullFieldCaption(IDataEntityProperty prop) {
    // Mirrors buildPropORMFullName with display names instead of keys, so each company choice is
    // captioned with the same path shape as its value; the "__" test is applied to the display
    // names here.
    String fullPropName;
    if (prop.getParent() instanceof SubEntryType) { // 是否是当前属性实体的父类实体类型
      fullPropName = String.format("%s.%s.%s",
          prop.getParent().getParent().getDisplayName().toString(), // 主实体属性
          prop.getParent().getDisplayName().toString(), // 分录名称
          prop.getDisplayName().toString()); // 分子实体的属性 相当于查EntityKey.FiledName
    } else if (prop.getParent() instanceof EntryType) {
      fullPropName = String.format("%s.%s",
          prop.getParent().getDisplayName().toString(), // 分录名称
          prop.getDisplayName().toString()); // 分录的属性 相当于查EntityKey.Filed
    } else if (prop.getDisplayName().toString()
        .startsWith(prop.getParent().getDisplayName().toString() + "__")) {
      fullPropName = String.format("%s.%s", prop.getParent().getDisplayName().toString(),
          prop.getDisplayName().toString()); // 主附表兼容处理
    } else {
      fullPropName = prop.getDisplayName().toString(); // 添加字段后的名字
    }
    return fullPropName;
  }

  @Override
  public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
    // Cancels the new-rule-row operation while no invoice type is chosen, since a rule's field
    // tree and condition need the invoice entity.
    super.beforeDoOperation(evt);
    FormOperate formOperate = (FormOperate) evt.getSource();
    String operateKey = formOperate.getOperateKey();
    if (KEY_OPERATE_NEWRULEENTRY.equals(operateKey)) {
      // 发票类型为空时不允许新增
      String invoiceType = (String) this.getModel().getValue(KEY_FIELD_INVOICETYPE);
      if (StringUtils.isEmpty(invoiceType)) {
        evt.setCancel(true);
        this.getView().showErrorNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u201c\u7968\u636e\u7c7b\u578b\u201d\u3002",
            "IDIInvoiceFormPlugin_0", "data-idi-formplugin", new Object[0]));
      }
    }
  }

  @Override
  public void propertyChanged(PropertyChangedArgs e) {
    super.propertyChanged(e);
    String propertyName = e.getProperty().getName();
    // Only the first change in the set is read, so the handlers below act on a single new value
    // and a single row.
    ChangeData changeData = e.getChangeSet()[0];
    Object newValue = changeData.getNewValue();

    switch (propertyName) {
      case KEY_FIELD_INVOICETYPE:
        // Passing the item row count lets changeInvoiceType skip all work when no custom item
        // exists to update.
        int rowCount = this.getModel().getEntryRowCount(KEY_CONTROL_ITEMENTRY);
        changeInvoiceType((String) newValue, rowCount);
        break;
      case Key_RULE:
        // Clearing the rule text also clears that rule's stored JSON in the current rule row, so
        // the row no longer counts as having a condition in getFormulaData.
        if (StringUtils.isEmpty((String) newValue)) {
          int curRow = this.getModel().getEntryCurrentRowIndex(Key_RULE_LIST);
          this.getModel().setValue(Key_RULE_JSON, "", curRow);
          this.getModel().setValue(Key_RULE, "", curRow);
        }
        break;

      case KEY_FIELD_CHECKNAME:
        int rowCount1 = this.getModel().getEntryRowCount(KEY_CONTROL_ITEMENTRY);
        // The check name is multilingual; the entry for the current language is read, and an
        // absent entry is treated as an empty name so the invoice-type caption is shown instead.
        LocaleDynamicObjectCollection localeDynamicObjectCollection =
            (LocaleDynamicObjectCollection) newValue;
        DynamicObject localDyn =
            localeDynamicObjectCollection
            .getOrCreateItemByLocaleId(Lang.get().toString());   // 当前语言环境
        changeCheckName(localDyn == null ? "" : localDyn.getString("checkname"), rowCount1);
        break;
      case KEY_OCRINVOICECONDITION:
        // Emptying the visible OCR condition also drops its JSON, so save then leaves the OCR
        // condition unset.
        String ocrInvoiceCondition = (String) getModel().getValue(KEY_OCRINVOICECONDITION);
        if (StringUtils.isEmpty(ocrInvoiceCondition)) {
          getModel().setValue(KEY_OCRINVOICEJSON, "");
        }
        break;
      case POINT_DEDUCT_CONFIG:
        // Emptying the point-deduction marker drops the stored list JSON as well; closedCallBack
        // relies on this order when the sub-form returns an empty list.
        String pointDeductConfig = (String) getModel().getValue(POINT_DEDUCT_CONFIG);
        if (StringUtils.isEmpty(pointDeductConfig)) {
          getModel().setValue(POINT_DEDUCT_CONFIG_VALUE, "");
        }
        break;
      case IS_ENABLE:
        // Only rows 6 to 8 have parameters, so only they toggle the parameter column, while every
        // row toggles its deduction column. Disabling a row wipes its parameter display, value and
        // percentage; enabling row 8 without invoice cloud presets range 1, display text included,
        // so validate accepts it at once.
        int currentRowIndex = getModel().getEntryCurrentRowIndex(PREPARE_ENTRYENTITY);
        // 6(全额检查)-8(连号检查)三项按启用状态控制参数配置是否可编辑
        if (6 == currentRowIndex || 7 == currentRowIndex || 8 == currentRowIndex) {
          this.getView().setEnable((Boolean) newValue, currentRowIndex, CHECKITEM_PARAMCONFIG);
        }
        this.getView().setEnable((Boolean) newValue, currentRowIndex, POINTS_DEDUCT_PROPORTION);
        if (!(Boolean) newValue) {
          this.getModel().setValue(CHECKITEM_PARAMCONFIG, null, currentRowIndex);
          this.getModel().setValue(PARAMCONFIG_VALUE, null, currentRowIndex);
          this.getModel().setValue(POINTS_DEDUCT_PROPORTION, null, currentRowIndex);
        }else {
          if (8 == currentRowIndex && !ParamFactory.getUseInvoiceCloud()) {
            // 未使用增值税云时默认连号范围为1
            this.getModel().setValue(CHECKITEM_PARAMCONFIG,
                String.format(ResManager.loadKDString("\u8fde\u53f7\u8303\u56f4\uff1a%s",
                "IDIInvoiceFormPlugin_12", "data-idi-formplugin", new Object[0]), 1), currentRowIndex);
            this.getModel().setValue(PARAMCONFIG_VALUE,"1" , currentRowIndex);
         }
        }
        break;
      case CHECKITEM_PARAMCONFIG:
        int rowIndex = getModel().getEntryCurrentRowIndex(PREPARE_ENTRYENTITY);
        // Emptying a parameter's display text also nulls its stored value in the current preset
        // row, keeping the two columns consistent for validate and save.
        if (StringUtils.isEmpty((String) newValue)) {
          this.getModel().setValue(PARAMCONFIG_VALUE, null, rowIndex);
        }
        break;
      case KEY_CUSTOMINVOICEPARAM:
        // Emptying the custom-parameter marker drops its JSON, so validate then reports the
        // missing configuration if the flag is still on.
        if (StringUtils.isEmpty((String) newValue)) {
          this.getModel().setValue(KEY_CUSTOMINVOICEPARAMJSON, null);
        }
        break;
      default:
        break;
    }
  }

  /**
   * Updates the grid text of the selected custom item as the name is typed: a non-empty name is
   * shown as is, an empty one falls back to the caption of the panel's invoice type.
   */
  private void changeCheckName(String newCheckName,int rowCount){
    IDataModel model = this.getModel();
    if (rowCount > 0) {
      int itemCurrentRowIndex = model.getEntryCurrentRowIndex(KEY_CONTROL_ITEMENTRY);
      if (itemCurrentRowIndex < rowCount) {
        if (StringUtils.isEmpty(newCheckName)) {
          String invoiceType = (String) model.getValue(KEY_FIELD_INVOICETYPE);
          InvoiceTypeMap = getInvoiceTypeCaption();
          String invoiceText = InvoiceTypeMap.get(invoiceType);
          model.setValue(KEY_FIELD_INVOICETYPE_TXT, invoiceText, itemCurrentRowIndex);
        } else {
          model.setValue(KEY_FIELD_INVOICETYPE_TXT, newCheckName, itemCurrentRowIndex);
        }
      }
    }
  }

  /**
   * On a type change the selected item's grid text follows the new type's caption only while its
   * check name is empty, and the rule list is always reset to two blank rows, since conditions
   * built on the old invoice entity's fields no longer fit.
   */
  private void changeInvoiceType(String newInvoiceType,int rowCount){
    IDataModel model = this.getModel();
    // 获取子分录定位更改发票类型文本
    if (rowCount > 0) {
      int itemCurrentRowIndex = model.getEntryCurrentRowIndex(KEY_CONTROL_ITEMENTRY);
      String checkName = model.getValue(KEY_FIELD_CHECKNAME) == null ? "" : model.getValue(KEY_FIELD_CHECKNAME).toString();
      // 当检查项名称为空时才更新发票类型文本
      if (itemCurrentRowIndex < rowCount && StringUtils.isEmpty(checkName) ) {
        InvoiceTypeMap = getInvoiceTypeCaption();
        String invoiceText = InvoiceTypeMap.get(newInvoiceType);
        model.setValue(KEY_FIELD_INVOICETYPE_TXT, invoiceText, itemCurrentRowIndex);
      }
      // 发票类型变化，清空规则配置信息
      model.deleteEntryData(Key_RULE_LIST);
      int ruleCount = model.getEntryRowCount(Key_RULE_LIST);

      if (ruleCount == 0) {
        // 发票检查规则未维护时，预置2规则
        model.createNewEntryRow(Key_RULE_LIST);
        model.createNewEntryRow(Key_RULE_LIST);
      }
    }
  }

  /**
   * Rewrites the ids of a property tree into paths prefixed by billNumber + "_billObj", so the
   * source-bill and invoice trees placed under one root cannot clash. E.g. on bill1 a child entry
   * gets "bill1_billObj.entry", and a sub-entry sub under entry gets "bill1_billObj.entry.sub".
   */
  private void updateTreeNode(TreeNode treeNode,MainEntityType billEntityType,String billNumber){
    // 重设根节点及其子节点的id
    String newRootId = billNumber + "_billObj";
    treeNode.setId(newRootId);
    treeNode.setParentid("root");
    if (treeNode.getChildren() == null) {
      return;
    }
    Map<String, EntityType> entityTypeMap = billEntityType.getAllEntities();
    for (TreeNode node : treeNode.getChildren()) {
      node.setParentid(treeNode.getId());
      String newNodeId;
      EntityType entityType = entityTypeMap.get(node.getId());
      if (entityType instanceof SubEntryType) {
        newNodeId = treeNode.getId() + "." + entityType.getParent().getName() + "."
            + node.getId();
      } else {
        newNodeId = treeNode.getId() + "." + node.getId();
      }
      node.setId(newNodeId);
      if (node.getChildren() != null) {
        updateTreeNodeChild(node);
      }
    }
  }

  /**
   * Recursively sets child ids from the parent id. Under a node whose id ends in billhead, that
   * word is replaced by the child id, e.g. "bill1_billObj.billhead" with child amount gives
   * "bill1_billObj.amount"; otherwise the child's last segment is appended, e.g. parent
   * "bill1_billObj.entry" and child "x.qty" give "bill1_billObj.entry.qty".
   */
  private void updateTreeNodeChild(TreeNode parentNode){
    // 递归helper
    boolean isHeadField= parentNode.getId().endsWith("billhead");
    for (TreeNode node : parentNode.getChildren()) {
      node.setParentid(parentNode.getId());
      String newNodeId;
      if(isHeadField){
        newNodeId=parentNode.getId().replace("billhead",node.getId());
      }else{
        if (node.getId().indexOf('.') > -1) {
          newNodeId = parentNode.getId() + node.getId()
              .substring(node.getId().lastIndexOf('.'));
        } else {
          newNodeId = parentNode.getId() + "." + node.getId();
        }
      }
      node.setId(newNodeId);
      if (node.getChildren() != null) {
        updateTreeNodeChild(node);
      }
    }
  }

  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    // Click handling in click covers only these eight keys; a new clickable field must be added
    // both here and to that switch.
    this.addClickListeners(KEY_CONTROL_ADDITEM, KEY_CONTROL_OK, Key_RULE, KEY_OCRINVOICECONDITION, POINT_DEDUCT_CONFIG,
        CHECKITEM_PARAMCONFIG, KEY_CUSTOMINVOICEPARAM,KEY_STARTCONDITION);
  }

  @Override
  public void click(EventObject evt) {
    super.click(evt);
    Control ctl = (Control) evt.getSource();
    String key = ctl.getKey();
    switch (key) {
      case Key_RULE:
        doClickRule();
        break;
      // The panel of the selected item is written back first, so edits made since the last row
      // click are included in validate and save; save's JSON is returned to the parent and the
      // form closes only when validate succeeds.
      case KEY_CONTROL_OK:
        IDataModel model = this.getModel();
        int rowCount = this.getModel().getEntryRowCount(KEY_CONTROL_ITEMENTRY);
        int currentRowIndex = model.getEntryCurrentRowIndex(KEY_CONTROL_ITEMENTRY);
        if(rowCount > 0 && currentRowIndex > -1){
          // 对子分录的最后选择的票据类型检查项的规则进行保存。
          saveRuleToItem(currentRowIndex);
        }
      
        boolean valid = this.validate();
        if (valid) {
          String result = save();
          this.getView().returnDataToParent(result);
          this.getView().close();
        }

        break;
      case KEY_CONTROL_ADDITEM:
        // 加行
        addItemEntry();
        break;

      case KEY_OCRINVOICECONDITION:
        // 增值税发票OCR识别 查验启用条件
        showOcrInvoiceCondition();
        break;
      case POINT_DEDUCT_CONFIG:
        // 通用积分扣分配置
        showPointDeductConfig();
        break;
      case CHECKITEM_PARAMCONFIG:
        // 检查项参数配置
        int rowIndex = getModel().getEntryCurrentRowIndex(PREPARE_ENTRYENTITY);
        String paramConfigValue = (String) getModel().getValue(PARAMCONFIG_VALUE,rowIndex);
        showCheckItemParamConfig(rowIndex, paramConfigValue);
        break;
      case KEY_CUSTOMINVOICEPARAM:
        //自定义增值向发票字段配置
        IDIInvoiceCustomFormPlugin.openInvoiceCustomPage(this, getSourceEntityNumber(),
            (String) getModel().getValue(KEY_CUSTOMINVOICEPARAMJSON), ACTION_CUSTOMINVOICEPARAMACTION);
        break;
      case KEY_STARTCONDITION:
        // Opens the start-condition editor on the source bill; its result returns through
        // closedCallBack under setStartCondition.
        showStartConditionForm();
        break;
      default:
        break;
    }
  }

  private void showStartConditionForm() {
    // 获取源单
    String entityNumber = getSourceEntityNumber();
    if (entityNumber == null) {
      this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u201c\u6e90\u5355\u201d\u7684\u5355\u636e\u7c7b\u578b\u3002",
              "IDISchemaFormPlugin_10", "data-idi-formplugin", new Object[0]));
      return;
    }
    BillEntityType sourceBill = (BillEntityType) EntityMetadataCache
            .getDataEntityType(entityNumber);
    String conditionJson = (String) getModel().getValue(KEY_STARTCONDITIONJSON_TAG);

    Map<String, Object> customParams = new HashMap<>();
    customParams.put(CustParamKey_FORMULA, conditionJson);
    customParams.put(KEY_PARAMETER_ENTITYNUMBER, sourceBill.getName());

    showForm(FormId_IDI_CONDITION_EDIT,customParams, ActionId_SET_START_CONDITION);
  }

  private void showForm(String formId, Map<String, Object> customParam, String closeCallBackActionID) {
    // Opens the given form modally with the given parameters; its caption always comes from
    // resource key IDISchemaFormPlugin_23, and its result returns through closedCallBack under
    // closeCallBackActionID.
    FormShowParameter showParameter = new FormShowParameter();
    showParameter.setFormId(formId);
    showParameter.setCaption(ResManager.loadKDString("\u542f\u52a8\u6761\u4ef6",
            "IDISchemaFormPlugin_23", "data-idi-formplugin", new Object[0]));
    showParameter.setCustomParams(customParam);//入参
    showParameter.setCloseCallBack(
            new CloseCallBack(this, closeCallBackActionID)); // 定义回调
    showParameter.getOpenStyle().setShowType(ShowType.Modal);
    this.getView().showForm(showParameter);
  }

  private void showPointDeductConfig() {
    // The stored deduction JSON and the caller's analysis mode are forwarded so the sub-form can
    // show the current list and apply the same scoring mode.
    FormShowParameter showParameter = new FormShowParameter();
    showParameter.setFormId(FORMID_IDI_GENERAL_POINT_DEDUCT);
    showParameter.setCloseCallBack(new CloseCallBack(this, FORMID_IDI_GENERAL_POINT_DEDUCT)); // 定义回调
    // 回显
    showParameter.getCustomParams().put(POINT_DEDUCT_CONFIG_VALUE,getModel().getValue(POINT_DEDUCT_CONFIG_VALUE));
    showParameter.getCustomParams().put(Key_ANALYSIS_MODE,this.getView().getFormShowParameter().getCustomParam(Key_ANALYSIS_MODE));
    showParameter.getOpenStyle().setShowType(ShowType.Modal);
    this.getView().showForm(showParameter);
  }

  private void showCheckItemParamConfig(int rowIndex, String paramConfigValue) {
    // The stored value is mapped by preset row: row 6 passes it as amountFieldName, row 7 unpacks
    // its JSON into the date field and from date, and row 8 passes it as numberrange. Only row 8
    // under invoice cloud lifts the header-only restriction, because its serial-number field may
    // be an entry field.
    FormShowParameter showParameter = new FormShowParameter();
    showParameter.setFormId(FORMID_IDI_INVOICE_PARAMCONFIG);
    showParameter.getCustomParams().put("rowIndex", rowIndex);
    showParameter.getCustomParams().put(KEY_PARAMETER_ENTITYNUMBER, this.getSourceEntityNumber());
    Map<String, Object> paramConfigMap;
    boolean isUseInvoiceCloud = ParamFactory.getUseInvoiceCloud();
    boolean onlyHeadField = true;
    if (StringUtils.isNotEmpty(paramConfigValue)) {
      if(6 == rowIndex){
        showParameter.getCustomParams().put("amountFieldName", paramConfigValue);
      } else if (7 == rowIndex) {
        paramConfigMap = (Map<String, Object>) IDIJSONUtils.cast(paramConfigValue, Map.class);
        if (paramConfigMap != null) {
          showParameter.getCustomParams().put(KEY_FIELD_FROMDATEFIELD, paramConfigMap.get(KEY_FIELD_FROMDATEFIELD));
          showParameter.getCustomParams().put("fromdate", paramConfigMap.get("fromdate"));
        }
      }else if(8 == rowIndex){
        // Under invoice cloud row 8 must hold a field path, so an integer there is a range stored
        // while the cloud setting was off; an error is shown and the sub-form is not opened.
        if(isUseInvoiceCloud && IDIStringUtils.isInteger(paramConfigValue)){
          this.getView().showErrorNotification(ResManager.loadKDString("\u53c2\u6570\u201cisUseInvoiceCloud\u201d\u5df2\u6539\u53d8\uff0c\u8bf7\u91cd\u65b0\u914d\u7f6e\u7968\u636e\u68c0\u67e5\u3002",
              "IDIInvoiceFormPlugin_18", "data-idi-formplugin", new Object[0]));
          return;
        }
        showParameter.getCustomParams().put(KEY_NUMBERRANGE, paramConfigValue);
      }
    }
    if (8 == rowIndex && isUseInvoiceCloud) {
      onlyHeadField = false;
    }
    showParameter.getCustomParams().put(KEY_PARAMETER__OnlyHeadField, String.valueOf(onlyHeadField));
    showParameter.setCloseCallBack(new CloseCallBack(this, FORMID_IDI_INVOICE_PARAMCONFIG)); // 定义回调
    showParameter.getOpenStyle().setShowType(ShowType.Modal);
    this.getView().showForm(showParameter);
  }

  // 增值税发票OCR识别 查验启用条件
  private void showOcrInvoiceCondition() {
    // Fails fast when no source entity number was passed, although the editor itself is opened on
    // the fixed invoice entity "bos_invoice".
    String entityNumber = getSourceEntityNumber();
    Objects.requireNonNull(entityNumber);
    String ocrInvoiceJson = (String) getModel().getValue(KEY_OCRINVOICEJSON);
    FormShowParameter showParameter = new FormShowParameter();
    showParameter.setFormId(FormId_IDI_CONDITION_EDIT);
    showParameter.getCustomParams().put(CustParamKey_FORMULA, ocrInvoiceJson);
    showParameter.getCustomParams().put(KEY_PARAMETER_ENTITYNUMBER, "bos_invoice");
    showParameter.setCloseCallBack(new CloseCallBack(this, SET_OCR_INVOICE_CONDITION)); // 定义回调
    showParameter.getOpenStyle().setShowType(ShowType.Modal);
    this.getView().showForm(showParameter);
  }

  private void doClickRule() {
    // Needs an invoice type because the field tree offered to the condition editor includes the
    // invoice entity's fields; the current rule row's JSON is passed so its condition is edited in
    // place.
    String invoiceType = (String) this.getModel().getValue(KEY_FIELD_INVOICETYPE);
    String entityNumber = this.getSourceEntityNumber();
    if (StringUtils.isEmpty(invoiceType)) {
      this.getView().showErrorNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u201c\u7968\u636e\u7c7b\u578b\u201d\u3002",
          "IDIInvoiceFormPlugin_0", "data-idi-formplugin", new Object[0]));
      return;
    }
    int curRow = this.getModel().getEntryCurrentRowIndex(Key_RULE_LIST);
    String conditionJson = (String) this.getModel().getValue(Key_RULE_JSON, curRow);
    FormShowParameter showParameter = new FormShowParameter();
    showParameter.setFormId(FormId_IDI_CONDITION_EDIT);
    showParameter.getCustomParams().put(CustParamKey_FORMULA, conditionJson);
    showParameter.getCustomParams().put(KEY_PARAMETER_ENTITYNUMBER, entityNumber);
    // 实体信息
    TreeNode root =getRuleTreeNode();
    String flds_nodes = SerializationUtils.toJsonString(root);
    showParameter.getCustomParams().put(CustParamKey_TreeNodes, flds_nodes);
    showParameter.setCloseCallBack(new CloseCallBack(this, ActionId_RULE)); // 定义回调
    showParameter.getOpenStyle().setShowType(ShowType.Modal);
    this.getView().showForm(showParameter);
  }

  private TreeNode getRuleTreeNode(){
    // Builds one root with two collapsed children: the source bill's property tree and the
    // invoice-type entity's tree, the latter including non-physical fields. Both have their ids
    // rewritten by updateTreeNode so paths can be told apart by their bill prefix.
    String invoiceType = (String) this.getModel().getValue(KEY_FIELD_INVOICETYPE);
    String entityNumber = this.getSourceEntityNumber();
    TreeNode root = new TreeNode("", "root",
            ResManager.loadKDString("\u5355\u636e&\u7968\u636e\u5bf9\u8c61", "IDIInvoiceFormPlugin_7",
                    "data-idi-formplugin", new Object[0]),
            true);
    root.setIsOpened(true);
    MainEntityType sourceBillEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
    TreeNode sourceBillTreeNode = FormTreeBuilder
            .buildDynamicPropertyTree(sourceBillEntityType, null);
    this.updateTreeNode(sourceBillTreeNode, sourceBillEntityType, sourceBillEntityType.getName());
    root.addChild(sourceBillTreeNode);
    sourceBillTreeNode.setIsOpened(false);
    // 实体信息
    MainEntityType invoiceEntityType = EntityMetadataCache.getDataEntityType(invoiceType);
    PropTreeBuildOption optionInvoiceType = new PropTreeBuildOption();
    optionInvoiceType.setOnlyPhysicsField(false);
    TreeNode invoiceTreeNode = FormTreeBuilder
            .buildDynamicPropertyTree(invoiceEntityType, optionInvoiceType);
    this.updateTreeNode(invoiceTreeNode, invoiceEntityType, invoiceEntityType.getName());
    root.addChild(invoiceTreeNode);
    invoiceTreeNode.setIsOpened(false);
    return root;
  }

  @Override
  public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    // Dispatches sub-form results by action id; a null result leaves the fields of that case
    // unchanged in every branch except the rule and OCR ones, which handle empty input themselves.
    super.closedCallBack(closedCallBackEvent);
    String actionId = closedCallBackEvent.getActionId();
    Object result = closedCallBackEvent.getReturnData();
    switch (actionId) {
      case ActionId_RULE:
        receiveCondition((String) result);
        break;
      case SET_OCR_INVOICE_CONDITION:
        receiveOcrInvoiceCondition((String) result);
        break;
      case FORMID_IDI_GENERAL_POINT_DEDUCT:
        // With an empty list the marker is cleared first, which makes propertyChanged clear the
        // stored JSON, and then the returned JSON is written back, so the value field always ends
        // holding the sub-form's result.
        if (result != null) {
          List<DeductionGradeConfig> resultList = IDIJSONUtils.jsonCastToList((String) result, DeductionGradeConfig.class);
          if (resultList.isEmpty()) {
            // 全部是默认值 清空掉通用积分扣分配置
            getModel().setValue(POINT_DEDUCT_CONFIG, "");
          }else {
            getModel().setValue(POINT_DEDUCT_CONFIG, ResManager.loadKDString("\u5df2\u586b\u5199", "IDIInvoiceFormPlugin_17",
                    "data-idi-formplugin", new Object[0]));
          }
          getModel().setValue(POINT_DEDUCT_CONFIG_VALUE, result);
        }
        break;
      case FORMID_IDI_INVOICE_PARAMCONFIG:
        if (result != null) {
          // The returned map's display text and value are written into the preset row selected
          // now, which is the row whose parameter field was clicked.
          Map<String, Object> resultMap = (Map<String, Object>) IDIJSONUtils.cast(result.toString(), Map.class);
          if (resultMap != null) {
            int rowIndex = getModel().getEntryCurrentRowIndex(PREPARE_ENTRYENTITY);
            getModel().setValue(CHECKITEM_PARAMCONFIG,resultMap.get(CHECKITEM_PARAMCONFIG),rowIndex);
            getModel().setValue(PARAMCONFIG_VALUE,resultMap.get(PARAMCONFIG_VALUE),rowIndex);
          }
        }
        break;
      case ACTION_CUSTOMINVOICEPARAMACTION:
        // An empty result leaves both the marker and the stored JSON as they were.
        if (!StringUtils.isEmpty((String) result)) {
          getModel().setValue(KEY_CUSTOMINVOICEPARAM, ResManager.loadKDString("\u5df2\u586b\u5199",
              "IDISchemaFormPlugin_14", "data-idi-formplugin", new Object[0]));
          getModel().setValue(KEY_CUSTOMINVOICEPARAMJSON, result);
        }
        break;
      case ActionId_SET_START_CONDITION:
        if (result != null) {
          dealReturnStartCondition(result.toString());
        }
        break;
      default:
        break;
    }
  }

  private void receiveOcrInvoiceCondition(String result) {
    // A result that is empty or fails to parse leaves the OCR fields unchanged; otherwise the
    // description and raw JSON are stored together.
    if (!StringUtils.isEmpty(result)) {
      IDICondition condition = IDIJSONUtils.cast(result, IDICondition.class);
      if (condition != null) {
        String exprTran = getExprDesc(condition);
        getModel().setValue(KEY_OCRINVOICECONDITION, exprTran);
        getModel().setValue(KEY_OCRINVOICEJSON, result);
      }
    }
  }

  private void receiveCondition(String conditionJson) {
    // Writes the returned condition JSON and its description into the current rule row; an empty
    // result leaves that row as it was.
    int curRow = this.getModel().getEntryCurrentRowIndex(Key_RULE_LIST);
    if (StringUtils.isNotEmpty(conditionJson)) {
      IDICondition condition = IDIJSONUtils.cast(conditionJson, IDICondition.class);
      String exprTran = getExprDesc(condition);
      this.getModel().setValue(Key_RULE_JSON, conditionJson, curRow);
      this.getModel().setValue(Key_RULE, exprTran, curRow);
    }
  }

  private String getExprDesc(IDICondition condition) {
    // Picks the text shown for a condition: a hand-written description wins, then the translated
    // expression, then the raw expression; e.g. with no description and an empty translation the
    // raw expression is returned, and null gives "".
    if (condition == null) {
      return "";
    } else {
      String handDesc = condition.getDescription() != null ? condition.getDescription().toString() : "";

      if (StringUtils.isNotEmpty(handDesc)) {
        return handDesc;
      } else if (StringUtils.isNotEmpty(condition.getExprTran())) {
        return condition.getExprTran();
      } else {
        return condition.getExpression();
      }
    }
  }

  private void addItemEntry(){
    // Shows the panel and selects the grid row at index rowCount - 1, the last row of the item
    // grid.
    IDataModel model = this.getModel();
    int rowCount = model.getEntryRowCount(KEY_CONTROL_ITEMENTRY);
    this.getView().setVisible(Boolean.TRUE, new String[] {KEY_CONTROL_PANEL});
    EntryGrid entryGrid = this.getView().getControl(KEY_CONTROL_ITEMENTRY);

    entryGrid.selectRows(rowCount - 1);
  }

  private String save() {
    // Builds a new InvoiceConfig purely from the form, so nothing of the original detailConfig
    // survives unless it is shown here; the preset flags, parameters and percentages are read by
    // the fixed row indices 0 to 8.
    IDataModel model = this.getModel();

    int rowCount = model.getEntryRowCount(KEY_CONTROL_ITEMENTRY);

    InvoiceConfig ic = new InvoiceConfig();
    // 启动条件
    IDICondition startCondition = null;
    String startConditionJson = (String) getModel().getValue(KEY_STARTCONDITIONJSON_TAG);
    if (StringUtils.isNotEmpty(startConditionJson)) {
      startCondition = IDIJSONUtils.cast(startConditionJson, IDICondition.class);
    }
    ic.setStartCondition(startCondition);
    ic.setCompanyFieldName((String) model.getValue(KEY_FIELD_COMPANYFIELD));
    ic.setLocalNoInvoiceTip(
        IDIStringUtils.ormLocaleToLocate((OrmLocaleValue) model.getValue(KEY_FIELD_NOINVOICETIP)));

    // 是否使用自定义增值税发票信息模块字段
    boolean useCustomInvoiceParam = (boolean) model.getValue(KEY_USECUSTOMINVOICEPARAM);
    ic.setUseCustomInvoiceParam(useCustomInvoiceParam);
    if (useCustomInvoiceParam) {
      String customInvoiceParamStr = (String) model.getValue(KEY_CUSTOMINVOICEPARAMJSON);
      CustomInvoiceParam cip = IDIJSONUtils.cast(customInvoiceParamStr, CustomInvoiceParam.class);
      ic.setCustomInvoiceParam(cip);
    }

    ic.setCertifiedOfInvoice((Boolean) this.getModel().getValue(IS_ENABLE, 0));
    ic.setDuplicate((Boolean) this.getModel().getValue(IS_ENABLE, 1));
    ic.setCheckInvoiceHeader((Boolean) this.getModel().getValue(IS_ENABLE, 2));
    ic.setBuyerTaxCode((Boolean) this.getModel().getValue(IS_ENABLE, 3));
    ic.setCompletedOfSalerInfo((Boolean) this.getModel().getValue(IS_ENABLE, 4));
    ic.setCompletedOfBuyerInfo((Boolean) this.getModel().getValue(IS_ENABLE, 5));
    ic.setFullAmountOfAllInvoices((Boolean) this.getModel().getValue(IS_ENABLE, 6));
    ic.setCrossOneYear((Boolean) this.getModel().getValue(IS_ENABLE, 7));
    ic.setContinuousNumber((Boolean) this.getModel().getValue(IS_ENABLE, 8));
    // 发票全额查验的发票金额字段
    ic.setAmountFieldName((String) this.getModel().getValue(PARAMCONFIG_VALUE,6));
    // 禁止跨年报销的日期字段与起始日期
    String paramConfigValue = (String) this.getModel().getValue(PARAMCONFIG_VALUE,7);
    // Row 7's JSON holds the date field and the from date; the from date is cast straight to long
    // as epoch milliseconds, and an absent from date leaves it unset.
    if (StringUtils.isNotEmpty(paramConfigValue)) {
      Map<String, Object> paramConfigMap =
          (Map<String, Object>) IDIJSONUtils.cast(paramConfigValue, Map.class);
      if (paramConfigMap.get("fromdate") != null) {
        ic.setFromDate(new Date((long) paramConfigMap.get("fromdate")));
      }
      ic.setRequestDateField((String) paramConfigMap.get("fromdatefield"));
    }
    // 发票连号范围
    String numRangeOrSerialNoField = (String) this.getModel().getValue(PARAMCONFIG_VALUE,8);
    // 是否使用增值税云服务
    boolean isUseInvoiceCloud = ParamFactory.getUseInvoiceCloud();
    // The same row-8 value is read two ways: under invoice cloud as a serial-number field path,
    // otherwise as a range, e.g. "3" gives 3 and an empty value gives null.
    if(isUseInvoiceCloud) {
      ic.setSerialNoField(numRangeOrSerialNoField);
    }else {
      ic.setNumberRange(StringUtils.isEmpty(numRangeOrSerialNoField)? null : Integer.parseInt(numRangeOrSerialNoField));
    }

    // 获取扣次信息
    ic.setCertifiedOfInvoiceDeductionGradePercent((Integer) getModel().getValue(POINTS_DEDUCT_PROPORTION, 0));
    // Percentages are read per preset row in the same index order as the enabled flags above; in
    // no-score mode these columns were zeroed on load.
    ic.setDuplicateDeductionGradePercent((Integer) getModel().getValue(POINTS_DEDUCT_PROPORTION, 1));
    ic.setCheckInvoiceHeaderDeductionGradePercent((Integer) getModel().getValue(POINTS_DEDUCT_PROPORTION, 2));
    ic.setBuyerTaxCodeDeductionGradePercent((Integer) getModel().getValue(POINTS_DEDUCT_PROPORTION, 3));
    ic.setCompletedOfSalerInfoDeductionGradePercent((Integer) getModel().getValue(POINTS_DEDUCT_PROPORTION, 4));
    ic.setCompletedOfBuyerInfoDeductionGradePercent((Integer) getModel().getValue(POINTS_DEDUCT_PROPORTION, 5));
    ic.setFullAmountOfAllInvoicesDeductionGradePercent((Integer) getModel().getValue(POINTS_DEDUCT_PROPORTION, 6));
    ic.setCrossOneYearDeductionGradePercent((Integer) getModel().getValue(POINTS_DEDUCT_PROPORTION, 7));
    ic.setContinuousNumberGradePercent((Integer) getModel().getValue(POINTS_DEDUCT_PROPORTION, 8));
    // 增值税发票OCR识别 查验启用条件
    String ocrInvoiceJson = (String) model.getValue(KEY_OCRINVOICEJSON);
    // The OCR condition is set only when its JSON is present and parses, so clearing the visible
    // field in propertyChanged removes it from the result.
    if (StringUtils.isNotEmpty(ocrInvoiceJson)) {
      IDICondition idiCondition = IDIJSONUtils.cast(ocrInvoiceJson, IDICondition.class);
      if (idiCondition != null) {
        ic.setIdiCondition(idiCondition);
      }
    }

    // 通用积分扣分配置
    String generalPointDeduct = (String) model.getValue(POINT_DEDUCT_CONFIG_VALUE);
    // The custom list is copied from each row's hidden JSON in grid order; it relies on click
    // having saved the open panel and on validate having removed rows without an invoice type.
    List<DeductionGradeConfig> deductionGradeConfigList =   IDIJSONUtils.jsonCastToList(generalPointDeduct, DeductionGradeConfig.class);
    ic.setDeductionGradeConfigList(deductionGradeConfigList);
    List<InvoiceConfigCustom> list = new ArrayList<>(rowCount);
    ic.setCustomList(list);
    for (int i = 0; i < rowCount; i++) {
      String customJson = (String) model.getValue(KEY_FIELD_CUSTOMCONFIGJSON, i);
      list.add(IDIJSONUtils.cast(customJson, InvoiceConfigCustom.class));
    }
    String result = IDIJSONUtils.toJsonString(ic);
    return result;
  }

  private boolean validate() {
    // Checks run in a fixed order and the first failure shows its message and returns false:
    // company field, no-invoice tip, custom-parameter JSON, parameters of enabled rows 6 to 8,
    // then the custom items.
    IDataModel model = this.getModel();

    String companyField = (String) model.getValue(KEY_FIELD_COMPANYFIELD);
    if (StringUtils.isEmpty(companyField)) {
      this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5f55\u5165\u6e90\u5355\u201d\u8d39\u7528\u627f\u62c5\u516c\u53f8\u201c\u3002",
          "IDIInvoiceFormPlugin_1", "data-idi-formplugin", new Object[0]));
      return false;
    }

    // 无发票信息提示语
    String noInvoiceTip =   model.getValue(KEY_FIELD_NOINVOICETIP) == null ?  "" :  model.getValue(KEY_FIELD_NOINVOICETIP).toString();
    if (StringUtils.isEmpty(noInvoiceTip)) {
      this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5f55\u5165\u5355\u636e\u65e0\u53d1\u7968\u65f6\u7684\u63d0\u793a\u8bed\u3002", "IDIInvoiceFormPlugin_15","data-idi-formplugin", new Object[0]));
      return false;
    }
    // 是否使用自定义参数
    boolean useCustomInvoiceParam = (boolean) model.getValue(KEY_USECUSTOMINVOICEPARAM);
    String customInvoiceParam = (String) model.getValue(KEY_CUSTOMINVOICEPARAMJSON);
    if (useCustomInvoiceParam && StringUtils.isEmpty(customInvoiceParam)) {
      this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5f55\u5165\u63a5\u53e3\u53c2\u6570\u914d\u7f6e\u3002", "IDIInvoiceFormPlugin_16","data-idi-formplugin", new Object[0]));
      return false;
    }

    // 发票全额查验参数
    boolean fullAmountOfInvoices = (boolean) model.getValue(IS_ENABLE, 6);
    // An enabled check of row 6 or 7 without a stored parameter value is rejected, because save
    // would otherwise write it with no amount field or date field.
    String fullAmountOfInvoicesConfig = (String) model.getValue(PARAMCONFIG_VALUE, 6);
    if(fullAmountOfInvoices && StringUtils.isEmpty(fullAmountOfInvoicesConfig)){
      this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5f55\u5165\u53d1\u7968\u91d1\u989d\u8db3\u989d\u67e5\u9a8c\u7684\u68c0\u67e5\u53c2\u6570\u914d\u7f6e\u3002",
          "IDIInvoiceFormPlugin_10", "data-idi-formplugin", new Object[0]));
      return false;
    }
    // 禁止跨年报销 参数
    boolean crossOneYear = (boolean) model.getValue(IS_ENABLE, 7);
    String crossOneYearConfig = (String) model.getValue(PARAMCONFIG_VALUE, 7);
    if(crossOneYear && StringUtils.isEmpty(crossOneYearConfig)){
      this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5f55\u5165\u662f\u5426\u8fdd\u89c4\u8de8\u5e74\u62a5\u9500\u7684\u68c0\u67e5\u53c2\u6570\u914d\u7f6e\u3002",
          "IDIInvoiceFormPlugin_11", "data-idi-formplugin", new Object[0]));
      return false;
    }
    // 发票连号
    boolean isContinuousNumber = (boolean) model.getValue(IS_ENABLE, 8);
    String numRangeOrSerialNoField = (String) model.getValue(PARAMCONFIG_VALUE, 8);
    if( isContinuousNumber){
      if(StringUtils.isEmpty(numRangeOrSerialNoField)){
        this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5f55\u5165\u53d1\u7968\u8fde\u53f7\u68c0\u67e5\u7684\u68c0\u67e5\u53c2\u6570\u914d\u7f6e\u3002",
            "IDIInvoiceFormPlugin_13", "data-idi-formplugin", new Object[0]));
        return false;
      }
      // 是否使用增值税云服务
      boolean UseInvoiceCloud = ParamFactory.getUseInvoiceCloud();
      // Under invoice cloud an integer in row 8 is a range left from the other setting, so the
      // user must reconfigure it before saving.
      if (UseInvoiceCloud && IDIStringUtils.isInteger(numRangeOrSerialNoField)) {
        this.getView().showTipNotification(ResManager.loadKDString("\u53c2\u6570\u201cisUseInvoiceCloud\u201d\u5df2\u6539\u53d8\uff0c\u8bf7\u91cd\u65b0\u914d\u7f6e\u7968\u636e\u68c0\u67e5\u3002",
                "IDIInvoiceFormPlugin_18", "data-idi-formplugin", new Object[0]));
        return false;
      }
    }

    // noPrepare stays true only when none of the preset rows is enabled.
    int prepareRowCount = model.getEntryRowCount(PREPARE_ENTRYENTITY); // 初始检查项行数
    boolean noPrepare = true;
    for (int i = 0; i < prepareRowCount; i++) {
      // 初始检查项中没有一个启用的
      boolean isEnable = (boolean) model.getValue(IS_ENABLE, i);
      if (isEnable) {
        noPrepare = false;
        break;
      }
    }

    int rowCount = model.getEntryRowCount(KEY_CONTROL_ITEMENTRY);

    List<Integer> deleteList = new ArrayList<>();
    boolean checkCustom = false;
    boolean noCustom = true;// 定义是否有自定义检查项
    // Custom rows whose JSON has no invoice type are collected for deletion; typed rows with no
    // rules set checkCustom; every rule of a typed row needs a name, show words and a condition.
    // The row number in the message is rule.getIndex() + 1, and since getFormulaData counts
    // skipped blank rows, a rule in the third grid row is reported as row 3 even if the first row
    // was blank.
    if (rowCount > 0) {
      for (int i = 0; i < rowCount; i++) {
        String text = (String) model.getValue(KEY_FIELD_INVOICETYPE_TXT, i);
        String config = (String) model.getValue(KEY_FIELD_CUSTOMCONFIGJSON, i);
        InvoiceConfigCustom item = IDIJSONUtils.cast(config, InvoiceConfigCustom.class);
        String invoiceType = item == null ? null : item.getInvoiceType();
        if (StringUtils.isEmpty(invoiceType)) {
          deleteList.add(i);
        } else {

          // 检查自定义检查项的规则
          List<InvoiceDecisionRule> ruleList = item.getRuleList();
          if (ruleList == null || ruleList.isEmpty()) {
              checkCustom = true;
          } else {

            for (int ruleIndex = 0; ruleIndex < ruleList.size(); ruleIndex++) {
              InvoiceDecisionRule rule = ruleList.get(ruleIndex);

              if (StringUtils.isEmpty(rule.getName())) {
                this.getView().showTipNotification(
                    String.format(ResManager.loadKDString("\uff08%1$s\uff09\u68c0\u67e5\u9879\u7b2c%2$d\u884c\u89c4\u5219\u201c%3$s\u201d\u4e0d\u80fd\u4e3a\u7a7a\u3002",
                        "IDIInvoiceFormPlugin_9", "data-idi-formplugin", new Object[0]), text,
                        rule.getIndex() + 1,
                        ResManager.loadKDString("\u63cf\u8ff0", "IDIInvoiceFormPlugin_8",
                            "data-idi-formplugin", new Object[0])));
                return false;
              }

              if (StringUtils.isEmpty(rule.getShowWords())) {
                this.getView().showTipNotification(
                    String.format(ResManager.loadKDString("\uff08%1$s\uff09\u68c0\u67e5\u9879\u7b2c%2$d\u884c\u89c4\u5219\u201c%3$s\u201d\u4e0d\u80fd\u4e3a\u7a7a\u3002",
                        "IDIInvoiceFormPlugin_9", "data-idi-formplugin", new Object[0]), text,
                        rule.getIndex() + 1,
                        ResManager.loadKDString("\u663e\u793a\u8bdd\u672f", "IDIInvoiceFormPlugin_6",
                            "data-idi-formplugin", new Object[0])));
                return false;
              }

              if (rule.getCondition() == null) {
                this.getView().showTipNotification(
                    String.format(ResManager.loadKDString("\uff08%1$s\uff09\u68c0\u67e5\u9879\u7b2c%2$d\u884c\u89c4\u5219\u201c%3$s\u201d\u4e0d\u80fd\u4e3a\u7a7a\u3002",
                        "IDIInvoiceFormPlugin_9", "data-idi-formplugin", new Object[0]), text,
                        rule.getIndex() + 1,
                        ResManager.loadKDString("\u89c4\u5219\u914d\u7f6e", "IDIInvoiceFormPlugin_19",
                            "data-idi-formplugin", new Object[0])));
                return false;
              }
            }
          }
          // Any custom item with an invoice type counts as configured here, even one whose rule
          // list is empty.
          noCustom = false;
        }
      }
    }
    // 既无启用的初始检查项也无自定义检查项
    if (noPrepare && noCustom) {
      this.getView().showErrorNotification(ResManager.loadKDString("\u8bf7\u5148\u914d\u7f6e\u68c0\u67e5\u9879\u3002",
          "IDIInvoiceFormPlugin_20", "data-idi-formplugin", new Object[0]));
      return false;
    }
    // The untyped rows are deleted before the final rule check, so they are gone from the grid
    // even when that check then fails.
    int[] deleteArr = new int[deleteList.size()];
    for (int i = 0; i < deleteArr.length; i++) {
      deleteArr[i] = deleteList.get(i);
    }

    // 删除无信息的行数
    model.deleteEntryRows(KEY_CONTROL_ITEMENTRY, deleteArr);
    // 存在规则为空的自定义检查项时提示
    if (checkCustom) {
      this.getView().showErrorNotification(ResManager.loadKDString("\u68c0\u67e5\u89c4\u5219\u914d\u7f6e\u5747\u4e0d\u4e3a\u7a7a\u624d\u80fd\u4fdd\u5b58\u3002",
          "IDIInvoiceFormPlugin_5", "data-idi-formplugin", new Object[0]));
      return false;
    }
    return true;
  }

  @Override
  public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
    // After the delete-entry operation the remaining row index is cached together with deleteMark,
    // so the next entryRowClick does not write the panel into an index that may now belong to a
    // different item. With no rows left the panel is hidden and its fields and rules are cleared.
    super.afterDoOperation(afterDoOperationEventArgs);
    String operateKey = afterDoOperationEventArgs.getOperateKey();
    if (KEY_OPERATE_DELETEENTRY.equals(operateKey)) {
      int rowCount = getModel().getEntryRowCount(KEY_CONTROL_ITEMENTRY);
      if (rowCount > 0) {
        int itemCurrentRowIndex = getModel().getEntryCurrentRowIndex(KEY_CONTROL_ITEMENTRY);
        // 记录当前行并标记删除，下次行点击时不回存旧行
        getPageCache().put("currow",itemCurrentRowIndex+"");
        getPageCache().put("deleteMark","deleteMark");
      } else {
        this.getView().setVisible(Boolean.FALSE, new String[] {KEY_CONTROL_PANEL});
        getModel().setValue(KEY_FIELD_INVOICETYPE, null);
        getModel().setValue(KEY_FIELD_CHECKNAME, null);
        getModel().deleteEntryData(Key_RULE_LIST);
      }
    }
  }

  /**
   * 将右侧面板的配置保存到指定分录行
   *
   * @param row 当前行
   */
  private void saveRuleToItem(Integer row) {
    // Rebuilds the custom item at row from the panel: invoice type, multilingual check name and
    // the rules from getFormulaData are serialized into the row's hidden JSON, and the grid text
    // becomes the name or, if empty, the type's caption. A row at or past the row count is
    // ignored.
    IDataModel model = this.getModel();
    int itemRowCount = model.getEntryRowCount(KEY_CONTROL_ITEMENTRY);
    if(row < itemRowCount ){
      InvoiceConfigCustom customConfig = new InvoiceConfigCustom();
      // 获取当前的发票类型
      String invoiceType = (String) model.getValue(KEY_FIELD_INVOICETYPE);
      customConfig.setInvoiceType(invoiceType);
      LocaleString localCheckName = model.getValue(KEY_FIELD_CHECKNAME) == null ?  new LocaleString("") :  IDIStringUtils.ormLocaleToLocate((OrmLocaleValue)model.getValue(KEY_FIELD_CHECKNAME));
      String checkName =  localCheckName.toString();
      customConfig.setLocalCheckName(localCheckName);
      // 获取当前赋值的发票类型检查文本
      if(StringUtils.isNotEmpty(checkName)){
        model.setValue(KEY_FIELD_INVOICETYPE_TXT, checkName, row);
      }else {
        InvoiceTypeMap = getInvoiceTypeCaption();
        String invoiceText = InvoiceTypeMap.get(invoiceType);
        model.setValue(KEY_FIELD_INVOICETYPE_TXT, invoiceText, row);
      }

      List<InvoiceDecisionRule> formulaDataList = getFormulaData();

      customConfig.setRuleList(formulaDataList);

      String configItemStr = IDIJSONUtils.toJsonString(customConfig);
      model.setValue(KEY_FIELD_CUSTOMCONFIGJSON, configItemStr, row);
    }
  }
  /**
   * 将规则分录数据转换为规则对象，全空行跳过
   */
  private List<InvoiceDecisionRule> getFormulaData() {
    // Plain text of name and show words is read only to detect empty rows, while the rule keeps
    // the full multilingual values. index counts every grid row, skipped ones included, so a
    // rule's index stays its grid position.
    DynamicObjectCollection entryEntity = getModel().getEntryEntity(Key_RULE_LIST);
    List<InvoiceDecisionRule> ruleList = new ArrayList<>();
    if (entryEntity == null || entryEntity.isEmpty()) {
          return ruleList;
    } else {
      int index = 0;
      for (DynamicObject obj : entryEntity) {
        String name = obj.get(Key_TITLE)==null?"":  obj.get(Key_TITLE).toString();
        String showWords = obj.get(Key_SHOWWORDS)==null?"":  obj.get(Key_SHOWWORDS).toString();
        boolean isPass = obj.getBoolean(Key_ISPASS);
        String status = obj.getString(Key_STATUS);
        String ruleJson = obj.getString(Key_RULE_JSON);

        // 是否展示全部不合规的项
        boolean showAllCheckTrue = obj.getBoolean(KEY_SHOWALLCHECKTRUE);

        // 发票规则扣分比例
        int deductionGradePercent = obj.getInt(POINTS_DEDUCT_PROPORTION2);

        // A row is skipped only when name, show words and condition JSON are all empty; pass flag,
        // status and percentage alone do not keep it.
        if (StringUtils.isEmpty(name) && StringUtils.isEmpty(showWords)
            && StringUtils.isEmpty(ruleJson)) {
          index += 1;
          continue;
        }
          IDICondition formulaObj =
              IDIJSONUtils.cast(ruleJson, IDICondition.class);

          InvoiceDecisionRule rule = new InvoiceDecisionRule();

          rule.setLocalName(IDIStringUtils.ormLocaleToLocate((OrmLocaleValue)obj.get(Key_TITLE)));
          rule.setLocalShowWords(IDIStringUtils.ormLocaleToLocate((OrmLocaleValue)obj.get(Key_SHOWWORDS)));
          rule.setPass(isPass);
          rule.setDecisionStatus(status);
          rule.setCondition(formulaObj);
          rule.setDeductionGradePercent(deductionGradePercent);
          rule.setShowAllCheckTrue(showAllCheckTrue);
          rule.setIndex(index);
          ruleList.add(rule);
          index += 1;
      }
    }
    return ruleList;
  }

  /***
   * 获取源单实体标识
   */
  private String getSourceEntityNumber(){
    // Returns null when the caller passed no entitynumber parameter, which showStartConditionForm
    // and showOcrInvoiceCondition check for.
    return (String) this.getView().getFormShowParameter()
            .getCustomParam(KEY_PARAMETER_ENTITYNUMBER);
  }

  public void entryRowClick(RowClickEvent evt) {
    // Saves the panel into the previously selected row, then loads the clicked one; e.g. with
    // currow "0" a click on row 2 writes the panel into row 0, caches "2" and loads row 2. After a
    // deletion deleteMark skips the save once and is removed.
    String curRow=getPageCache().get("currow");
    int oldRows = -1;
    if(!StringUtils.isEmpty(curRow)){
       oldRows = Integer.parseInt(curRow);
    }
    int newRow =evt.getRow();
    getPageCache().put("currow",String.valueOf(evt.getRow()));
    // 判断是否删除了行数
    String deleteMark = getPageCache().get("deleteMark");
    if (oldRows > -1 && StringUtils.isEmpty(deleteMark)) {
      // 未删除行时回存上一行的规则配置
      saveRuleToItem(oldRows);
    } else {
      getPageCache().remove("deleteMark");
    }
    updatePanel(newRow);
  }

  /***
   * 处理返回启动条件公式
   */
  private void dealReturnStartCondition(String conditionJson) {
    // An empty result leaves the start condition as it was; JSON that does not parse clears both
    // fields, otherwise the description and JSON are stored together.
    if (StringUtils.isNotEmpty(conditionJson)) {
      IDICondition condition = IDIJSONUtils.cast(conditionJson, IDICondition.class);
      if(condition == null) {
        getModel().setValue(KEY_STARTCONDITION, "");
        getModel().setValue(KEY_STARTCONDITIONJSON_TAG, "");
      }else {
        String exprTran = getExprDesc(condition);
        getModel().setValue(KEY_STARTCONDITION, String.format(ResManager.loadKDString("%s",
            "IDISchemaFormPlugin_2", "data-idi-formplugin", new Object[0]), exprTran));
        getModel().setValue(KEY_STARTCONDITIONJSON_TAG, conditionJson);
      }
    }
  }

}
