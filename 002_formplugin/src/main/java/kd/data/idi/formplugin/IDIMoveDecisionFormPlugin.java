/*
 * Modal dialog for choosing another category (area) to move the selected check items into. On
 * creation it reads the parent form's c_panel entry rows and offers them as combo options. It
 * skips the current row and any row without both an id and a name. On OK it finds the chosen
 * category in the parent and counts the decisions already stored in its c_decision_json. If adding
 * the rows selected in the parent's d_panel grid would exceed the per-category limit, the move is
 * refused. Otherwise the dialog returns the area id to the parent and closes. openF7 opens the
 * dialog with a close callback, so the parent receives that id under the given action id.
 */
package kd.data.idi.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.data.idi.data.Decision;
import kd.data.idi.engine.ParamFactory;
import kd.data.idi.util.IDIJSONUtils;

/**
 * @desc: 将检查项移动到其他分类的弹窗插件
 */
public class IDIMoveDecisionFormPlugin extends AbstractFormPlugin {
    private static final String FIELD_AREA = "area";
    private static final String BTN_OK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[] {BTN_OK});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        // The options come from the parent's model, so without a parent page id the combo items
        // are left unchanged.
        String parentPageId = fsp.getParentPageId();
        // 从父页面的分类分录中初始化可选分类
        if (StringUtils.isNotEmpty(parentPageId)) {
            IDataModel dataModel = this.getView().getParentView().getModel();
            // The current c_panel row is the category the items already belong to, so it is left
            // out of the targets below.
            int currentEntryIndex = dataModel.getEntryCurrentRowIndex("c_panel");
            int rowCount = dataModel.getEntryRowCount("c_panel");

            Control control = this.getView().getControl(FIELD_AREA);
            ComboEdit comboEdit = (ComboEdit) control;
            List<ComboItem> list = new ArrayList<>(2);
            for (int i = 0; i < rowCount; i++) {
                // 排除当前行
                if (i != currentEntryIndex) {
                    String areaId = (String) dataModel.getValue("c_id", i);
                    // A null name becomes "", which fails the next check, so nameless categories
                    // are never offered.
                    String areaName = dataModel.getValue("c_name", i) == null ? ""
                        : dataModel.getValue("c_name", i).toString();
                    if (StringUtils.isNotEmpty(areaId) && StringUtils.isNotEmpty(areaName)) {
                        ComboItem ci = new ComboItem();
                        ci.setValue(areaId);
                        ci.setCaption(new LocaleString(areaName));
                        list.add(ci);
                    }
                }
            }
            // When no other category qualifies, the existing combo items are not replaced.
            if (CollectionUtils.isNotEmpty(list)) {
                comboEdit.setComboItems(list);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (BTN_OK.equalsIgnoreCase(key)) {
            // When no category is chosen, the limit check is skipped, but the dialog still returns
            // the value and closes.
            String areaId = (String) this.getModel().getValue(FIELD_AREA);
            if (StringUtils.isNotEmpty(areaId)) {
                IFormView parentView = getView().getParentView();
                IDataModel dataModel = parentView.getModel();
                int rowCount = dataModel.getEntryRowCount("c_panel");
                EntryGrid entryGrid = (EntryGrid) parentView.getControl("d_panel");
                // 选中的检查项
                int[] selectIndexes = entryGrid.getSelectRows();
                // 获取检查项分类限制个数
                int decisionCountLimit = ParamFactory.getNumbClassification();
                // Scans the parent's category rows for the chosen id and checks only the first
                // match (see the break below).
                for (int i = 0; i < rowCount; i++) {
                    String targetAreaId = (String) dataModel.getValue("c_id", i);
                    if (areaId.equals(targetAreaId)) {
                        String decisionJson = (String) dataModel.getValue("c_decision_json", i);
                        int targetDecisionCount = 0;
                        if (StringUtils.isNotEmpty(decisionJson)) {
                            List<Decision> decisionList =
                                IDIJSONUtils.jsonCastToList(decisionJson, Decision.class);
                            // Unparseable or null JSON counts as zero existing check items.
                            targetDecisionCount = decisionList == null ? 0 : decisionList.size();
                        }
                        // 判断是否超过对应分类可配置检查项数量
                        if (decisionCountLimit < selectIndexes.length + targetDecisionCount) {
                            // For example, with a limit of 10 and 8 items in the target, moving 3
                            // fails because 10 < 11. Moving 2 is allowed because a total equal to
                            // the limit passes.
                            String errorMesg = ResManager.loadKDString(
                                "移动失败，“%1$s”分类最多支持配置%2$s个检查项。",
                                "IDIMoveDecisionFormPlugin_0", "data-idi-formplugin");
                            String mesg = String.format(errorMesg, dataModel.getValue("c_name", i),
                                decisionCountLimit);
                            getView().showTipNotification(mesg);
                            // Returning here keeps the dialog open, so the user can pick a
                            // different category.
                            return;
                        }
                        break;
                    }
                }
            }
            // The parent receives this id through the CloseCallBack that openF7 registered with
            // the caller's action id.
            this.getView().returnDataToParent(areaId);
            this.getView().close();
        }
    }

    /**
     * 打开F7弹窗页面
     */
    public static void openF7(AbstractFormPlugin plugin, String actionId) {
        // Opens the idi_movedecision form as a modal dialog. The caller plugin receives the close
        // callback, so it must handle the given actionId to apply the move.
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("idi_movedecision");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(plugin, actionId));
        plugin.getView().showForm(fsp);
    }
}
