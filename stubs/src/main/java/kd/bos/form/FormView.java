// Stand-in of the Kingdee Cosmic platform: an open form page; fires the plug-in events and records what the page shows.
package kd.bos.form;

/*
 * Opening (FormView.open): preOpenForm (a plug-in may refuse) -> initialize -> registerListener ->
 * afterCreateNewData (new data) or afterLoadData (BillShowParameter with a pkId) -> beforeBindData -> afterBindData.
 * Custom parameters reach the page as they would through JSON (collections as lists, beans as JSON objects).
 * Then the driver methods act as a user would: setValue (propertyChanged), click, itemClick (beforeItemClick,
 * itemClick, then the item's operation from the form file), invokeOperation (beforeDoOperation, the operation,
 * afterDoOperation), selectRows (selectRowsChange, entryRowClick), treeNodeClick, f7Select
 * (beforeF7Select), upload, customEvent, answerConfirm (confirmCallBack), returnDataToParent + close (the
 * parent's closedCallBack, then pageRelease). showForm opens child pages that are driven the same way
 * (getChildren / lastChild). Read back: getModel, getMessages, getConfirms, getVisibleStates, getEnableStates,
 * getDownloads, getOpenedUrls, getActionResult, getCreatedControls, getReturnData, getRefusal.
 * Lists: see ListView.
 */

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.Plugin;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.EntryState;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.IFrame;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.service.ITimeService;
import kd.bos.service.IUserService;

public class FormView implements IFormView {
    static final Map<String, FormView> PAGES = new ConcurrentHashMap<>();

    /** A confirmation box waiting for the user's answer. */
    public static class Confirm {
        public final String message;
        public final String detail;
        public final MessageBoxOptions options;
        public final ConfirmCallBackListener listener;
        public final String customValue;

        Confirm(String message, String detail, MessageBoxOptions options, ConfirmCallBackListener listener, String customValue) {
            this.message = message;
            this.detail = detail;
            this.options = options;
            this.listener = listener;
            this.customValue = customValue;
        }

        @Override
        public String toString() {
            return message + (detail == null ? "" : " (" + detail + ")") + " [" + options + "]";
        }
    }

    protected final FormShowParameter parameter;
    protected final FormConfig config;
    protected final FormView parent;
    protected final List<IFormPlugin> plugins = new ArrayList<>();
    protected AbstractFormDataModel model;
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final PageCache pageCache = new PageCache();
    private final List<FormView> children = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();
    private final List<Confirm> confirms = new ArrayList<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final Map<String, Boolean> enabled = new LinkedHashMap<>();
    private final List<String> downloads = new ArrayList<>();
    private final List<String> urls = new ArrayList<>();
    private final List<Object> actions = new ArrayList<>();
    private Object returnData;
    private boolean closed;
    private String refusal;
    private FormShowParameter refusalForm;

    protected FormView(FormShowParameter parameter, FormView parent, FormConfig config) {
        this.parameter = parameter;
        this.parent = parent;
        this.config = config;
        if (parameter.getAppId() == null || parameter instanceof ListShowParameter) {
            parameter.setAppId(config.getAppId());
        }
    }

    /** Opens a form (or, for a ListShowParameter, a list) the way the platform does; see the class comment. */
    public static FormView open(FormShowParameter parameter) {
        return open(parameter, null);
    }

    /** Opens a form by id with custom parameters. */
    public static FormView open(String formId, Map<String, Object> customParams) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        p.setCustomParams(customParams);
        return open(p);
    }

    static FormView open(FormShowParameter parameter, FormView parent) {
        Map<String, Object> params = new LinkedHashMap<>();
        parameter.getCustomParams().forEach((k, v) -> params.put(k, transport(v)));
        parameter.setCustomParams(params);
        if (parent != null) {
            parameter.setParentPageId(parent.getPageId());
            parameter.setParentFormId(parent.parameter.getFormId());
        }
        FormView view = parameter instanceof ListShowParameter
                ? new ListView((ListShowParameter) parameter, parent) : new FormView(parameter, parent, parameter.getFormConfig());
        view.start();
        return view;
    }

    public static List<FormView> getOpenPages() {
        return new ArrayList<>(PAGES.values());
    }

    /**
     * A custom parameter as the opened page reads it: parameters travel to the page as JSON, so collections
     * arrive as lists, maps and beans as JSON objects, enums as their names; text, numbers, booleans and dates stay.
     */
    private static Object transport(Object v) {
        if (v == null || v instanceof String || v instanceof Number || v instanceof Boolean || v instanceof Date) {
            return v;
        }
        if (v instanceof Map) {
            JSONObject m = new JSONObject(true);
            ((Map<?, ?>) v).forEach((k, x) -> m.put(String.valueOf(k), transport(x)));
            return m;
        }
        if (v instanceof Collection || v instanceof Object[]) {
            JSONArray a = new JSONArray();
            for (Object x : v instanceof Collection ? (Collection<?>) v : Arrays.asList((Object[]) v)) {
                a.add(transport(x));
            }
            return a;
        }
        return v instanceof Enum ? ((Enum<?>) v).name() : JSON.parse(JSON.toJSONString(v));
    }

    /** The open page of a page id (null when it was closed). */
    public static FormView getPage(String pageId) {
        return pageId == null ? null : PAGES.get(pageId);
    }

    protected List<Plugin> pluginRegistrations() {
        return config.getPlugins();
    }

    protected String modelEntity() {
        return config.getEntityTypeId();
    }

    private void start() {
        for (Plugin p : pluginRegistrations()) {
            if (!p.isEnabled()) {
                continue;
            }
            try {
                IFormPlugin plugin = (IFormPlugin) Class.forName(p.getClassName()).getDeclaredConstructor().newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException | LinkageError e) {
                throw new IllegalStateException("cannot create plug-in " + p.getClassName() + " of form " + parameter.getFormId(), e);
            }
        }
        PAGES.put(getPageId(), this);
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(parameter);
        for (IFormPlugin p : plugins) {
            p.preOpenForm(pre);
            if (pre.isCancel()) {
                refusal = pre.getCancelMessage() == null ? "" : pre.getCancelMessage();
                refusalForm = pre.getCancelFormShowParameter();
                PAGES.remove(getPageId());
                return;
            }
        }
        if (EntityMetadataCache.isKnown(modelEntity())) {
            model = new AbstractFormDataModel(EntityMetadataCache.getDataEntityType(modelEntity())) {
            };
        }
        for (IFormPlugin p : plugins) {
            p.initialize();
        }
        for (IFormPlugin p : plugins) {
            p.registerListener(new EventObject(this));
        }
        if (model != null) {
            for (IFormPlugin p : plugins) {
                if (p instanceof IDataModelChangeListener) {
                    model.addDataModelChangeListener((IDataModelChangeListener) p);
                }
            }
        }
        loadData();
        for (IFormPlugin p : plugins) {
            p.beforeBindData(new EventObject(this));
        }
        for (IFormPlugin p : plugins) {
            p.afterBindData(new EventObject(this));
        }
    }

    /** Creates or loads the form's data and fires afterCreateNewData or afterLoadData. */
    protected void loadData() {
        if (model == null) {
            for (IFormPlugin p : plugins) {
                p.afterCreateNewData(new EventObject(this));
            }
            return;
        }
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        DynamicObject data = pk == null ? null : BusinessDataServiceHelper.loadSingle(pk, modelEntity());
        if (data != null) {
            model.loadData(data);
            for (IFormPlugin p : plugins) {
                p.afterLoadData(new EventObject(this));
            }
        } else {
            model.createNewData();
            model.beginInit();
            config.getEntryRows().forEach((entry, count) -> {
                model.batchCreateNewEntryRow(entry, count);
                model.setEntryCurrentRowIndex(entry, 0);
            });
            model.endInit();
            for (IFormPlugin p : plugins) {
                p.afterCreateNewData(new EventObject(this));
            }
        }
        model.setDataChanged(false);
    }

    // ---------------------------------------------------------------- IFormView

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return modelEntity();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> serviceClass) {
        if (serviceClass.isInstance(pageCache)) {
            return (T) pageCache;
        }
        if (serviceClass == IClientViewProxy.class) {
            return (T) (IClientViewProxy) key -> new EntryState(((EntryGrid) getControl(key)).getSelectRows());
        }
        if (serviceClass == ITimeService.class) {
            return (T) (ITimeService) Date::new;
        }
        if (serviceClass == IUserService.class) {
            return (T) (IUserService) () -> RequestContext.get().getCurrUserId();
        }
        throw new IllegalArgumentException("the page offers no service " + serviceClass.getName());
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, this::createControl);
    }

    private Control createControl(String key) {
        String type = config.getControlType(key);
        if (type == null) {
            type = typeFromEntity(key);
        }
        Control c;
        switch (type) {
            case "EntryGrid":
                c = new EntryGrid();
                break;
            case "FilterGrid":
                c = new FilterGrid();
                break;
            case "TreeView":
                c = new TreeView();
                break;
            case "Toolbar":
                c = new Toolbar();
                break;
            case "Label":
                c = new Label();
                break;
            case "Image":
                c = new Image();
                break;
            case "IFrame":
                c = new IFrame();
                break;
            case "Tab":
                c = new Tab();
                break;
            case "CustomControl":
                c = new CustomControl();
                break;
            case "BillList":
                c = new BillList();
                break;
            case "ComboEdit":
                c = new ComboEdit();
                break;
            case "BasedataEdit":
                c = new BasedataEdit();
                break;
            case "FieldEdit":
                c = new FieldEdit();
                break;
            default:
                c = new Control();
        }
        c.setKey(key);
        c.setView(this);
        return c;
    }

    /** Control types of the designer's default keys ("iframeap", "customcontrolap" ...) when a form file names none. */
    private static final String[][] DEFAULT_KEYS = {{"iframeap", "IFrame"}, {"customcontrolap", "CustomControl"},
        {"imageap", "Image"}, {"toolbarap", "Toolbar"}, {"advcontoolbarap", "Toolbar"}, {"billlistap", "BillList"},
        {"tabap", "Tab"}, {"filtergridap", "FilterGrid"}, {"treeviewap", "TreeView"}, {"labelap", "Label"}};

    protected String typeFromEntity(String key) {
        for (String[] d : DEFAULT_KEYS) {
            if (d[0].equals(key)) {
                return d[1];
            }
        }
        if (model == null) {
            return "Control";
        }
        MainEntityType type = model.getDataEntityType();
        if (!key.equals(type.getName()) && type.getAllEntities().containsKey(key)) {
            return "EntryGrid";
        }
        IDataEntityProperty p = type.findProperty(key);
        if (p == null) {
            return "Control";
        }
        if (p instanceof ComboProp) {
            return "ComboEdit";
        }
        if (p instanceof IBasedataField) {
            return "BasedataEdit";
        }
        return p instanceof EntryProp ? "EntryGrid" : "FieldEdit";
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return getPage(pageId);
    }

    @Override
    public void showForm(FormShowParameter child) {
        FormView view = open(child, this);
        if (view.refusal != null) {
            messages.add("error: " + view.refusal);
            if (view.refusalForm != null) {
                showForm(view.refusalForm);
            }
            return;
        }
        children.add(view);
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        PAGES.remove(getPageId());
        CloseCallBack cb = parameter.getCloseCallBack();
        if (parent != null && cb != null) {
            ClosedCallBackEvent evt = new ClosedCallBackEvent(this, cb.getActionId(), returnData);
            for (IFormPlugin p : parent.targets(cb.getPlugin(), cb.getControllerClassName())) {
                p.closedCallBack(evt);
            }
        }
        actions.clear(); // the actions of earlier requests went out with their responses
        for (IFormPlugin p : plugins) {
            p.pageRelease(new EventObject(this));
        }
    }

    /** The plug-ins a callback is meant for: the given instance, else those of the class name, else all. */
    private List<IFormPlugin> targets(Object instance, String className) {
        for (IFormPlugin p : plugins) {
            if (p == instance) {
                return Collections.singletonList(p);
            }
        }
        List<IFormPlugin> found = new ArrayList<>();
        for (IFormPlugin p : plugins) {
            if (p.getClass().getName().equals(className)) {
                found.add(p);
            }
        }
        return found.isEmpty() && className == null ? plugins : found;
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        String[] op = config.getOperation(operateKey);
        FormOperate formOperate = new FormOperate(operateKey, op[0], op[1], this, OperateOption.create(), focusRow());
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(formOperate, getSelectedRowsForOperation());
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.beforeDoOperation(before);
            if (before.isCancel()) {
                OperationResult cancelled = new OperationResult();
                cancelled.setSuccess(false);
                return cancelled;
            }
        }
        OperationResult result = runOperation(formOperate);
        if (!result.isSuccess()) {
            showOperationResult(result);
        } else if (result.getMessage() != null) {
            messages.add("success: " + result.getMessage());
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(formOperate, operateKey, result);
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.afterDoOperation(after);
        }
        return result;
    }

    protected ListSelectedRow focusRow() {
        return null;
    }

    protected ListSelectedRowCollection getSelectedRowsForOperation() {
        return new ListSelectedRowCollection();
    }

    /** Runs an operation of the form (its data and entries). */
    protected OperationResult runOperation(FormOperate op) {
        OperationResult result = new OperationResult();
        String entry = op.getEntryKey();
        switch (op.getType()) {
            case "newentry":
                model.createNewEntryRow(entry);
                return result;
            case "deleteentry": {
                int[] rows = selectedEntryRows(entry);
                if (rows.length == 0) {
                    result.addError("请选择要删除的行。");
                    return result;
                }
                model.deleteEntryRows(entry, rows);
                ((EntryGrid) getControl(entry)).selectRows(new int[0], -1);
                return result;
            }
            case "copyentryrow":
                copyEntryRows(entry, result);
                return result;
            case "close":
                close();
                return result;
            case "refresh":
                return result;
            case "save": case "delete": case "submit": case "audit": case "enable": case "disable": {
                DynamicObject data = model.getDataEntity();
                Object[] target = "save".equals(op.getType()) ? new Object[]{data} : new Object[]{data.getPkValue()};
                OperationResult r = OperationServiceHelper.executeOperate(op.getOperateKey(), modelEntity(), target, op.getOption());
                if (r.isSuccess() && "save".equals(op.getType())) {
                    model.setDataChanged(false);
                }
                return r;
            }
            default:
                return result;
        }
    }

    private int[] selectedEntryRows(String entry) {
        int[] rows = ((EntryGrid) getControl(entry)).getSelectRows();
        if (rows.length == 0 && model.getEntryCurrentRowIndex(entry) >= 0) {
            rows = new int[]{model.getEntryCurrentRowIndex(entry)};
        }
        return rows;
    }

    private void copyEntryRows(String entry, OperationResult result) {
        int[] rows = selectedEntryRows(entry);
        if (rows.length == 0) {
            result.addError("请选择要复制的行。");
            return;
        }
        DynamicObjectCollection data = model.getEntryEntity(entry);
        for (int r : rows) {
            DynamicObject source = data.get(r);
            int row = model.createNewEntryRow(entry);
            DynamicObject copy = model.getEntryRowEntity(entry, row);
            for (IDataEntityProperty p : source.getDataEntityType().getProperties()) {
                String name = p.getName();
                if (p instanceof EntryProp || name.equals("id") || name.equals("seq")) {
                    continue;
                }
                if (p instanceof MulBasedataProp) {
                    List<Object> ids = new ArrayList<>();
                    for (DynamicObject item : source.getDynamicObjectCollection(name)) {
                        ids.add(item.get("fbasedataid_id") != null ? item.get("fbasedataid_id") : item.get("fbasedataid"));
                    }
                    model.setValue(name, ids.toArray(), row);
                } else if (!(p instanceof BasedataProp) || source.get(name) != null) {
                    copy.set(name, source.get(name));
                }
            }
        }
    }

    /**
     * Empty in this stub, so nothing is redrawn. The platform's updateView instead pushes the
     * control's current model value to the client so that the page shows it.
     */
    @Override
    public void updateView(String key) {
    }

    /**
     * Only records each key's state, with null stored as false, for reading back through
     * getVisibleStates. The platform's setVisible sends the change to the client page.
     */
    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String k : keys) {
            visible.put(k, Boolean.TRUE.equals(value));
        }
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        setEnable(value, -1, keys);
    }

    /**
     * Records the state under the key, or under "key#row" for one row of an entry, for reading
     * back through getEnableStates. The platform sends the enabled state to the client page
     * instead.
     */
    @Override
    public void setEnable(Boolean value, int rowIndex, String... keys) {
        for (String k : keys) {
            enabled.put(rowIndex < 0 ? k : k + "#" + rowIndex, Boolean.TRUE.equals(value));
        }
    }

    /**
     * Appends the text with a "message: " prefix to the list that getMessages returns. The
     * platform's showMessage opens a message box on the client page.
     */
    @Override
    public void showMessage(String msg) {
        messages.add("message: " + msg);
    }

    @Override
    public void showMessage(String msg, String detail, MessageTypes type) {
        messages.add("message: " + msg + (detail == null || detail.isEmpty() ? "" : "\n" + detail));
    }

    /**
     * Like showMessage, this method and the next two notification methods only append prefixed
     * text to getMessages. They do not show a notification on the client as the platform does.
     */
    @Override
    public void showTipNotification(String msg) {
        messages.add("tip: " + msg);
    }

    @Override
    public void showErrorNotification(String msg) {
        messages.add("error: " + msg);
    }

    @Override
    public void showSuccessNotification(String msg) {
        messages.add("success: " + msg);
    }

    @Override
    public void showOperationResult(OperationResult result) {
        if (result.isSuccess()) {
            messages.add("success: " + (result.getMessage() == null ? "操作成功。" : result.getMessage()));
        } else {
            messages.add("error: " + (result.getMessage() == null ? "" : result.getMessage())
                    + (result.getErrors().isEmpty() ? "" : String.join("\n", result.getErrors())));
        }
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(msg, null, options, ConfirmTypes.Default, listener, null, null);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(msg, null, options, type, listener, null, null);
    }

    /**
     * Only queues a Confirm for answerConfirm to read. The ConfirmTypes and btnNameMaps arguments
     * are ignored here, while the platform shows a confirmation box whose kind and button captions
     * they set.
     */
    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> btnNameMaps, String customValue) {
        confirms.add(new Confirm(msg, detail, options, listener, customValue));
    }

    /**
     * Records the URL for getDownloads. The platform makes the user's browser download the file
     * instead.
     */
    @Override
    public void download(String url) {
        downloads.add(url);
    }

    /**
     * Records the URL for getOpenedUrls. The platform opens it in the user's browser instead.
     */
    @Override
    public void openUrl(String url) {
        urls.add(url);
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        Map<String, Object> action = new LinkedHashMap<>();
        action.put("a", "u");
        action.put("p", Arrays.asList(key, metadata));
        actions.add(action);
    }

    @Override
    public List<Object> getActionResult() {
        return actions;
    }

    // ---------------------------------------------------------------- driver

    /** The message a plug-in refused the opening with (null when the form opened). */
    public String getRefusal() {
        return refusal;
    }

    public boolean isClosed() {
        return closed;
    }

    public FormConfig getFormConfig() {
        return config;
    }

    public List<IFormPlugin> getPlugins() {
        return plugins;
    }

    public void setValue(String key, Object value) {
        model.setValue(key, value);
    }

    /** A user edits a cell of an entry: the row becomes the entry's current row, then the value is set. */
    public void setValue(String key, Object value, int row) {
        IDataEntityProperty p = model.getDataEntityType().findProperty(key);
        if (p != null && p.getParent() != null && !p.getParent().getName().equals(model.getDataEntityType().getName())) {
            model.setEntryCurrentRowIndex(p.getParent().getName(), row);
        }
        model.setValue(key, value, row);
    }

    /** Clicks a control; a button bound to an operation (see FormConfig) runs it first, and is clicked if it succeeds. */
    public void click(String key) {
        String operation = config.getButtonOperation(key);
        if (operation == null || invokeOperation(operation).isSuccess()) {
            getControl(key).fireClick();
        }
    }

    /** Clicks a toolbar item; then, unless a listener cancelled, runs the item's operation (see FormConfig). */
    public void itemClick(String toolbarKey, String itemKey) {
        String operation = config.getItemOperation(itemKey);
        if (getControl(toolbarKey).fireItemClick(itemKey, operation) && operation != null) {
            invokeOperation(operation);
        }
    }

    public void selectRows(String entryKey, int... rows) {
        ((EntryGrid) getControl(entryKey)).selectRows(rows, rows.length == 0 ? -1 : rows[0]);
    }

    public void treeNodeClick(String treeKey, Object nodeId) {
        ((TreeView) getControl(treeKey)).fireNodeClick(nodeId);
    }

    public void upload(String toolbarKey, Object... fileUrls) {
        ((Toolbar) getControl(toolbarKey)).fireUpload(fileUrls);
    }

    public void customEvent(String key, String eventName, String eventArgs) {
        CustomEventArgs e = new CustomEventArgs(getControl(key), key, eventName, eventArgs);
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.customEvent(e);
        }
    }

    /**
     * A user picks base data in a field's F7 lookup: beforeF7Select fires (listeners may cancel or add filters),
     * then the picked ids that pass the lookup's filters are set. False when cancelled or nothing passed.
     */
    public boolean f7Select(String fieldKey, int row, Object... pks) {
        BasedataEdit edit = getControl(fieldKey);
        IDataEntityProperty p = edit.getProperty();
        String baseEntity = p instanceof MulBasedataProp ? ((MulBasedataProp) p).getBaseEntityId()
                : ((BasedataProp) p).getBaseEntityId();
        ListShowParameter lookup = new ListShowParameter();
        lookup.setBillFormId(baseEntity);
        lookup.setLookUp(true);
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(edit, p, row, lookup);
        if (!edit.fireBeforeF7Select(evt)) {
            return false;
        }
        List<QFilter> filters = new ArrayList<>(lookup.getListFilterParameter().allFilters());
        filters.addAll(lookup.getTreeFilterParameter().allFilters());
        filters.addAll(evt.getCustomQFilters());
        filters.add(new QFilter("id", "in", pks));
        List<Object> passed = new ArrayList<>();
        for (DynamicObject o : QueryServiceHelper.query(baseEntity, "id", filters.toArray(new QFilter[0]))) {
            passed.add(o.get("id"));
        }
        if (passed.isEmpty()) {
            messages.add("tip: no selectable data");
            return false;
        }
        Object value = p instanceof MulBasedataProp ? passed.toArray() : passed.get(0);
        if (row < 0) {
            model.setValue(fieldKey, value);
        } else {
            model.setValue(fieldKey, value, row);
        }
        return true;
    }

    /** Answers the oldest open confirmation; the plug-in named by its listener hears confirmCallBack. */
    public void answerConfirm(MessageBoxResult result) {
        if (confirms.isEmpty()) {
            throw new IllegalStateException("no confirmation is open");
        }
        Confirm c = confirms.remove(0);
        // the OK and Cancel buttons answer Yes and No, as the plug-ins read them
        result = result == MessageBoxResult.OK ? MessageBoxResult.Yes : result == MessageBoxResult.Cancel ? MessageBoxResult.No : result;
        MessageBoxClosedEvent evt = new MessageBoxClosedEvent(this, c.listener == null ? null : c.listener.getCallBackId(),
                result, c.customValue);
        for (IFormPlugin p : targets(c.listener == null ? null : c.listener.getPlugin(),
                c.listener == null ? null : c.listener.getClassName())) {
            p.confirmCallBack(evt);
        }
    }

    public List<String> getMessages() {
        return messages;
    }

    public List<Confirm> getConfirms() {
        return confirms;
    }

    public List<FormView> getChildren() {
        return children;
    }

    /** The last child form opened and still open, or null. */
    public FormView lastChild() {
        for (int i = children.size() - 1; i >= 0; i--) {
            if (!children.get(i).isClosed()) {
                return children.get(i);
            }
        }
        return null;
    }

    public Map<String, Boolean> getVisibleStates() {
        return visible;
    }

    /** The controls of the page that plug-ins or users have reached so far, by key. */
    public Map<String, Control> getControls() {
        return controls;
    }

    public Map<String, Boolean> getEnableStates() {
        return enabled;
    }

    public List<String> getDownloads() {
        return downloads;
    }

    public List<String> getOpenedUrls() {
        return urls;
    }

    public Object getReturnData() {
        return returnData;
    }
}
