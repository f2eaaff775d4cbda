// Stand-in of the Kingdee Cosmic platform: the grid of an entry; selection, row clicks and must-input columns.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;

public class EntryGrid extends Control {
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<SelectRowsEventListener> selectRowsListeners = new ArrayList<>();
    private final Map<String, Boolean> mustInput = new HashMap<>();
    private int[] selectedRows = new int[0];

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public void addSelectRowsListener(SelectRowsEventListener listener) {
        selectRowsListeners.add(listener);
    }

    public void setMustInput(String fieldKey, boolean must) {
        mustInput.put(fieldKey, must);
    }

    /** The selected rows that still exist (rows deleted since are dropped). */
    public int[] getSelectRows() {
        int count = view == null ? Integer.MAX_VALUE : view.getModel().getEntryRowCount(key);
        return Arrays.stream(selectedRows).filter(r -> r >= 0 && r < count).toArray();
    }

    public EntryState getEntryState() {
        return new EntryState(getSelectRows());
    }

    public void selectRows(int row) {
        selectRows(new int[]{row}, row);
    }

    /**
     * Selects rows, by a user's click or a plug-in: the focus row becomes the entry's current row, the select-rows
     * listeners hear the change, then the row-click listeners hear a click on the focus row.
     */
    public void selectRows(int[] rows, int focusRow) {
        List<Integer> old = Arrays.stream(getSelectRows()).boxed().collect(Collectors.toList());
        selectedRows = rows.clone();
        IDataModel model = view == null ? null : view.getModel();
        if (model != null && focusRow >= 0) {
            model.setEntryCurrentRowIndex(key, focusRow);
        }
        List<Integer> now = Arrays.stream(selectedRows).boxed().collect(Collectors.toList());
        SelectRowsEvent evt = new SelectRowsEvent(this, old, now);
        for (SelectRowsEventListener l : new ArrayList<>(selectRowsListeners)) {
            l.selectRowsChange(evt);
        }
        if (focusRow >= 0) {
            RowClickEvent click = new RowClickEvent(this, focusRow);
            for (RowClickEventListener l : new ArrayList<>(rowClickListeners)) {
                l.entryRowClick(click);
            }
        }
    }
}
