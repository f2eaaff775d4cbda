/*
 * Keeps the stored field rows of an attachment recognition template in step with a parsed field
 * list, loads template and field definitions back from storage, and builds a query entity type
 * whose properties mirror those fields. processField matches incoming fields to stored rows by
 * full display name, reuses the stored numbers, passes the unmatched fields to insertFieldAI and
 * deletes stored rows that are no longer present. insertFieldAI finds or creates the template's
 * field group and gives each new field a distinct number built by genFieldNumber or
 * genTableNumber. The query methods read idi_attachmentfield, idi_fieldgroup or
 * fgptas_attachtemplate, and createAttachmentEntityType turns field types into registered simple
 * properties.
 */
package kd.data.idi.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.data.idi.data.basedata.StandardBaseDataConfig;
import kd.data.idi.engine.SchemaExecutorLogger;
import kd.data.idi.engine.attachment.AITemplate;
import kd.data.idi.engine.attachment.AttachmentField;

public class AttachmentFieldHelper {

    /**
     * The number is 'f', then the display name's hash in hex, then the template id in hex.
     * Example: name "a" (hash 97) and id 255 give "f" + "61" + "ff" = "f61ff". A negative hash
     * yields eight hex digits. Different names can share a hash, and insertFieldAI resolves any
     * such clash.
     */
    public static String genFieldNumber(String displayName, Long templateId) {
        String pre = Integer.toHexString(displayName.hashCode());
        String fix = Long.toHexString(templateId);
        return 'f' + pre + fix;
    }

    /**
     * Uses the same scheme as genFieldNumber with a 't' prefix, so a table and a plain field with
     * the same name and template never get the same number.
     */
    public static String genTableNumber(String displayName, Long templateId) {
        String pre = Integer.toHexString(displayName.hashCode());
        String fix = Long.toHexString(templateId);
        return 't' + pre + fix;
    }

    @SuppressWarnings("java:S3776")
    public static boolean processField(List<AttachmentField> fieldList, AITemplate template) {
        // Keyed by full display name. Collectors.toMap throws IllegalStateException when two
        // incoming fields share one, so callers must pass distinct names.
        Map<String, AttachmentField> fieldSet = fieldList.stream().collect(Collectors.toMap(AttachmentField::getFullDisplayName, field -> field));
        QFilter templateFilter = new QFilter("aitemplate", "=", template.getId());
        Set<Long> deleteFieldIdSet = new HashSet<>(10);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("AIAttachmentServiceImpl.queryPresetField", "idi_attachmentfield",
                "id,number,name,aitemplate", new QFilter[]{templateFilter}, null)) {
            if (dataSet != null) {
                for (Row row : dataSet) {
                    String storageField = row.getString("name");
                    // A stored row's name column holds the full display name and its number column
                    // the generated number. A match copies the stored number into the incoming
                    // field so it keeps its existing identity.
                    if (fieldSet.containsKey(storageField)) {
                        AttachmentField attachmentField = fieldSet.get(storageField);
                        attachmentField.setName(row.getString("number"));
                    } else {
                        // Stored rows with no incoming counterpart are collected here and deleted
                        // only after the inserts.
                        deleteFieldIdSet.add(row.getLong("id"));
                    }
                }
            }
        }

        // Fields whose name still equals their display name got no stored number above and are
        // treated as new. The names of all other fields are passed on as numbers already taken.
        List<AttachmentField> newFieldList = fieldList.stream().filter(field -> field.getName().equals(field.getDisplayName())).collect(Collectors.toList());
        Set<String> repeatSet = fieldList.stream().filter(field -> !field.getName().equals(field.getDisplayName())).map(AttachmentField::getName).collect(Collectors.toSet());
        // Inserts run before the delete, and insertFieldAI adds each new number to repeatSet as it
        // goes.
        insertFieldAI(newFieldList, template, repeatSet);

        if (!deleteFieldIdSet.isEmpty()) {
            // Returns true only when stale rows were deleted; inserting new fields alone still
            // gives false.
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("idi_attachmentfield"), deleteFieldIdSet.toArray());
            return true;
        }
        return false;
    }

    public static void insertFieldAI(List<AttachmentField> fieldList, AITemplate template, Set<String> repeatSet) {
        if (fieldList == null || fieldList.isEmpty()) {
            return;
        }
        // Any existing field row of the template supplies the group to reuse; this lookup runs
        // before the transaction opens.
        DynamicObject fieldDyn = QueryServiceHelper.queryOne("idi_attachmentfield", "group", new QFilter[]{new QFilter("aitemplate", "=", template.getId())});
        // The transaction is named after the template id and covers both the possible group save
        // and the field save, so a failure also rolls back a newly created group.
        try (TXHandle txHandle = TX.required(String.valueOf(template.getId()))) {
            try {
                Object groupId;
                if (fieldDyn == null) {
                    // A new group is placed under the root group numbered "ai", which must already
                    // exist.
                    DynamicObject root = QueryServiceHelper.queryOne("idi_fieldgroup", "id,number,name,isleaf,level", new QFilter[]{new QFilter("number", "=", "ai")});
                    if (root == null) {
                        throw new KDBizException(ResManager.loadKDString("缺少视觉识别服务分组", "AttachmentFieldHelper_0", "data-idi-core"));
                    }
                    DynamicObject group = BusinessDataServiceHelper.newDynamicObject("idi_fieldgroup");
                    group.set("number", template.getNumber());
                    group.set("name", template.getName());
                    group.set("enable", "1");
                    group.set("status", "C");
                    group.set("creator", RequestContext.get().getCurrUserId());
                    group.set("createtime", new Date());
                    group.set("parent_id", root.getLong("id"));
                    // Long number and full name join the root's values to the template's with a
                    // dot, so root "ai" and template "inv" give "ai.inv". The level is the root's
                    // level plus one.
                    group.set("longnumber", root.getString("number") + '.' + template.getNumber());
                    group.set("fullname", root.getString("name") + '.' + template.getName());
                    group.set("level", root.getInt("level") + 1);
                    group.set("isleaf", true);
                    SaveServiceHelper.save(new DynamicObject[]{group});
                    groupId = group.getPkValue();
                } else {
                    groupId = fieldDyn.getLong("group");
                }

                DynamicObject[] fields = new DynamicObject[fieldList.size()];
                int index = 0;
                for (AttachmentField attachmentField : fieldList) {
                    DynamicObject fieldObj = BusinessDataServiceHelper.newDynamicObject("idi_attachmentfield");
                    // Table fields get a 't' number and the others an 'f' number, both built from
                    // the full display name and the template id.
                    String fieldName = attachmentField.isTable() ? AttachmentFieldHelper.genTableNumber(attachmentField.getFullDisplayName(), template.getId()) : AttachmentFieldHelper.genFieldNumber(attachmentField.getFullDisplayName(), template.getId());
                    if (repeatSet.contains(fieldName)) {
                        // On a clash the current position and the set size are appended. Example:
                        // "f61ff", already taken, at index 2 with 3 numbers in the set becomes
                        // "f61ff23".
                        fieldName = fieldName + index + repeatSet.size();
                    }
                    // Adding every number, whether it clashed or not, makes later fields in this
                    // list avoid it as well. The caller's set is changed in place.
                    repeatSet.add(fieldName);
                    // The in-memory field also takes the number, so callers see the stored number
                    // after this method returns.
                    attachmentField.setName(fieldName);
                    fieldObj.set("number", fieldName);
                    fieldObj.set("name", attachmentField.getFullDisplayName());
                    fieldObj.set("enable", "1");
                    fieldObj.set("status", "C");
                    fieldObj.set("creator", RequestContext.get().getCurrUserId());
                    fieldObj.set("createtime", new Date());
                    fieldObj.set("group_id", groupId);
                    fieldObj.set("source", "0");
                    fieldObj.set("aitemplate_id", template.getId());
                    // index is also the array slot, so it must advance exactly once per field.
                    fields[index++] = fieldObj;
                }
                SaveServiceHelper.save(fields);
            } catch (Throwable e) {
                txHandle.markRollback();
                SchemaExecutorLogger.error(e);
                throw new KDBizException(e, new ErrorCode("", e.getMessage()));
            }
        }
    }


    public static List<AttachmentField> queryLcTemplateAndField(Long lcTemplateId) {
        List<AttachmentField> fieldList = new ArrayList<>(10);
        // The rows are all fields of one field group, whose id also serves as the template id.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("AttachmentFieldHelper.queryLcTemplateAndField", "idi_attachmentfield",
                "group.id,group.number,group.name,name,number,tablenumber", new QFilter[]{new QFilter("group.id", "=", lcTemplateId)}, null)) {
            // One template object is shared by every field and overwritten on each row. Because
            // all rows come from the same group, it ends up with that group's values.
            AITemplate template = new AITemplate();
            template.setCustomTemplate(false);
            // Keyed by field number in query order; when a number repeats, the later row replaces
            // the earlier one.
            Map<String, AttachmentField> fieldMap = new LinkedHashMap<>(10);
            for (Row row : dataSet) {
                template.setId(row.getLong("group.id"));
                template.setName(row.getString("group.name"));
                template.setNumber(row.getString("group.number"));
                AttachmentField fieldObj = new AttachmentField();
                fieldObj.setTemplate(template);
                fieldObj.setDisplayName(row.getString("name"));
                fieldObj.setName(row.getString("number"));
                String tableNumber = row.getString("tablenumber");
                if (StringUtils.isNotEmpty(tableNumber)) {
                    AttachmentField tableField = new AttachmentField();
                    tableField.setTable(true);
                    tableField.setName(tableNumber);
                    // The parent starts as a placeholder that holds only the table number; the
                    // second loop swaps in the real field.
                    fieldObj.setParent(tableField);
                }
                fieldMap.put(fieldObj.getName(), fieldObj);
            }

            // Table fields are also returned in the list, alongside the fields that point to them.
            for (AttachmentField value : fieldMap.values()) {
                fieldList.add(value);
                AttachmentField tableField = value.getParent();
                if (tableField == null) {
                    continue;
                }
                AttachmentField realTableField = fieldMap.get(tableField.getName());
                if (realTableField == null) {
                    // A field that points to a table number no row carries makes the whole load
                    // fail.
                    throw new KDBizException("table field has been delete :" + tableField.getName());
                }
                // The query returns no table flag, so the real table field is marked here from the
                // placeholder.
                realTableField.setTable(tableField.isTable());
                value.setParent(realTableField);
            }

        }
        return fieldList;
    }

    public static Map<Long, AITemplate> queryLcTemplateById(Collection<Long> templateIds) {
        // A null or empty id collection is rejected instead of being queried.
        if (CollectionUtils.isEmpty(templateIds)) {
            throw new KDBizException("templateId is null");
        }
        // Ids with no matching group are simply absent from the returned map.
        DynamicObjectCollection templateObjs = QueryServiceHelper.query("idi_fieldgroup", "id,number,name", new QFilter[]{new QFilter("id", "in", templateIds)});
        Map<Long, AITemplate> aiTemplateMap = new HashMap<>(templateObjs.size());
        for (DynamicObject templateObj : templateObjs) {
            AITemplate template = new AITemplate();
            Long templateId = templateObj.getLong("id");
            template.setId(templateId);
            template.setNumber(templateObj.getString("number"));
            template.setName(templateObj.getString("name"));
            aiTemplateMap.put(templateId, template);
        }
        return aiTemplateMap;
    }

    // 根据模板number查询模板
    public static Map<String, AITemplate> queryGPTTemplateById(StandardBaseDataConfig[] standardBaseDataConfigs) {
        // Null or empty input returns null, not an empty map, so callers must check for null.
        if (standardBaseDataConfigs == null || standardBaseDataConfigs.length <= 0) {
            return null;
        }
        List<String> numberList = new ArrayList<>(standardBaseDataConfigs.length);
        for (StandardBaseDataConfig standardBaseDataConfig : standardBaseDataConfigs) {
            numberList.add(standardBaseDataConfig.getNumber());
        }
        Map<String, AITemplate> templateMap = new HashMap<>();
        // Template numbers not found are absent from the map, and a repeated number keeps the last
        // row read.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("", "fgptas_attachtemplate", "id,number,name", new QFilter[]{new QFilter("number", "in", numberList)}, null, -1)) {
            for (Row row : dataSet) {
                AITemplate aiTemplate = new AITemplate(row.getLong("id"), row.getString("number"), row.getString("name"));
                templateMap.put(aiTemplate.getNumber(), aiTemplate);
            }
        }
        return templateMap;
    }

    public static MainEntityType createAttachmentEntityType(Map<AITemplate, List<AttachmentField>> attachmentFieldClassMap) {
        if (attachmentFieldClassMap == null || attachmentFieldClassMap.isEmpty()) {
            return null;
        }
        // With more than one template, display names take the template name as a prefix so equal
        // field names from different templates can be told apart.
        boolean mulTemplate = attachmentFieldClassMap.size() > 1;
        MainEntityType mainEntityType = new QueryEntityType();
        mainEntityType.setName("attachment_virtualentity");
        boolean hasProp = false;
        Set<Map.Entry<AITemplate, List<AttachmentField>>> attachmentFieldClassMapEntry = attachmentFieldClassMap.entrySet();
        for (Map.Entry<AITemplate, List<AttachmentField>> entry : attachmentFieldClassMapEntry) {
            AITemplate aiTemplate = entry.getKey();
            List<AttachmentField> attachmentFieldList = entry.getValue();
            if (CollectionUtils.isEmpty(attachmentFieldList)) {
                continue;
            }
            for (AttachmentField attachmentField : attachmentFieldList) {
                String fieldType = attachmentField.getFieldType();
                String templatePrefix = IDIStringUtils.templatePrefix(aiTemplate.getNumber());
                String fieldDisplayName = mulTemplate ? aiTemplate.getName() + "." + attachmentField.getFullDisplayName() :
                        attachmentField.getFullDisplayName();
                // The property name is the template prefix plus the field's full name, with every
                // dot turned into '|'. For example, a full name "tab.amt" ends in "tab|amt".
                String name = templatePrefix + attachmentField.getFullName();
                name = name.replaceAll("\\.", "|");
                // The alias is 'f' plus the field number, so number "f61ff" gives alias "ff61ff".
                String alias = 'f' + attachmentField.getName();
                FieldProp o = null;
                // Types outside this list register nothing, and "num" and "amount" both become
                // decimal properties.
                switch (fieldType) {
                    case "text":
                        o = new TextProp();
                        break;
                    case "num":
                    case "amount":
                        o = new DecimalProp();
                        break;
                    case "time":
                        o = new TimeProp();
                        break;
                    case "short_date":
                        o = new DateProp();
                        break;
                    case "long_date":
                        o = new DateTimeProp();
                        break;
                    default:
                        break;
                }
                if (o != null) {
                    hasProp = true;
                    o.setDisplayName(new LocaleString(fieldDisplayName));
                    o.setAlias(alias);
                    o.setName(name);
                    mainEntityType.registerSimpleProperty((DynamicSimpleProperty) o);
                }
            }
        }
        // Returns null when no field had a supported type, just as it does for empty input.
        return hasProp ? mainEntityType : null;
    }

}
