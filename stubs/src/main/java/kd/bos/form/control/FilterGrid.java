// Stand-in of the Kingdee Cosmic platform: a filter grid (rows of field, compare type, value) on an entity.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.control.events.FilterGridF7ClickEvent;
import kd.bos.form.control.events.FilterGridF7ClickListener;

public class FilterGrid extends Control {
    /** The condition the grid holds (as set by a plug-in or entered by the user). */
    public static class FilterGridState {
        private final FilterCondition filterCondition;

        public FilterGridState(FilterCondition filterCondition) {
            this.filterCondition = filterCondition;
        }

        public FilterCondition getFilterCondition() {
            return filterCondition;
        }
    }

    private final List<FilterGridF7ClickListener> f7Listeners = new ArrayList<>();
    private String entityNumber;
    private MainEntityType mainEntityType;
    private List<Map<String, Object>> filterColumns = new ArrayList<>();
    private List<Map<String, Object>> fieldColumns = new ArrayList<>();
    private FilterCondition value;

    public void addFilterGridF7ClickEvents(FilterGridF7ClickListener listener) {
        f7Listeners.add(listener);
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public void setMainEntityType(MainEntityType mainEntityType) {
        this.mainEntityType = mainEntityType;
    }

    /** The columns (fields and their compare types) that the grid offers. */
    public void setFilterColumns(List<Map<String, Object>> filterColumns) {
        this.filterColumns = filterColumns;
    }

    /** Fields that a row may compare with instead of a constant value. */
    public void setFieldColumns(List<Map<String, Object>> fieldColumns) {
        this.fieldColumns = fieldColumns;
    }

    public void SetValue(FilterCondition value) {
        this.value = value;
    }

    public FilterGridState getFilterGridState() {
        return new FilterGridState(value == null ? new FilterCondition() : value);
    }

    /** A user click on the F7 button of a row's value; false when a listener cancelled it. */
    public boolean fireF7Click(int row) {
        String fieldName = getFilterGridState().getFilterCondition().getFilterRow().get(row).getFieldName();
        FilterGridF7ClickEvent evt = new FilterGridF7ClickEvent(this, fieldName);
        for (FilterGridF7ClickListener l : new ArrayList<>(f7Listeners)) {
            l.filterGridF7Click(evt);
        }
        return !evt.isCancel();
    }
}
