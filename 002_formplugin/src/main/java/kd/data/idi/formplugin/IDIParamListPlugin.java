/*
 * Controls modify and delete on the system parameter list and fills in a display value. Modify is
 * refused when more than one row is selected, or when the row's param_key, lowercased, contains
 * data_disclaimer. Before delete, the cache entries for the selected keys are cleared. While
 * packaging rows, an empty multi-language description is replaced by the plain description.
 */
package kd.data.idi.formplugin;

import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.idi.engine.CacheManager;

/**
 * @description 系统参数列表插件
 *
 */
public class IDIParamListPlugin extends AbstractListPlugin {

    private static final String FormId_IDI_PARAM_CONFIG = "idi_param_config";
    /**
     * 数据免责声明相关参数
     */
    private static final String KEYWORD_DATA_DISCLAIMER = "data_disclaimer";
    /**
     * 列表修改操作Key
     */
    private static final String OPERATION_MODIFY = "modify";

    /**
     * 修改时禁止批量修改及修改免责声明参数，删除时清除参数缓存
     *
     * @param args 操作数据
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The operation source is cast to FormOperate without a type check.
        if (OPERATION_MODIFY.equals(((FormOperate) args.getSource()).getOperateKey())) {
            Object[] ids = this.getSelectedRows().getPrimaryKeyValues();
            // With no selection, nothing is checked and the operation continues.
            if (ids == null || ids.length <= 0) {
                return;
            }
            if (ids.length > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("不支持批量修改，请重新选择数据。",
                    "IDIParamListPlugin_1", "data-idi-formplugin"));
                args.setCancel(true);
                return;
            }
            Map<Object, DynamicObject> paramConfig =
                BusinessDataServiceHelper.loadFromCache(FormId_IDI_PARAM_CONFIG, "param_key",
                    new QFilter[] {new QFilter("id", "in", ids)});
            for (DynamicObject dyo : paramConfig.values()) {
                // Lowercasing with the English locale makes the match case-insensitive. For
                // example, DATA_DISCLAIMER_TEXT matches and cancels the modify.
                if (dyo.getString("param_key").toLowerCase(Locale.ENGLISH)
                    .contains(KEYWORD_DATA_DISCLAIMER)) {
                    this.getView()
                        .showTipNotification(ResManager.loadKDString("不允许修改数据安全免责声明相关的系统参数。",
                            "IDIParamListPlugin_0", "data-idi-formplugin"));
                    args.setCancel(true);
                }
            }
        } else if ("delete".equals(((FormOperate) args.getSource()).getOperateKey())) {
            Object[] ids = this.getSelectedRows().getPrimaryKeyValues();
            if (ids == null || ids.length <= 0) {
                return;
            }
            if (ids.length < 1) {
                return;
            }
            // Loads the keys for every selected row, so the cache entry of each parameter being
            // deleted can be removed.
            Map<Object, DynamicObject> paramConfig =
                BusinessDataServiceHelper.loadFromCache(FormId_IDI_PARAM_CONFIG, "param_key",
                    new QFilter[] {new QFilter("id", "in", ids)});
            for (DynamicObject dyo : paramConfig.values()) {
                // The cache is cleared here, before the delete operation itself runs.
                CacheManager.del("param", dyo.getString("param_key"));
            }
        }
    }

    /**
     * Rows whose param_muldesc is empty show param_desc in that column instead.
     */
    public void packageData(PackageDataEvent e) {
        DynamicObject rowData = e.getRowData();
        String mulDesc = rowData.getString("param_muldesc");
        String desc = rowData.getString("param_desc");
        if (StringUtils.isEmpty(mulDesc)) {
            rowData.set("param_muldesc", desc);
        }
    }
}
