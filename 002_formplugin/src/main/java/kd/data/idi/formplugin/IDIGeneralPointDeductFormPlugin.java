/*
 * Edits the scoring rules for cases where a check cannot run normally and returns them to the
 * opener as a JSON list of DeductionGradeConfig. On new data the entry rows get their labels: one
 * row, "start condition not met", when the parent form is idi_alarm_config, otherwise two rows for
 * missing invoice data and for an unmet start condition. Saved settings from a custom parameter
 * are written back row by row, and in no-score analysis mode the percent column is hidden. On save
 * the rows are read back in the same layout, each as one item with a seq number, a percent and a
 * pass flag.
 */
package kd.data.idi.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;
import kd.data.idi.data.AnalysisMode;
import kd.data.idi.data.DeductionGradeConfig;
import kd.data.idi.util.IDIJSONUtils;

public class IDIGeneralPointDeductFormPlugin extends AbstractFormPlugin {

    /**
     * Entry column holding the score percentage for each row.
     */
    private static final String KEY_DEDUCT_PROPORTION = "deduct_proportion"; //扣减分数
    /**
     * Custom parameter carrying the previously saved rule list as JSON.
     */
    private static final String POINT_DEDUCT_CONFIG_VALUE = "point_deduct_config_value";
    private static final String Key_ANALYSIS_MODE = "analysis_mode";
    /**
     * Entry column holding the pass flag for each row.
     */
    private static final String KEY_DEDUCT_PASS = "commonpass"; //通过

    private static final String KEY_SAVE = "save";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(KEY_SAVE);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Labels go into rows 0 and 1 of the entry, which the two-row layout in click reads back
        // in this order.
        this.getModel().setValue("points_can_deduct", ResManager.loadKDString("无发票数据或者不满足发票OCR数据筛选条件。", "IDIGeneralPointDeductFormPlugin_1", "data-idi-formplugin", new Object[0]), 0);
        this.getModel().setValue("points_can_deduct", ResManager.loadKDString("启动条件不满足", "IDIGeneralPointDeductFormPlugin_0", "data-idi-formplugin", new Object[0]), 1);

        FormShowParameter fsp = this.getView().getFormShowParameter();
        // Under the alarm configuration parent, the entry is rebuilt with a single row labelled
        // for the unmet start condition.
        if ("idi_alarm_config".equals(fsp.getParentFormId())){
            this.getModel().deleteEntryData("entryentity");
            this.getModel().createNewEntryRow("entryentity");
            this.getModel().setValue("points_can_deduct", ResManager.loadKDString("启动条件不满足", "IDIGeneralPointDeductFormPlugin_0", "data-idi-formplugin", new Object[0]), 0);
        }

        String deductPointConfigStr = (String) fsp.getCustomParam(POINT_DEDUCT_CONFIG_VALUE);  //扣分配置信息
        if (StringUtils.isNotEmpty(deductPointConfigStr)) {
            List<DeductionGradeConfig> deductionGradeConfigList = IDIJSONUtils.jsonCastToList(deductPointConfigStr,DeductionGradeConfig.class);
            // Saved item i fills row i, so the saved list order has to match the row layout used
            // when saving.
            for(int i=0;i<deductionGradeConfigList.size();i++){
                DeductionGradeConfig dgc = deductionGradeConfigList.get(i);
                this.getModel().setValue(KEY_DEDUCT_PROPORTION, dgc.getPercent(), i);
                this.getModel().setValue(KEY_DEDUCT_PASS, dgc.isPass(), i);
            }
        }

        //如果只输出风险，则隐藏比例页面信息
        String analysisMode = (String)this.getView().getFormShowParameter().getCustomParam(Key_ANALYSIS_MODE);
        // A null or unrecognised mode does not equal NOSCORE, so the percent column stays visible.
        boolean isNoScore = AnalysisMode.NOSCORE.getType().equalsIgnoreCase(analysisMode);
        this.getView().setVisible(!isNoScore, new String[]{KEY_DEDUCT_PROPORTION});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control ctl = (Control) evt.getSource();
        String key = ctl.getKey();
        switch (key) {
            case KEY_SAVE:
                FormShowParameter fsp = this.getView().getFormShowParameter();
                List<DeductionGradeConfig> deductionGradeConfigList = new ArrayList<>(1);

                // The layout mirrors afterCreateNewData: under the alarm parent row 0 is the
                // start-condition rule with seq 1; otherwise row 0 is no-invoice (seq 1) and row 1
                // is start-condition (seq 2).
                if ("idi_alarm_config".equals(fsp.getParentFormId())){
                    DeductionGradeConfig noMatchStartCondition = new DeductionGradeConfig();
                    noMatchStartCondition.setSeq(1);
                    noMatchStartCondition.setItem(DeductionGradeConfig.DeductionGradeItem.STARTCONDITION_NOTMATCH);
                    // The percent is cast to Integer and the pass flag to Boolean, so the entry
                    // columns must hold those types.
                    noMatchStartCondition.setPercent((Integer) this.getModel().getValue(KEY_DEDUCT_PROPORTION,0));
                    noMatchStartCondition.setPass((Boolean) this.getModel().getValue(KEY_DEDUCT_PASS,0));
                    deductionGradeConfigList.add(noMatchStartCondition);
                }else {
                    //无发票
                    DeductionGradeConfig deductionGradeconfig = new DeductionGradeConfig();
                    deductionGradeconfig.setSeq(1);
                    deductionGradeconfig.setItem(DeductionGradeConfig.DeductionGradeItem.NO_INVOICE);
                    deductionGradeconfig.setPercent((Integer) this.getModel().getValue(KEY_DEDUCT_PROPORTION,0));
                    deductionGradeconfig.setPass((Boolean)this.getModel().getValue(KEY_DEDUCT_PASS, 0));
                    deductionGradeConfigList.add(deductionGradeconfig);

                    //启动条件不满足
                    DeductionGradeConfig noMatchStartCondition = new DeductionGradeConfig();
                    noMatchStartCondition.setSeq(2);
                    noMatchStartCondition.setItem(DeductionGradeConfig.DeductionGradeItem.STARTCONDITION_NOTMATCH);
                    noMatchStartCondition.setPercent((Integer) this.getModel().getValue(KEY_DEDUCT_PROPORTION,1));
                    noMatchStartCondition.setPass((Boolean) this.getModel().getValue(KEY_DEDUCT_PASS,1));
                    deductionGradeConfigList.add(noMatchStartCondition);
                }

                // The list is returned as one JSON string before the dialog closes.
                this.getView().returnDataToParent(IDIJSONUtils.toJsonString(deductionGradeConfigList));
                this.getView().close();

                break;
        }
    }
}
