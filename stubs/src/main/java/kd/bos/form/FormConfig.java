// Stand-in of the Kingdee Cosmic platform: the metadata of a form (its entity, plug-ins, controls, operations).
package kd.bos.form;

/*
 * Form metadata file: classpath "metadata/<formId>.form.json" (the entity metadata of the same number, if any,
 * stays in "metadata/<number>.json"). Every key is optional:
 *
 * {
 *   "caption": "单据检查",                         caption (default: the entity's name)
 *   "app": "idi",                                  app id
 *   "entity": "idi_condition_config",              entity of the form's data model (default: the form id)
 *   "plugins": ["kd.data.idi.formplugin.X", ...],  plug-ins of the form, in firing order
 *   "listPlugins": ["...", ...],                   plug-ins of the entity's list (bos_list opened on this form)
 *   "controls": {"btnok": "Button", "rulelist": "EntryGrid", ...},
 *   "operations": {"save": "save", "newentry": "newentry:rulelist", "enable": "enable", ...},
 *   "items": {"d_btnadd": "newentry", ...},      toolbar items and buttons that run an operation (key -> operation key)
 *   "entryRows": {"entryentity": 2}              rows an entry has in new data (before afterCreateNewData)
 * }
 *
 * Controls not listed get their type from the designer's default keys (iframeap, customcontrolap, imageap,
 * toolbarap, advcontoolbarap, billlistap, tabap, filtergridap, treeviewap, labelap) or from the entity: an entry
 * gives an EntryGrid, a combo field a ComboEdit, a base-data field a BasedataEdit, another field a FieldEdit;
 * any other key a plain Control (button, label).
 * Control types: Control, Button, Label, Image, IFrame, Tab, Toolbar, TreeView, EntryGrid, FilterGrid,
 * CustomControl, BillList, FieldEdit, ComboEdit, BasedataEdit.
 * An operation is "type" or "type:entryKey". Types: save, delete, submit, audit, enable, disable, newentry,
 * deleteentry, copyentryrow, refresh, close, donothing; in lists also new, modify, view (open the entity's form).
 * An operation key that is not listed runs as the type of the same name (unknown types do nothing). A toolbar
 * item runs an operation after its item click only when the operation is listed.
 */

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.Plugin;
import kd.bos.standin.MetadataLoader;

public class FormConfig {
    private static final Map<String, FormConfig> CACHE = new ConcurrentHashMap<>();

    private String id;
    private LocaleString caption;
    private String appId;
    private String entityTypeId;
    private List<Plugin> plugins = new ArrayList<>();
    private List<Plugin> listPlugins = new ArrayList<>();
    private Map<String, String> controls = new LinkedHashMap<>();
    private Map<String, String> operations = new LinkedHashMap<>();
    private Map<String, String> items = new LinkedHashMap<>();
    private Map<String, Integer> entryRows = new LinkedHashMap<>();

    /** The metadata of a form: its form file, or a bare form on the entity of the same number. */
    public static FormConfig load(String formId) {
        return CACHE.computeIfAbsent(formId, FormConfig::read);
    }

    private static FormConfig read(String formId) {
        JSONObject json = MetadataLoader.readResource(formId + ".form");
        FormConfig fc = new FormConfig();
        fc.id = formId;
        if (json == null) {
            json = new JSONObject();
        }
        fc.entityTypeId = json.getString("entity") == null ? formId : json.getString("entity");
        fc.appId = json.getString("app");
        String caption = json.getString("caption");
        if (caption == null && EntityMetadataCache.isKnown(fc.entityTypeId)) {
            LocaleString name = EntityMetadataCache.getDataEntityType(fc.entityTypeId).getDisplayName();
            caption = name == null ? null : name.getLocaleValue();
            if (fc.appId == null) {
                fc.appId = EntityMetadataCache.getDataEntityType(fc.entityTypeId).getAppId();
            }
        }
        fc.caption = new LocaleString(caption == null ? formId : caption);
        fc.plugins = plugins(json.getJSONArray("plugins"));
        fc.listPlugins = plugins(json.getJSONArray("listPlugins"));
        JSONObject controls = json.getJSONObject("controls");
        if (controls != null) {
            controls.forEach((k, v) -> fc.controls.put(k, String.valueOf(v)));
        }
        JSONObject ops = json.getJSONObject("operations");
        if (ops != null) {
            ops.forEach((k, v) -> fc.operations.put(k, String.valueOf(v)));
        }
        JSONObject rows = json.getJSONObject("entryRows");
        if (rows != null) {
            rows.forEach((k, v) -> fc.entryRows.put(k, ((Number) v).intValue()));
        }
        JSONObject items = json.getJSONObject("items");
        if (items != null) {
            items.forEach((k, v) -> fc.items.put(k, String.valueOf(v)));
        }
        return fc;
    }

    private static List<Plugin> plugins(JSONArray names) {
        List<Plugin> list = new ArrayList<>();
        if (names != null) {
            for (Object n : names) {
                list.add(new Plugin(String.valueOf(n)));
            }
        }
        return list;
    }

    /** A copy whose plug-in list may be changed for one opening. */
    public FormConfig copy() {
        FormConfig c = new FormConfig();
        c.id = id;
        c.caption = caption;
        c.appId = appId;
        c.entityTypeId = entityTypeId;
        c.plugins = new ArrayList<>(plugins);
        c.listPlugins = new ArrayList<>(listPlugins);
        c.controls = controls;
        c.operations = operations;
        c.items = items;
        c.entryRows = entryRows;
        return c;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getEntityTypeId() {
        return entityTypeId;
    }

    public List<Plugin> getPlugins() {
        return plugins;
    }

    /** Adds a plug-in to the form (for this opening when called on the copy of a show parameter). */
    public void setPlugin(Plugin plugin) {
        plugins.add(plugin);
    }

    public List<Plugin> getListPlugins() {
        return listPlugins;
    }

    /** The declared control type of a key, or null. */
    public String getControlType(String key) {
        return controls.get(key);
    }

    /** The rows each entry has in new data. */
    public Map<String, Integer> getEntryRows() {
        return entryRows;
    }

    /** The operation a toolbar item runs after its click, or null. */
    public String getItemOperation(String itemKey) {
        return items.containsKey(itemKey) ? items.get(itemKey) : operations.containsKey(itemKey) ? itemKey : null;
    }

    /** The operation a button runs before its click, or null. */
    public String getButtonOperation(String key) {
        return items.get(key);
    }

    /** The operation type of an operation key and its entry key (or null): {type, entry}. */
    public String[] getOperation(String operateKey) {
        String def = operations.get(operateKey);
        if (def == null) {
            def = operateKey;
        }
        int colon = def.indexOf(':');
        return colon < 0 ? new String[]{def, null} : new String[]{def.substring(0, colon), def.substring(colon + 1)};
    }
}
