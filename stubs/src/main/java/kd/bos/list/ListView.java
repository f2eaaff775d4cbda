// Stand-in of the Kingdee Cosmic platform: an open list of an entity (rows from the store, selection, list operations).
package kd.bos.list;

/*
 * Opening: preOpenForm -> initialize -> registerListener -> filterContainerInit -> rows are loaded with the
 * list's filters (beforePackageData with the page's rows, packageData per row) -> beforeBindData -> afterBindData.
 * The list plug-ins are the "listPlugins" of the entity's form file. Driver: selectListRows, invokeOperation,
 * returnSelected (lookup lists give the selected rows back to the parent), export (afterQueryOfExport), filterF7
 * (filterContainerBeforeF7Select, then the lookup opens).
 */

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.Plugin;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.FormConfig;
import kd.bos.form.FormView;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class ListView extends FormView implements IListView {
    private final ListShowParameter listParameter;
    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();
    private FilterContainerInitArgs filterContainer;

    public ListView(ListShowParameter parameter, FormView parent) {
        super(parameter, parent, listConfig(parameter));
        this.listParameter = parameter;
    }

    private static FormConfig listConfig(ListShowParameter parameter) {
        FormConfig fc = FormConfig.load(parameter.getBillFormId()).copy();
        if (!"bos_list".equals(parameter.getFormId())) {
            fc.getListPlugins().addAll(parameter.getFormConfig().getPlugins());
        }
        return fc;
    }

    @Override
    protected List<Plugin> pluginRegistrations() {
        return config.getListPlugins();
    }

    @Override
    protected void loadData() {
        filterContainer = new FilterContainerInitArgs(this);
        for (IFormPlugin p : plugins) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).filterContainerInit(filterContainer);
            }
        }
        refresh();
    }

    private QFilter[] filters() {
        List<QFilter> all = new ArrayList<>(listParameter.getListFilterParameter().allFilters());
        all.addAll(listParameter.getTreeFilterParameter().allFilters());
        return all.toArray(new QFilter[0]);
    }

    /** Reloads the rows with the list's filters; the list plug-ins hear beforePackageData and packageData. */
    @Override
    public void refresh() {
        String entity = listParameter.getBillFormId();
        DynamicObject[] loaded = BusinessDataServiceHelper.load(entity, "id", filters());
        rows = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(entity), null,
                Arrays.asList(loaded));
        BeforePackageDataEvent before = new BeforePackageDataEvent(this, rows);
        for (IFormPlugin p : plugins) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).beforePackageData(before);
            }
        }
        for (DynamicObject row : rows) {
            PackageDataEvent e = new PackageDataEvent(this, row);
            for (IFormPlugin p : plugins) {
                if (p instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) p).packageData(e);
                }
            }
        }
        List<Object> pks = new ArrayList<>();
        rows.forEach(r -> pks.add(r.getPkValue()));
        selected.removeIf(r -> !pks.contains(r.getPrimaryKeyValue()));
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selected;
    }

    @Override
    protected ListSelectedRow focusRow() {
        return selected.isEmpty() ? null : selected.get(0);
    }

    @Override
    protected ListSelectedRowCollection getSelectedRowsForOperation() {
        ListSelectedRowCollection copy = new ListSelectedRowCollection();
        copy.addAll(selected);
        return copy;
    }

    /** List operations act on the selected rows; new, modify and view open the entity's form. */
    @Override
    protected OperationResult runOperation(FormOperate op) {
        String entity = listParameter.getBillFormId();
        OperationResult result = new OperationResult();
        switch (op.getType()) {
            case "refresh":
                refresh();
                return result;
            case "close":
                close();
                return result;
            case "new": case "modify": case "view": {
                if (!"new".equals(op.getType()) && selected.isEmpty()) {
                    result.addError("请选择要执行的数据。");
                    return result;
                }
                BillShowParameter bill = new BillShowParameter();
                bill.setFormId(entity);
                if (!"new".equals(op.getType())) {
                    bill.setPkId(selected.get(0).getPrimaryKeyValue());
                    bill.setStatus("view".equals(op.getType()) ? OperationStatus.VIEW : OperationStatus.EDIT);
                }
                showForm(bill);
                return result;
            }
            case "save": case "delete": case "submit": case "audit": case "enable": case "disable": {
                if (selected.isEmpty()) {
                    result.addError("请选择要执行的数据。");
                    return result;
                }
                OperationResult r = OperationServiceHelper.executeOperate(op.getOperateKey(), entity,
                        selected.getPrimaryKeyValues(), op.getOption());
                refresh();
                return r;
            }
            default:
                return result;
        }
    }

    // ---------------------------------------------------------------- driver

    public DynamicObjectCollection getRows() {
        return rows;
    }

    /** Selects rows by primary key (rows not in the list are ignored). */
    public void selectListRows(Object... pks) {
        selected.clear();
        for (Object pk : pks) {
            for (DynamicObject row : rows) {
                if (String.valueOf(row.getPkValue()).equals(String.valueOf(pk))) {
                    ListSelectedRow r = new ListSelectedRow(row.getPkValue());
                    if (row.containsProperty("name")) {
                        r.setName(row.getString("name"));
                    }
                    String numberField = row.getDataEntityType() instanceof BillEntityType
                            ? ((BillEntityType) row.getDataEntityType()).getBillNo() : "number";
                    if (row.containsProperty(numberField)) {
                        r.setBillNo(row.getString(numberField));
                    }
                    selected.add(r);
                }
            }
        }
    }

    /** A lookup list gives its selected rows to the parent and closes. */
    public void returnSelected() {
        ListSelectedRowCollection back = new ListSelectedRowCollection();
        back.addAll(selected);
        returnDataToParent(back);
        close();
    }

    /** Exports the rows: the list plug-ins hear afterQueryOfExport with the exported rows, which are returned. */
    public DynamicObject[] export() {
        DynamicObject[] values = BusinessDataServiceHelper.load(listParameter.getBillFormId(), "id", filters());
        AfterQueryOfExportEvent e = new AfterQueryOfExportEvent(this, values);
        for (IFormPlugin p : plugins) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).afterQueryOfExport(e);
            }
        }
        return values;
    }

    /** The F7 of a base-data field ("org.id") in the filter panel: its lookup opens, filtered by the list plug-ins. */
    public void filterF7(String fieldName) {
        BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(this, fieldName);
        for (IFormPlugin p : plugins) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).filterContainerBeforeF7Select(e);
            }
        }
        ListShowParameter lookup = new ListShowParameter();
        lookup.setBillFormId(((BasedataProp) EntityMetadataCache.getDataEntityType(listParameter.getBillFormId())
                .findProperty(fieldName.split("\\.")[0])).getBaseEntityId());
        lookup.setLookUp(true);
        lookup.getListFilterParameter().getQFilters().addAll(e.getQfilters());
        showForm(lookup);
    }
}
