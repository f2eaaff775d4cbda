/*
 * Backs a grade-settings dialog: on opening it fills the gradelist entry grid from a JSON grade
 * list passed by the caller, or from two default rows. The user edits the rows, and on OK the grid
 * is serialized back to JSON, returned to the parent view, and the dialog closes.
 * afterCreateNewData feeds fillEntity, and click feeds getReturnData. Both sides map the same five
 * entry fields (condition, mark value, colour, script, control type) to GradeItem properties, so a
 * field added on one side must be added on the other. Changing a row's condition resets that row's
 * mark value to zero.
 */
package kd.data.idi.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.data.idi.data.BillControlTypeEnum;
import kd.data.idi.data.GradeItem;
import kd.data.idi.util.IDIJSONUtils;
import kd.data.idi.util.IDIStringUtils;

/**
 * 达标设置插件
 */
public class IDIGradeFormPlugin extends AbstractFormPlugin {
    /**
     * Custom parameter key under which the caller passes the existing grade list as a JSON string.
     */
    private static final String CustomParam_GRADE_LIST_CONTENT = "gradeListContent";
    private static final String Key_BTNOK = "btnok";
    private static final String Key_CONDITION = "condition";
    private static final String Key_GRADECOLOR = "gradecolor";
    /**
     * Key of the entry grid; condition, gradecolor, markvalue, script and controltype name fields
     * on its rows.
     */
    private static final String Key_GRADELIST = "gradelist";
    private static final String Key_MARKVALUE = "markvalue";
    private static final String Key_SCRIPT = "script";
    /**
     * Condition values used only for the two default rows built when no list is passed.
     */
    private static final String Key_MORE_THAN = "morethan";
    private static final String Key_OTHER = "other";
    private static final String Key_CONTROLTYPE = "controltype";

    private static Log logger = LogFactory.getLog(IDIGradeFormPlugin.class);

    /**
     * Description: 加载传入的评级设置，没有时使用默认评级
     * 
     * @see kd.bos.form.plugin.AbstractFormPlugin#afterCreateNewData(java.util.EventObject)
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        String contentListStr = (String) this.getView().getFormShowParameter().getCustomParam(CustomParam_GRADE_LIST_CONTENT);
        List<GradeItem> gradeItemList = null;
        // Null, an empty string or the literal "[]" all take the default branch, so a caller
        // passing no list or an empty JSON array gets two starter rows instead of an empty grid.
        if (StringUtils.isNotEmpty(contentListStr) && !"[]".equals(contentListStr)) {
            gradeItemList = IDIJSONUtils.jsonCastToList(contentListStr, GradeItem.class);
        }
        else {
            gradeItemList = new ArrayList<GradeItem>();
            // Default pair: a morethan row at 60 shown green and an other row at 0 shown red, with
            // captions loaded through ResManager and no bill control.
            GradeItem morethanItem = new GradeItem(Key_MORE_THAN, 60.0f, ResManager.loadKDString("优秀", "IDIGradeFormPlugin_0", "data-idi-formplugin", new Object[0]),
                new LocaleString(ResManager.loadKDString("优秀", "IDIGradeFormPlugin_0", "data-idi-formplugin", new Object[0])), "green",
                BillControlTypeEnum.NOCONTROL);
            GradeItem otherItem = new GradeItem(Key_OTHER, 0.0f, ResManager.loadKDString("不合格", "IDIGradeFormPlugin_1", "data-idi-formplugin", new Object[0]),
                new LocaleString(ResManager.loadKDString("不合格", "IDIGradeFormPlugin_1", "data-idi-formplugin", new Object[0])), "red", BillControlTypeEnum.NOCONTROL);
            gradeItemList.add(morethanItem);
            gradeItemList.add(otherItem);
        }
        fillEntity(gradeItemList);
    }

    /**
     * Description: 填充子单据体内容
     * 
     * @param gradeItems
     */
    private void fillEntity(List<GradeItem> gradeItems) {
        for (GradeItem gradeItem : gradeItems) {
            // Each item appends a new row and rows already in the grid stay, so a second call
            // would duplicate the list.
            int rowNum = this.getModel().createNewEntryRow(Key_GRADELIST);
            this.getModel().setValue(Key_CONDITION, gradeItem.getCondition(), rowNum);
            this.getModel().setValue(Key_MARKVALUE, Float.valueOf(gradeItem.getGrade()), rowNum);
            this.getModel().setValue(Key_GRADECOLOR, gradeItem.getShowColor(), rowNum);
            // Only the locale script is written to the grid; the item's plain show script is not
            // displayed.
            this.getModel().setValue(Key_SCRIPT, gradeItem.getLocaleShowScript(), rowNum);
            // Items parsed from JSON without a control type fall back to NOCONTROL, so getType is
            // never called on null.
            BillControlTypeEnum controlType = gradeItem.getBillControl() == null ? BillControlTypeEnum.NOCONTROL : gradeItem.getBillControl();
            this.getModel().setValue(Key_CONTROLTYPE, controlType.getType(), rowNum);
        }
    }

    @Override
    public void initialize() {
        super.initialize();

        // OK must be registered here for click to receive it; condition also gets an item-click
        // listener.
        this.addClickListeners(new String[] {
            Key_BTNOK
        });
        this.addItemClickListeners(new String[] {
            Key_CONDITION
        });
    }

    /**
     * Description: 条件变化时重置当前行的分值
     * 
     * @see kd.bos.form.plugin.AbstractFormPlugin#propertyChanged(kd.bos.entity.datamodel.events.PropertyChangedArgs)
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        if (name.equalsIgnoreCase(Key_CONDITION)) {
            // The reset targets the grid's current row index, so it applies to whichever row is
            // focused when the condition changes.
            int currentRow = this.getModel().getEntryCurrentRowIndex(Key_GRADELIST);
            this.getModel().setValue(Key_MARKVALUE, 0, currentRow);
        }
    }

    /**
     * Description: 子单据页面点击事件
     * 
     * @see kd.bos.form.plugin.AbstractFormPlugin#click(java.util.EventObject)
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctl = (Control) evt.getSource();
        String key = ctl.getKey();
        switch (key) {
            // Only the OK key is handled; clicks on any other control do nothing here.
            case Key_BTNOK: {
                String returnData = getReturnData();
                this.getView().returnDataToParent(returnData);
                this.getView().close();
                break;
            }
        }
    }

    private String getReturnData() {
        DynamicObjectCollection collection = this.getModel().getEntryEntity(Key_GRADELIST);
        List<GradeItem> gradeItemList = new ArrayList<>(collection.size());
        for (DynamicObject obj : collection) {
            GradeItem gradeItem = new GradeItem();
            String condition = obj.getString(Key_CONDITION);

            gradeItem.setCondition(condition);
            // The mark value is read as a string and parsed back to a float, so a stored 60
            // becomes 60.0f in the result.
            gradeItem.setGrade(Float.parseFloat(obj.getString(Key_MARKVALUE)));
            gradeItem.setShowColor(obj.getString(Key_GRADECOLOR));

            // The plain script is cleared and only the locale script carries the caption; an empty
            // script cell yields an empty LocaleString.
            gradeItem.setShowScript("");
            gradeItem.setLocaleShowScript(obj.get(Key_SCRIPT) == null ? new LocaleString("") : IDIStringUtils.ormLocaleToLocate((OrmLocaleValue) obj.get(Key_SCRIPT)));

            // Converts the stored type string back to the enum, the inverse of the getType value
            // written in fillEntity.
            gradeItem.setBillControl(BillControlTypeEnum.convert(obj.getString(Key_CONTROLTYPE)));

            gradeItemList.add(gradeItem);
        }
        // Produces the same JSON shape afterCreateNewData parses, so reopening the dialog with
        // this string restores the grid.
        return IDIJSONUtils.toJsonString(gradeItemList);
    }

}
