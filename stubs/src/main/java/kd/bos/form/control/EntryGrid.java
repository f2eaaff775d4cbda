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

    /** Selects rows (the focus row becomes the entry's current row) and tells the select-rows listeners. */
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
    }

    /** A user click on a row: it becomes the current and selected row, then the row-click listeners hear it. */
    public void fireRowClick(int row) {
        selectRows(row);
        RowClickEvent evt = new RowClickEvent(this, row);
        for (RowClickEventListener l : new ArrayList<>(rowClickListeners)) {
            l.entryRowClick(evt);
        }
    }
}
