/*
 * Fills a field-picker dialog from the custom show parameters and sends the chosen rows back to
 * the form that opened it. On bind, one of three sources is used: a single attachment file name
 * row, attachment fields parsed from JSON and grouped by template id, or the filter columns of a
 * bill entity. That entity is loaded either locally or from another tenant. Rows are collected in
 * a TableValueSetter, written to the entry grid in one batch, and the row matching the current
 * selection is highlighted. Clicking OK returns the selected name and caption pairs to the parent
 * and closes the dialog.
 */
package kd.data.idi.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.idi.data.MulTenantBillInfo;
import kd.data.idi.engine.ExecutorHelper;
import kd.data.idi.engine.attachment.AttachmentField;
import kd.data.idi.util.FilterGridHelper;
import kd.data.idi.util.IDIJSONUtils;

public class IDIFieldListFormPlugin extends AbstractFormPlugin {
    // 字段列表分录
    private static final String FIELD_ENTRYENTITY = "entryentity";

    // 属性显示名称
    private static final String FIELD_PROPDISPLAYNAME = "propdisplayname";

    // 属性名称
    private static final String FIELD_PROPNAME = "propname";

    /**
     * Custom parameter holding the bill entity number. It is used when no multi-tenant info is
     * passed.
     */
    private static final String CUSTOM_ENTITYNUMBER = "entitynumber";

    /**
     * Its value is compared case-insensitively with each row's stored name to decide which row to
     * preselect.
     */
    private static final String CUSTOM_CURRENTSELECTFIELD = "currentSelectField";

    private static final String CONTROL_BTNOK = "btnok";

    /**
     * Read as a string and parsed as a boolean, so a blank or missing value means false.
     */
    private static final String CUSTOM_ONLYHEADFIELD = "onlyheadfield";

    // 字段可选范围，默认可选全部
    private static final String CONTROL_LIMITFIELDS = "limitfields";

    // 附件字段信息（JSON）
    private static final String CUSTOM_ATTACHMENTFIELD = "attachmentField";

    // 只列出附件名称
    private static final String CustomParam_ONLY_ATTACHMENTFILENAME = "onlyAttachmentFileName";

    /**
     * 是否支持选择子单据字段
     */
    private static final String CUSTOM_SUPPORTSUBENTRY = "supportSubEntry";

    /**
     * 多标，目标租户和实体信息
     */
    private static final String CustomParam_MULTENANTBILLINFO = "mulTenantBillInfo";

    @Override
    public void registerListener(EventObject e) {
        // The OK button is registered here; without this, click is never called for it.
        this.addClickListeners(CONTROL_BTNOK);
    }

    @Override
    public void afterBindData(EventObject e) {
        IFormView view = this.getView();
        FormShowParameter fsp = view.getFormShowParameter();
        String currentSelectField = (String) fsp.getCustomParam(CUSTOM_CURRENTSELECTFIELD);
        // In the attachment branch, a field whose full name is in this list is skipped. In the
        // entity branch, the list names the entry entities whose fields may stay. Null means no
        // limit.
        List<String> limitFieldSet = (List<String>) fsp.getCustomParam(CONTROL_LIMITFIELDS);
        TableValueSetter tvs = new TableValueSetter();
        tvs.addField(FIELD_PROPDISPLAYNAME);
        tvs.addField(FIELD_PROPNAME);
        // currentRowIndex is the index the next added row will get, so it must advance exactly
        // once per addRow. A value of -1 in needSelectRowIndex means no row is preselected.
        int currentRowIndex = 0;
        int needSelectRowIndex = -1;
        // 请求参数可能带附件字段的信息
        String attachmentFieldJson = (String) fsp.getCustomParam(CUSTOM_ATTACHMENTFIELD);
        // 传入onlyAttachmentFileName时不添加其他的抽取字段，只有附件名称
        Object onlyAttachmentFileName = fsp.getCustomParam(CustomParam_ONLY_ATTACHMENTFILENAME);
        // This check comes first, so the flag overrides both the attachment JSON and the entity
        // number. A missing parameter counts as false.
        if (onlyAttachmentFileName != null && (Boolean) onlyAttachmentFileName) {
            needSelectRowIndex = 0;
            tvs.addRow(new Object[] {ResManager.loadKDString("附件名称", "IDIFieldListFormPlugin_0", "data-idi-formplugin"), "filename"});
        } else if (attachmentFieldJson != null) {
            // Map keys are template ids, and each value is that template's attachment fields.
            Map<Long, List<AttachmentField>> fieldClassifyMap = JSON.parseObject(attachmentFieldJson,new TypeReference<Map<Long, List<AttachmentField>>>(){});
            if (fieldClassifyMap != null && !fieldClassifyMap.isEmpty()) {
                // The file name row takes index 0, so attachment field rows are numbered from 1.
                currentRowIndex++;
                tvs.addRow(new Object[]{ResManager.loadKDString("附件名称", "IDIFieldListFormPlugin_0", "data-idi-formplugin"), "filename"});
                if ("filename".equalsIgnoreCase(currentSelectField)) {
                    needSelectRowIndex = 0;
                }
                for (Map.Entry<Long,List<AttachmentField>> entry : fieldClassifyMap.entrySet()) {
                    Long templateId = entry.getKey();
                    List<AttachmentField> value = entry.getValue();
                    for (AttachmentField attachmentField : value) {
                        String fieldName = attachmentField.getFullName();
                        if (limitFieldSet != null && !limitFieldSet.isEmpty()) {
                            if (limitFieldSet.contains(fieldName)) {
                                continue;
                            }
                        }
                        // The stored value is prefixed with the template id. For example, template
                        // 1001 and field a.b give "1001,a.b". A null key keeps the bare name.
                        String showFiledName = templateId != null ? (templateId + "," + fieldName) : fieldName;
                        // The caption includes the template only when the map holds more than one
                        // template.
                        tvs.addRow(new Object[] {fieldClassifyMap.size() > 1 ? attachmentField.getFullDisplayNameAndTemplate() : attachmentField.getFullDisplayName(), showFiledName});
                        if (showFiledName.equalsIgnoreCase(currentSelectField)) {
                            needSelectRowIndex = currentRowIndex;
                        }
                        currentRowIndex++;
                    }
                }
            }
        } else {
            String billEntityType = getEntityNumber();
            if(StringUtils.isNotEmpty(billEntityType)) {
                String onlyHeadField = (String) fsp.getCustomParam(CUSTOM_ONLYHEADFIELD);
                // 单据流转时只支持日期、日期时间类型的字段
                boolean isBillFlow = (fsp.getCustomParam("isbillflow") == null ? false : ((Boolean) fsp.getCustomParam("isbillflow")));
                boolean isOnlyHeadField = !StringUtils.isBlank(onlyHeadField) && Boolean.parseBoolean(onlyHeadField);
                MainEntityType entityType = this.getTargetEntity();
                if (entityType != null) {
                    Map<String, EntityType> entityTypeMap = entityType.getAllEntities();
                    List<Map<String, Object>> cols;
                    // With sub-entry support on, all columns are taken and the only-head-field
                    // flag is ignored.
                    if(isSupportSubEntry()){
                        cols = FilterGridHelper.getAllFilterColumns(entityType);
                    }else{
                        cols = FilterGridHelper.getFilterColumns(entityType, isOnlyHeadField);
                    }
                    for (Map<String, Object> map : cols) {
                        String entryEntity = (String) map.get("entryEntity");
                        String fieldName = (String) map.get("fieldName");
                        String fieldCaption = (String) map.get("fieldCaption");
                        if (isBillFlow) {
                            String columnType = (String) map.get("type");
                            if (!"date".equalsIgnoreCase(columnType) && !"datetime".equalsIgnoreCase(columnType)) {
                                continue;
                            }
                        }
                        String value = fieldName;
                        boolean entryEntityNotEmpty = StringUtils.isNotEmpty(entryEntity);
                        // A column whose entryEntity equals the bill number belongs to the header
                        // and keeps its bare field name.
                        boolean isEntry = !billEntityType.equals(entryEntity);
                        if (entryEntityNotEmpty && isEntry) {
                            EntityType entryType = entityTypeMap.get(entryEntity);
                            // Sub-entry fields get a three-part path. For example, parent
                            // entryentity, sub-entry subentryentity and field qty give
                            // "entryentity.subentryentity.qty". A plain entry gives
                            // "entryentity.qty".
                            value = entryType instanceof SubEntryType ? entryType.getParent().getName() + "." + entryEntity + "." + fieldName : entryEntity + "." + fieldName;
                        }
                        if (entryEntityNotEmpty && isEntry) {
                            // The limit applies only to entry fields, so header fields are always
                            // kept. A non-null empty list drops every entry field.
                            if (limitFieldSet != null) {
                                // 分录字段只保留可选范围内分录的字段
                                if (!limitFieldSet.contains(entryEntity)) {
                                    continue;
                                }
                            }
                        }
                        tvs.addRow(new Object[] {fieldCaption, value});

                        // The match is on the bare field name, not the prefixed value, so when
                        // several rows share it the last one is selected.
                        if (fieldName.equalsIgnoreCase(currentSelectField)) {
                            needSelectRowIndex = currentRowIndex;
                        }
                        currentRowIndex++;
                    }
                }
            }
        }
        // The grid is left untouched when no row was collected.
        if (tvs.getCount() > 0) {
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            // Rows are created between beginInit and endInit, and the entry is refreshed
            // afterwards so the view shows the batch.
            model.beginInit();
            model.batchCreateNewEntryRow(FIELD_ENTRYENTITY, tvs);
            model.endInit();
            view.updateView(FIELD_ENTRYENTITY);
        }
        // The index refers to rows in the order they were added to the setter.
        if (needSelectRowIndex > -1) {
            EntryGrid entry = this.getControl(FIELD_ENTRYENTITY);
            entry.selectRows(needSelectRowIndex);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        if(CONTROL_BTNOK.equalsIgnoreCase(control.getKey())) {
            EntryGrid entry = this.getControl(FIELD_ENTRYENTITY);
            // Each returned pair is the stored name followed by the caption, in the order of the
            // grid's selected indexes. With no selection, an empty array is returned.
            int[] indexs = entry.getSelectRows();
            String[][] fields = new String[indexs.length][2];
            int i = 0;
            for (int index : indexs) {
                String[] row = new String[2];
                row[0] = (String) this.getModel().getValue(FIELD_PROPNAME, index);
                row[1] = (String) this.getModel().getValue(FIELD_PROPDISPLAYNAME, index);
                fields[i++] = row;
            }
            this.getView().returnDataToParent(fields);
            this.getView().close();
        }
    }

    private boolean isSupportSubEntry(){
        // A missing or non-"true" parameter parses as false.
        return Boolean.parseBoolean((String) this.getView().getFormShowParameter().getCustomParam(CUSTOM_SUPPORTSUBENTRY));
    }

    private String getEntityNumber() {
        // Non-empty multi-tenant info overrides the plain entity number parameter.
        FormShowParameter fsp = this.getView().getFormShowParameter();
        // 获取目标数据包实体
        String billEntityType = (String) fsp.getCustomParam(CUSTOM_ENTITYNUMBER);
        String mulTenantBillInfoStr = (String) fsp.getCustomParam(CustomParam_MULTENANTBILLINFO);
        if (StringUtils.isNotEmpty(mulTenantBillInfoStr)) {
            // The JSON is cast to MulTenantBillInfo and only its entity number is used.
            MulTenantBillInfo mulTenantBillInfo = IDIJSONUtils.cast(mulTenantBillInfoStr, MulTenantBillInfo.class);
            return mulTenantBillInfo.getEntityNumber();
        } else {
            return billEntityType;
        }
    }

    /**
     * Resolves the entity from the same parameters as getEntityNumber. When no multi-tenant info
     * is given, the plain entity number is looked up in the local metadata cache.
     */
    private MainEntityType getTargetEntity() {
        String mulTenantBillInfoStr = (String) this.getView().getFormShowParameter().getCustomParam(CustomParam_MULTENANTBILLINFO);
        String targetEntity = (String) this.getView().getFormShowParameter().getCustomParam(CUSTOM_ENTITYNUMBER);
        if (StringUtils.isNotEmpty(mulTenantBillInfoStr)) {
            MulTenantBillInfo mulTenantBillInfo = IDIJSONUtils.cast(mulTenantBillInfoStr, MulTenantBillInfo.class);
            // An entity in the current tenant is read straight from the local metadata cache.
            if (mulTenantBillInfo.isCurrentTenant()) {
                return EntityMetadataCache.getDataEntityType(mulTenantBillInfo.getEntityNumber());
            } else {
                // 否则，加载目标租户的实体定义信息
                DynamicObject tenant = BusinessDataServiceHelper.loadSingleFromCache("ctsy_tenant", new QFilter[] {new QFilter("number", "=", mulTenantBillInfo.getTenantNumber())});
                // The entity type is then loaded across tenants for that record; a null result
                // means no columns are listed.
                return ExecutorHelper.loadCrossTenantEntityType(tenant, mulTenantBillInfo.getEntityNumber(), false);
            }
        } else {
            return EntityMetadataCache.getDataEntityType(targetEntity);
        }
    }
}
