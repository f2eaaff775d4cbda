/*
 * Edit form for a single system parameter record. After binding, preset records have their key and
 * description fields locked. On load, an empty multi-language description is seeded from the plain
 * description as zh_CN, without marking the model as changed. A save is validated in order.
 * Value-format rules for three specific keys come first, then a check that param_key is unique
 * among other records. Any failure shows a message and cancels the save. After the save operation,
 * the cached entry for the key is deleted so later reads reload it.
 */
package kd.data.idi.formplugin;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.idi.engine.CacheManager;
import kd.data.idi.engine.ParamFactory;

/**
 * desc: 系统参数form
 */
public class IDIParamFormPlugin extends AbstractBasePlugIn {

    private static final String PARAMKEY_NUMALL = "numb_all";
    private static final String PARAMKEY_NUMBCLASSIFICATION = "numb_classification";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // 内置参数，param_key和param_desc不允许修改
        Object isPreset = this.getModel().getValue("ispreset");
        // A null ispreset counts as not preset. A non-null value is cast straight to boolean.
        if (isPreset != null && (boolean) isPreset) {
            this.getView().setEnable(Boolean.FALSE, "param_key", "param_desc");
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        Object mulDesc = this.getModel().getValue("param_muldesc");
        // Both a null value and an empty locale value trigger seeding from param_desc.
        if (mulDesc == null || ((OrmLocaleValue) mulDesc).isEmpty()) {
            mulDesc = new LocaleString(Lang.zh_CN.toString(),
                this.getModel().getValue("param_desc"));
        }
        this.getModel().setValue("param_muldesc", mulDesc);
        // Resetting the changed flag keeps the seeding from being treated as an unsaved user edit.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs ev) {
        super.beforeDoOperation(ev);
        Object source = ev.getSource();
        if (source instanceof FormOperate) {
            FormOperate fo = (FormOperate) source;
            if ("save".equals(fo.getOperateKey())) {
                // 保存时，做一系列数据规则校验
                IDataModel model = this.getModel();
                IFormView view = this.getView();

                String paramKey = (String) model.getValue("param_key");
                String paramValue = (String) model.getValue("param_val");

                // 附件识别置信度要求
                if ("attachment_recognition".equals(paramKey)
                        && !checkRecognitionPattern(paramValue)) {
                    // Each failing rule cancels and returns at once, so only the first failing
                    // rule's message is shown.
                    ev.setCancel(true);
                    return;
                }

                // 参数为数字类型，范围(0,4000]
                if (PARAMKEY_NUMALL.equals(paramKey)
                        && !checkNumPattern(paramValue, 4000, ResManager.loadKDString(
                            "只能输入(0,4000]范围内的整数。", "IDIParamFormPlugin_2", "data-idi-formplugin"))) {
                    ev.setCancel(true);
                    return;
                }
                // 参数为数字类型-每个分类最多可配置的检查项个数
                if (PARAMKEY_NUMBCLASSIFICATION.equals(paramKey)) {
                    // 最大值为numb_all参数的值
                    int max = ParamFactory.getNumbAll();
                    // The upper bound is the current numb_all value from ParamFactory, not a value
                    // edited on this form. If numb_all is 200, for example, the message reads "(0,
                    // 200]".
                    String error = ResManager.loadKDString("只能输入(0, %d]范围内的整数。",
                        "IDIParamFormPlugin_3", "data-idi-formplugin");
                    error = String.format(error, max);
                    if (!checkNumPattern(paramValue, max, error)) {
                        ev.setCancel(true);
                        return;
                    }
                }

                // When the record has a primary key, it is excluded by id, so saving an existing
                // record does not flag its own key as a duplicate.
                Object pkValue = model.getDataEntity().getPkValue();
                QFilter filter = new QFilter("param_key", "=", paramKey);
                if (pkValue != null) {
                    filter.and(new QFilter("id", "!=", pkValue));
                }
                if (QueryServiceHelper.exists("idi_param_config", filter.toArray())) {
                    view.showErrorNotification(
                        ResManager.loadKDString("参数名重复，请修改参数名。", "IDIParamFormPlugin_0",
                            "data-idi-formplugin"));
                    ev.setCancel(true);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs ev) {
        super.afterDoOperation(ev);
        // 保存参数后，清空参数缓存
        if ("save".equals(ev.getOperateKey())) {
            Object paramKey = this.getModel().getValue("param_key");
            if (paramKey != null) {
                // The cache entry is addressed by the "param" region and the parameter key,
                // matching what IDIParamListPlugin clears on delete.
                CacheManager.del("param", paramKey.toString());
            }
        }
    }

    /**
     * 数字规则校验 范围(0, max]
     */
    private boolean checkNumPattern(String paramValue, int max, String errMsg) {
        // Accepts only plain digits, so signs, decimals and spaces fail. "007" passes as 7. With
        // max 4000, "0" and "4001" fail and "4000" passes. Digits beyond int range throw
        // NumberFormatException and are rejected. Every failure shows errMsg.
        boolean result = false;
        if (StringUtils.isNotEmpty(paramValue) && paramValue.matches("^\\d+$")) {
            try {
                int value = Integer.parseInt(paramValue);
                // 配置数字限制
                if (value > 0 && value <= max) {
                    result = true;
                }
            } catch (NumberFormatException ex) {
                // 超出int范围的数字视为不合法
                result = false;
            }
        }
        if (!result) {
            this.getView().showTipNotification(errMsg);
        }
        return result;
    }

    /**
     * 置信度规则校验
     */
    private boolean checkRecognitionPattern(String recognitionVal) {
        // Accepts 0 with up to two decimals, or 1 followed by up to two zeros. So "0.85", "1" and
        // "1.00" pass, while "1.5", ".5" and "0.123" fail.
        if (recognitionVal != null && !recognitionVal.isEmpty()
                && recognitionVal.matches("^(0(\\.\\d{1,2})?|1(\\.0{1,2})?)$")) {
            return true;
        }
        this.getView().showTipNotification(ResManager.loadKDString("数值范围规则 ：0≤置信度≤1，最多保留2位小数。",
            "IDIParamFormPlugin_1", "data-idi-formplugin"));
        return false;
    }
}
