/*
 * Static helper that opens the business object (bos_entityobject) list as an F7 picker for one
 * tenant; the chosen row reaches the calling plugin through a close callback.
 */
package kd.data.idi.formplugin;

import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;

/**
 * 业务对象（单据类型）选择列表
 */
public class IDIEntityObjectList {

    private static final String ENTITY_OBJECT = "bos_entityobject";
    private static final String CUSTPARAM_TENANTID = "tenantId";

    /**
     * Not instantiable; the class holds only a static method.
     */
    private IDIEntityObjectList() {
    }

    /**
     * 打开租户的业务对象F7列表，选中行（主键为业务对象标识，名称为业务对象名称）通过关闭回调返回
     *
     * @param plugin   调用的插件
     * @param tenantId 租户（ctsy_tenant）主键
     * @param actionId 关闭回调标识
     */
    public static void openF7Form(AbstractFormPlugin plugin, String tenantId, String actionId) {
        ListShowParameter showParameter = ShowFormHelper.createShowListForm(ENTITY_OBJECT, false);
        // The tenant key travels as a custom parameter of the list page.
        showParameter.setCustomParam(CUSTPARAM_TENANTID, tenantId);
        // The callback carries actionId, so the plugin's close handling can tell this picker's
        // result from others.
        showParameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        plugin.getView().showForm(showParameter);
    }
}
