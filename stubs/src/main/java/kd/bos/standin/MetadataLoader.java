// Stand-in of the Kingdee Cosmic platform: builds entity types from the JSON metadata files on the classpath.
package kd.bos.standin;

/*
 * Entity metadata file: classpath "metadata/<number>.json" (or an element of "$metadata" in a data file).
 *
 * {
 *   "number": "idi_schema",            entity number (required)
 *   "name": "检查方案",                 display name
 *   "type": "bill",                    "bill" (BillEntityType), "basedata" (BasedataEntityType), "entity" (MainEntityType, default)
 *   "table": "t_idi_schema",           table name (default "t_" + number)
 *   "billNo": "billno",                bill only: bill-number field (default "billno")
 *   "billStatus": "billstatus",        bill only: status field (default "billstatus")
 *   "mainOrg": "org",                  organisation field of data permission (default: an "org" field of type org)
 *   "app": "idi",                      app number
 *   "fields": [ FIELD, ... ],
 *   "entries": [ {"key": "entryentity", "name": "...", "table": "...", "fields": [ FIELD, ... ],
 *                 "entries": [ sub-entries, same shape ]}, ... ]
 * }
 * FIELD: {"key": "param_val", "type": "text", "name": "参数值", "column": "fparamval", "default": "...",
 *         "ref": "bos_org" (base data), "items": {"value": "caption", ...} (combo), "control": "currency" (amount)}
 * Field types: text, largetext, multilang, integer, long, decimal, amount, boolean, date, datetime, time,
 *   combo, billstatus, basedata (needs "ref"), org (ref bos_org), user (ref bos_user), itemclass (needs "ref"),
 *   mulbasedata (needs "ref").
 * Every entity and entry gets a primary key "id" (column "fid" / "fentryid"), Long, or text if the entity has
 * "idType": "text"; every entry row an int "seq".
 * A base-data field "x" also gets "x_id": Long, or text if the field or the referenced entity has "idType": "text".
 * A large-text field "x" also gets "x_tag" (text; the platform keeps the full text there).
 * Columns default to "f" + key.
 */

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;

public final class MetadataLoader {
    private MetadataLoader() {
    }

    /** Reads classpath metadata/<number>.json; null when there is none. */
    public static JSONObject readResource(String number) {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) {
            cl = MetadataLoader.class.getClassLoader();
        }
        try (InputStream in = cl.getResourceAsStream("metadata/" + number + ".json")) {
            return in == null ? null : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read metadata of " + number, e);
        }
    }

    public static MainEntityType build(JSONObject json) {
        String number = json.getString("number");
        String kind = json.getString("type");
        MainEntityType type;
        if ("bill".equalsIgnoreCase(kind)) {
            BillEntityType bill = new BillEntityType(number);
            if (json.containsKey("billNo")) {
                bill.setBillNo(json.getString("billNo"));
            }
            if (json.containsKey("billStatus")) {
                bill.setBillStatus(json.getString("billStatus"));
            }
            type = bill;
        } else if ("basedata".equalsIgnoreCase(kind)) {
            type = new BasedataEntityType(number);
        } else {
            type = new MainEntityType(number);
        }
        type.setAppId(json.getString("app"));
        type.setMainOrg(json.getString("mainOrg"));
        fill(type, json, "fid", false);
        if ("text".equals(json.getString("idType"))) {
            DynamicSimpleProperty pk = (DynamicSimpleProperty) type.getPrimaryKey();
            pk.setPropertyType(String.class);
            pk.setDefaultValue("");
        }
        return type;
    }

    /** A base-data entity with id, number and name, for references to entities that ship no metadata. */
    public static MainEntityType plainBasedata(String number, boolean textId) {
        JSONObject json = new JSONObject();
        json.put("number", number);
        json.put("idType", textId ? "text" : "long");
        json.put("type", "basedata");
        JSONArray fields = new JSONArray();
        fields.add(JSON.parseObject("{\"key\":\"number\",\"type\":\"text\"}"));
        fields.add(JSON.parseObject("{\"key\":\"name\",\"type\":\"multilang\"}"));
        json.put("fields", fields);
        return build(json);
    }

    private static void fill(EntityType type, JSONObject json, String pkColumn, boolean entry) {
        String name = json.getString("name");
        type.setDisplayName(new LocaleString(name == null ? type.getName() : name));
        type.setAlias(json.getString("table") == null ? "t_" + type.getName() : json.getString("table"));
        DynamicSimpleProperty pk = new LongProp();
        pk.setName("id");
        pk.setAlias(pkColumn);
        pk.setDisplayName(new LocaleString("ID"));
        type.setPrimaryKey(pk);
        if (entry) {
            IntegerProp seq = new IntegerProp();
            seq.setName("seq");
            seq.setAlias("fseq");
            seq.setDisplayName(new LocaleString("seq"));
            type.addProperty(seq);
        }
        JSONArray fields = json.getJSONArray("fields");
        for (int i = 0; fields != null && i < fields.size(); i++) {
            addField(type, fields.getJSONObject(i));
        }
        JSONArray entries = json.getJSONArray("entries");
        for (int i = 0; entries != null && i < entries.size(); i++) {
            JSONObject e = entries.getJSONObject(i);
            String key = e.getString("key");
            EntityType itemType = entry ? new SubEntryType(key) : new EntryType(key);
            fill(itemType, e, "fentryid", true);
            EntryProp prop = entry ? new SubEntryProp() : new EntryProp();
            prop.setName(key);
            prop.setAlias(itemType.getAlias());
            prop.setDisplayName(itemType.getDisplayName());
            prop.setItemType(itemType);
            type.registerCollectionProperty(prop);
        }
    }

    private static void addField(EntityType type, JSONObject f) {
        String key = f.getString("key");
        String kind = f.getString("type") == null ? "text" : f.getString("type").toLowerCase();
        String ref = f.getString("ref");
        DynamicProperty prop;
        switch (kind) {
            case "largetext":
                prop = new LargeTextProp();
                break;
            case "multilang":
            case "mulilangtext":
                prop = new MuliLangTextProp();
                break;
            case "integer":
            case "int":
                prop = new IntegerProp();
                break;
            case "long":
                prop = new LongProp();
                break;
            case "decimal":
                prop = new DecimalProp();
                break;
            case "amount":
                AmountProp amount = new AmountProp();
                amount.setControlPropName(f.getString("control"));
                prop = amount;
                break;
            case "boolean":
                prop = new BooleanProp();
                break;
            case "date":
                prop = new DateProp();
                break;
            case "datetime":
                prop = new DateTimeProp();
                break;
            case "time":
                prop = new TimeProp();
                break;
            case "combo":
            case "billstatus":
                ComboProp combo = "combo".equals(kind) ? new ComboProp() : new BillStatusProp();
                JSONObject items = f.getJSONObject("items");
                if (items != null) {
                    combo.getComboItems().clear();
                    for (String v : items.keySet()) {
                        combo.addItem(v, items.getString(v));
                    }
                }
                prop = combo;
                break;
            case "basedata":
            case "org":
            case "user":
            case "itemclass":
                BasedataProp bd = "org".equals(kind) ? new OrgProp() : "itemclass".equals(kind) ? new ItemClassProp() : new BasedataProp();
                bd.setBaseEntityId(ref != null ? ref : "org".equals(kind) ? "bos_org" : "bos_user");
                if (bd instanceof ItemClassProp) {
                    ((ItemClassProp) bd).setTypePropName(f.getString("typeField"));
                }
                prop = bd;
                break;
            case "mulbasedata":
                prop = mulBasedata(type, key, ref);
                break;
            default:
                prop = new TextProp();
        }
        prop.setName(key);
        prop.setAlias(f.getString("column") == null ? "f" + key : f.getString("column"));
        prop.setDisplayName(new LocaleString(f.getString("name") == null ? key : f.getString("name")));
        if (f.containsKey("default") && prop instanceof DynamicSimpleProperty) {
            ((DynamicSimpleProperty) prop).setDefaultValue(Values.convert(f.get("default"), prop.getPropertyType()));
        }
        type.addProperty(prop);
        if (prop instanceof LargeTextProp) {
            TextProp tag = new TextProp();
            tag.setName(key + "_tag");
            tag.setAlias(prop.getAlias() + "_tag");
            tag.setDisplayName(prop.getDisplayName());
            type.addProperty(tag);
        }
        if (prop instanceof BasedataProp) {
            boolean text = "text".equals(f.getString("idType")) || (ref != null && refIdIsText(ref));
            DynamicSimpleProperty id = text ? new TextProp() : new LongProp();
            id.setName(key + "_id");
            id.setAlias(prop.getAlias());
            id.setDisplayName(prop.getDisplayName());
            ((BasedataProp) prop).setRefIdProp(id);
            type.addProperty(id);
        }
    }

    private static boolean refIdIsText(String ref) {
        JSONObject target = readResource(ref);
        return target != null && "text".equals(target.getString("idType"));
    }

    private static MulBasedataProp mulBasedata(EntityType owner, String key, String ref) {
        EntityType rowType = new EntityType(owner.getName() + "_" + key);
        rowType.setAlias("t_" + owner.getName() + "_" + key);
        LongProp pk = new LongProp();
        pk.setName("pkid");
        pk.setAlias("fpkid");
        rowType.setPrimaryKey(pk);
        BasedataProp bd = new BasedataProp();
        bd.setName("fbasedataid");
        bd.setAlias("fbasedataid");
        bd.setBaseEntityId(ref);
        rowType.addProperty(bd);
        LongProp id = new LongProp();
        id.setName("fbasedataid_id");
        id.setAlias("fbasedataid");
        bd.setRefIdProp(id);
        rowType.addProperty(id);
        MulBasedataProp prop = new MulBasedataProp();
        prop.setBaseEntityId(ref);
        prop.setItemType(rowType);
        rowType.setParent(owner);
        return prop;
    }

}
