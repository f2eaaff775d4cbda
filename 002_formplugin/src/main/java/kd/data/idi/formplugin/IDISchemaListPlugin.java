/*
 * Runs the decision-scheme configuration list and decides what each toolbar operation does. New,
 * copy, modify and view open the configuration form in a new main tab, after a per-operation
 * permission check; modify must also take a data lock on the scheme. If the lock fails, the user
 * is asked to confirm, and choosing Yes re-invokes view, which opens the same form read-only
 * without a lock. Enable is held back until the news disclaimer is accepted, and closedCallBack
 * re-invokes it once accepted. The list also fills in missing descriptions, builds the
 * source-entity filter options, rewrites the rule column on export and checks the product license
 * before the list opens.
 */
package kd.data.idi.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.lang.Lang;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mutex.impl.MutexLockInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.data.idi.engine.SchemaExecutorLogger;
import kd.data.idi.util.IDIDisclaimerUtil;
import kd.data.idi.util.SchemaExeResultHelper;

/**
 *
 * @Description 决策方案配置列表
 */
public class IDISchemaListPlugin extends AbstractListPlugin {

    /**
     * Custom parameters read by the configuration form: billId carries the primary key of the
     * selected scheme, and iscopy and onlyview are flags.
     */
    private static final String CustParamKey_BillId = "billId";
    private static final String CustParamKey_ISCOPY = "iscopy";
    private static final String CustParamKey_ONLYVIEW = "onlyview";
    /**
     * Form opened by new, copy, modify and view, and also the entity key passed to the
     * specific-permission check.
     */
    private static final String FormId_Schema_Config = "idi_schema_config";

    /**
     * Key of the tab container that the configuration form opens into.
     */
    private static final String Key_TABAP = "tabap";

    private static final String Key_BILLLISTAP="billlistap";

    private static final String OperateKey_Copy = "copy";
    private static final String OperateKey_New = "new";
    private static final String OperateKey_DELETERESULT = "deleteresult";
    /**
     * Action id that closedCallBack matches to recognise the disclaimer dialog closing.
     */
    private static final String CLOSED_CALLBACK_DISCLAIMER = "closedCallbackDisclaimer";
    private static final String OPERATION_ENABLE = "enable";
    /**
     * Callback id that ties the lock-conflict confirm dialog to confirmCallBack.
     */
    private static final String ActionId_LockedConfirm = "lockedConfirm";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        if (OPERATION_ENABLE.equals(formOperate.getOperateKey())) {
            Object[] ids = args.getListSelectedData().getPrimaryKeyValues();
            // Enable is cancelled only when the selected schemes include enabled news items and
            // the disclaimer has not been accepted yet; once it is accepted, closedCallBack
            // invokes enable again.
            if (IDIDisclaimerUtil.isNewsAndEnabled(ids) && !IDIDisclaimerUtil.disclaimerStatus()) {
                IDIDisclaimerUtil.showDisclaimer(this.getView(), this);
                args.setCancel(true);
            }
        } else if ("modify".equals(formOperate.getOperateKey())) {
            // 这里重点：告诉平台，这里不需要前端校验
            formOperate.getOption().setVariableValue("ignoreValidation", Boolean.TRUE.toString());
        }
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        // 列表数据绑定前事件
        super.beforePackageData(e);
        // 多语言描述为空时，用原表的描述补全
        try {
            // Only rows of the page being rendered are examined, so one cache load covers the
            // whole page.
            DynamicObjectCollection pageData = e.getPageData();
            // 1 获取当前页数据id
            Object[] ids = pageData.stream().map(DataEntityBase::getPkValue).toArray();
            // 2 根据id获取原表数据
            Map<Object, DynamicObject> idiSchemaMap = BusinessDataServiceHelper.loadFromCache(
                    "idi_schema",
                    "id,desc",
                    new QFilter[]{new QFilter("id", "in", ids)});
            // A row is changed only when its multidesc is blank and the scheme record has a
            // non-blank desc. Example: multidesc "" and desc "X" sets multidesc to a zh_CN value
            // "X"; a row that already has a multidesc keeps it.
            for (DynamicObject row : pageData) {
                DynamicObject schema = idiSchemaMap.get(row.get("id"));
                if (StringUtils.isBlank(row.getString("multidesc")) && (schema != null && StringUtils.isNotBlank(schema.getString("desc")))) {
                    row.set("multidesc", new LocaleString(Lang.zh_CN.toString(), schema.getString("desc")));
                }
            }
        } catch (Exception ignore) {
            // Any failure is only logged, and the page still renders with whatever descriptions it
            // already had.
            SchemaExecutorLogger.info("IDI multi-language exception" + Arrays.toString(ignore.getStackTrace()));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Every operation other than the four form-opening ones stops here. For deleteresult, the
        // stored records are removed only when the operation reported success.
        if (!OperateKey_New.equals(args.getOperateKey())
                && !"modify".equals(args.getOperateKey())
                && !"view".equals(args.getOperateKey())
                && !OperateKey_Copy.equals(args.getOperateKey())) {
            if (OperateKey_DELETERESULT.equals(args.getOperateKey()) && args.getOperationResult().isSuccess()) {
                SchemaExeResultHelper.deleteRecord();
            }
            return;
        }

        //具体表单标识
        FormShowParameter showParameter = new FormShowParameter();
        //校验权限的权限项标识
        String permission = null;
        //错误提示
        String operateCaption = null;
        // Each branch picks the permission item checked below, the caption used in the denial
        // message, and the form status.
        if (OperateKey_New.equals(args.getOperateKey())) {
            permission = "47156aff000000ac";
            operateCaption = ResManager.loadKDString("新增", "IDISchemaListPlugin_0", "data-idi-formplugin");
            showParameter.setStatus(OperationStatus.ADDNEW);
        } else if (OperateKey_Copy.equals(args.getOperateKey())) {
            permission = "4730fc9f000020ae";
            operateCaption = ResManager.loadKDString("复制", "IDISchemaListPlugin_2", "data-idi-formplugin");
            showParameter.setStatus(OperationStatus.ADDNEW);
            showParameter.setCustomParam(CustParamKey_ISCOPY, Boolean.TRUE);
            // Copy takes its key from the list selection, while modify and view take it from the
            // operation's focus row. A null key means nothing is opened.
            Object pkValue = this.getSelectedPkValue();
            if (pkValue == null) {
                return;
            }
            showParameter.setCustomParam(CustParamKey_BillId, pkValue);
        } else if ("modify".equals(args.getOperateKey()) || "view".equals(args.getOperateKey())) {
            permission = "4715a0df000000ac";
            operateCaption = ResManager.loadKDString("修改", "IDISchemaListPlugin_4", "data-idi-formplugin");
            Object pkValue = getPkValue(args);
            if (pkValue == null) {
                return;
            }
            showParameter.setCustomParam(CustParamKey_BillId, pkValue);
            showParameter.setStatus(OperationStatus.EDIT);
            // View opens in EDIT status like modify, but adds the onlyview flag. It never takes
            // the data lock, because the lock step below runs for modify only.
            if ("view".equals(args.getOperateKey())) {
                showParameter.setCustomParam(CustParamKey_ONLYVIEW, true);
            }
        }
        //具体权限控制
        String userID = String.valueOf(RequestContext.get().getCurrUserId());
        // The user id is parsed as a long, and the denial message puts the operation caption into
        // its %s placeholder.
        if (StringUtils.isNotEmpty(userID) && StringUtils.isNotEmpty(permission) && !PermissionServiceHelper.hasSpecificPerm(Long.parseLong(userID), "idi", FormId_Schema_Config, permission)) {
            String errorMesg = ResManager.loadKDString("您没有业务对象“决策方案配置”操作“%s”的功能权限，请联系管理员。", "IDISchemaListPlugin_3", "data-idi-formplugin");
            this.getView().showErrorNotification(String.format(errorMesg, operateCaption));
            return;
        }
        // The lock is requested only after the permission check passes, so a user without
        // permission never holds a lock. On failure, requireDataMutex has already shown the
        // confirm dialog, so nothing is opened here.
        if ("modify".equals(args.getOperateKey()) && !requireDataMutex(getPkValue(args))) {
            return;
        }
        showParameter.setFormId(FormId_Schema_Config);
        //Tab 页签上打开界面
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        //显示的Key
        showParameter.getOpenStyle().setTargetKey(Key_TABAP);
        // The listoperation callback makes closedCallBack run when the tab closes, and that
        // callback refreshes the list.
        CloseCallBack closeCallBack = new CloseCallBack(this.getClass().getName(), "listoperation");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * 申请数据锁，并获得数据锁
     * @param pkValue 主键
     * @return <code>true</code>标识加锁成功，<code>false</code>标识加锁失败
     */
    private boolean requireDataMutex(Object pkValue) {
        // With a null key the method reports success. Modify then goes on to open the form.
        if (pkValue == null) {
            // 没有主键时不申请数据锁
            return true;
        }
        StringBuilder failInfo = new StringBuilder();
        // The lock is keyed by the scheme's primary key as a string, on the idi_schema entity,
        // under the modify operation.
        MutexLockInfo lockInfo = new MutexLockInfo(String.valueOf(pkValue), null, null, "idi_schema", "modify",
                true, null);
        // MutexHelper fills failInfo on failure, and that text becomes the confirm dialog's
        // message.
        boolean isLockSucceed = MutexHelper.require(this.getView(), lockInfo, failInfo);
        if (!isLockSucceed) {
            // 加锁失败后，前端支持弹框提示用户选择
            showLockedConfirm(failInfo);
        }
        return isLockSucceed;
    }

    /**
     * 显示询问对话框
     * @param failInfo 锁定提示
     */
    private void showLockedConfirm(StringBuilder failInfo) {
        // 设置询问对话框的按钮名称
        Map<Integer, String> btnNameMaps = new HashMap<>(2);
        // The No button is relabelled as cancel and the Yes button as view bill, so only Yes leads
        // anywhere in confirmCallBack.
        btnNameMaps.put(MessageBoxResult.No.getValue(),
                ResManager.loadKDString("取消", "IDISchemaListPlugin_6", "data-idi-formplugin"));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                ResManager.loadKDString("查看单据","IDISchemaListPlugin_7","data-idi-formplugin"));
        // 向前端抛出询问对话框
        this.getView().showConfirm(failInfo.toString(), null, MessageBoxOptions.YesNo,
                null, new ConfirmCallBackListener(ActionId_LockedConfirm, this), btnNameMaps, "");
    }

    /**
     * 询问对话框回调
     * @param messageBoxClosedEvent
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        MessageBoxResult messageBoxResult = messageBoxClosedEvent.getResult();
        String actionId = messageBoxClosedEvent.getCallBackId();
        // Both conditions must hold; any other dialog or the No button does nothing. Re-invoking
        // view comes back through afterDoOperation and opens the form read-only.
        if (MessageBoxResult.Yes == messageBoxResult && ActionId_LockedConfirm.equals(actionId)) {
            // 当锁界面出现“查看单据”按钮时，重打开走查看状态，不需要获得锁
            this.getView().invokeOperation("view");
        }
    }

    /**
     * 关闭的回调
     * @param closedcallbackevent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedcallbackevent) {
        String actionId = closedcallbackevent.getActionId();
        // The returned data is read as a string. Boolean.parseBoolean gives false for null or any
        // text other than "true", so those cases show the refusal tip.
        String returnData = (String) closedcallbackevent.getReturnData();
        // Whatever the action id, the list is refreshed after the branch. This covers the tab
        // closing after a listoperation.
        if (CLOSED_CALLBACK_DISCLAIMER.equals(actionId)) {
            if (Boolean.parseBoolean(returnData)) {
                this.getView().invokeOperation(OPERATION_ENABLE);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("未接受免责声明，不允许启用新闻类检查项。", "IDISchemaListPlugin_5", "data-idi-formplugin"));
            }
        }
        ((IListView) this.getView()).refresh();
    }

    /**
     * 获取选择行主键值
     * @return 第一行主键值
     */
    private Object getSelectedPkValue() {
        // Only a single selection is supported. For two or more rows the method shows an error and
        // returns null, which makes the caller stop.
        BillList list = (BillList)this.getView().getControl(Key_BILLLISTAP);
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        Object[] pks = selectedRows.getPrimaryKeyValues();
        if (pks.length > 1) {
            // 不支持批量复制，批量修改
            this.getView().showErrorNotification(ResManager.loadKDString("不支持批量操作，请重新选择数据。", "IDISchemaListPlugin_1", "data-idi-formplugin"));
            return null;
        }
        return pks[0];
    }

    /**
     * 获取操作中选择行的主键
     * @param args
     * @return
     */
    private Object getPkValue(AfterDoOperationEventArgs args) {
        // Null comes back when the source is not a FormOperate or there is no focus row. The
        // caller then opens nothing, and requireDataMutex treats null as needing no lock.
        Object source = args.getSource();
        if (source instanceof FormOperate) {
            FormOperate formOperate = (FormOperate) source;
            ListSelectedRow row = formOperate.getListFocusRow();
            if (row != null) {
                return row.getPrimaryKeyValue();
            }
        }
        return null;
    }

    /**
     *  初始化新增过滤器
     * @param args
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // The options for the source-entity name filter come from all idi_schema rows, one item
        // per distinct source-entity id.
        CommonFilterColumn entityNumberName = (CommonFilterColumn) args.getFilterColumn("sourceentitynumber.name");
        List<ComboItem> dv = new ArrayList<>();
        Set<String> newValues = new HashSet<>();
        // The try-with-resources statement closes the DataSet even when iteration throws.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("IDISchemaListPlugin.filterContainerInit", "idi_schema",
                "number,sourceentitynumber.id,sourceentitynumber.name", null, null);) {
            if (dataSet != null && !dataSet.isEmpty()) {
                for (Row row : dataSet) {
                    String idStr = row.getString("sourceentitynumber.id");
                    // HashSet.add returns false for an id already seen, so repeats are skipped and
                    // the first name read for that id is kept. Example: three schemas over two
                    // entities give two items.
                    if (newValues.add(idStr)) {
                        ComboItem item = new ComboItem();
                        item.setCaption(new LocaleString(row.getString("sourceentitynumber.name")));
                        item.setValue(idStr);
                        dv.add(item);
                    }
                }
            }
        }
        // With no rows the filter gets an empty option list.
        entityNumberName.setComboItems(dv);
    }

    /**
     * 基础资料的F7参照，根据被过滤的数据进行后置过滤的设置
     *
     */
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        // The F7 lookup for source entity is narrowed to ids referenced by some scheme; repeated
        // ids in the list do not change the in filter. When there are no schemes, no filter is
        // added.
        if ("sourceentitynumber.id".equals(args.getFieldName())) {
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("IDISchemaListPlugin.filterContainerInit", "idi_schema", "number,sourceentitynumber.id,sourceentitynumber.name", null, null);) {
                if (dataSet != null && !dataSet.isEmpty()) {
                    List<String> idList = new ArrayList<>();
                    for (Row row : dataSet) {
                        idList.add(row.getString("sourceentitynumber.id"));
                    }
                    args.getQfilters().add(new QFilter("id", "in", idList.toArray()));
                }
            }
        }
    }

    /**
     *  导出时，rule_tag字段的值为xml，rule字段的值为文件id。
     *  将rule_tag字段的值赋值给rule字段,避免导出的表格字段是一个生涩的文件id
     * @param e
     */
    @Override
    public void afterQueryOfExport(AfterQueryOfExportEvent e) {
        DynamicObject[] queryValues = e.getQueryValues();
        if (queryValues != null && queryValues.length > 0) {
            // The type is taken from the first value, and all exported rows are treated as sharing
            // it.
            IDataEntityType dataEntityType = queryValues[0].getDataEntityType();
            IDataEntityProperty property = dataEntityType.getProperties().get("rule");
            // 过滤rule字段
            if (property != null) {
                // Each row's rule value is overwritten with its rule_tag value, only when the
                // entity type has a rule property.
                for (DynamicObject dynamicObject : queryValues) {
                    dynamicObject.set("rule", dynamicObject.get("rule_tag"));
                }
            }
        }
    }

    /*
     * 基础版产品不允许进入
     */
    public void preOpenForm(PreOpenFormEventArgs e) {
        // When the version string equals "1.0", no license check runs and the list opens.
        // Otherwise the PRO_IDI group check decides whether opening is cancelled, and its message
        // and fallback show parameter are passed on.
        String version = LicenseServiceHelper.getProductVersion();
        if (!"1.0".equals(version)) {
            LicenseCheckResult checkResult = LicenseServiceHelper.checkPerformGroup("PRO_IDI");
            boolean hasLicense = checkResult.getHasLicense();
            e.setCancel(!hasLicense);
            e.setCancelMessage(checkResult.getMsg());
            e.setCancelFormShowParameter(checkResult.getCancelFormShowParameter());
        }
    }
}
