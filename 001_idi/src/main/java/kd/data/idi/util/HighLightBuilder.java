/*
 * Builds highlight descriptors that tell a bill form which header fields, entry columns and entry
 * rows to mark for keyword, attachment, invoice and linked-bill check results. Field paths come
 * from rule scripts (through ScriptFormIdHandler.extractVariables), from function arguments or
 * from the caller. deleteRefField reduces each path to a header field or an entry column, and the
 * paths are then split into header fields and per-entry fields. Names are ordered by their
 * position in the entity metadata (createFieldIndex plus sortField), and row indexes from the
 * check results are attached last. Each public builder appends to the caller's list, creating it
 * when null, and returns it; the class keeps no state between calls.
 */
package kd.data.idi.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.ext.data.idi.model.AttachmentHighLight;
import kd.bos.ext.data.idi.model.BaseHighLight;
import kd.bos.ext.data.idi.model.EntryColumnHighLight;
import kd.bos.ext.data.idi.model.EntryHighLight;
import kd.bos.ext.data.idi.model.InvoiceHighLight;
import kd.bos.ext.data.idi.model.KeyWordHighLight;
import kd.bos.ext.data.idi.model.LinkUpBillHighLight;
import kd.bos.ext.data.idi.model.RowBaseHighLight;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.data.idi.data.InvoiceImageRuleResult;
import kd.data.idi.engine.BillCheckResult;
import kd.data.idi.engine.SchemaExecutorLogger;
import kd.data.idi.engine.ScriptFormIdHandler;
import kd.data.idi.engine.functions.CustomFuncEnum;

/**
 * Has no fields; every method works only on its arguments, so one instance can serve any number of
 * calls.
 */
public class HighLightBuilder {

    /**
     * 构建敏感词高亮数据
     *
     * @param headFieldList  单据头的敏感词字段
     * @param entryFieldMap  样例：/entryentity.introduction /entryentity2.introduction
     * @param allHighLightList 原来已经存在的高亮数据
     * @param srcMainType    主单据的元数据
     */
    public List<BaseHighLight> buildKeywordHighLight(List<String> headFieldList, Map<String, List<String>> entryFieldMap, Map<String, Map<String, List<String>>> subEntryFieldMap, Map<String, List<Integer>> entryIndexMap, Map<String, Map<Integer, List<Integer>>> subEntryIndexMap, List<BaseHighLight> allHighLightList, MainEntityType srcMainType) {
        // Returns the incoming list unchanged, possibly null, when there are neither header fields
        // nor entry fields; sub-entry maps alone never produce a keyword highlight.
        if (CollectionUtils.isEmpty(headFieldList) && (entryFieldMap == null || entryFieldMap.isEmpty())) {
            return allHighLightList;
        }
        if (allHighLightList == null) {
            allHighLightList = new ArrayList<>(10);
        }
        // The template already lists every entry column; the block below only attaches cell
        // indexes and prunes entries that have no index.
        final KeyWordHighLight keyWordHighLight = createKeyWordHighLight(headFieldList, entryFieldMap, subEntryFieldMap, srcMainType);
        EntryColumnHighLight[] entryColumnHighLights = keyWordHighLight.getEntryColumnHighLights();
        // When no index map is given, the keyword highlight keeps all entry columns without any
        // cell indexes.
        if (entryIndexMap != null && !entryIndexMap.isEmpty() && entryColumnHighLights != null && entryColumnHighLights.length > 0) {
            // Entry names are unique here because createKeyWordHighLight makes one column
            // highlight per entry name, so toMap never meets a duplicate key.
            final Map<String, EntryColumnHighLight> entryColumnHighLightMap = Arrays.stream(entryColumnHighLights).collect(Collectors.toMap(EntryColumnHighLight::getEntryName, eh -> eh));
            final Set<Map.Entry<String, List<Integer>>> entryIndexEntrySet = entryIndexMap.entrySet();
            final Set<EntryColumnHighLight> newEntryColumnHighLightSet = new HashSet<>(entryColumnHighLights.length);
            for (Map.Entry<String, List<Integer>> fieldToIndexEntry : entryIndexEntrySet) {
                final String entryField = fieldToIndexEntry.getKey();
                final List<Integer> indexList = fieldToIndexEntry.getValue();
                if (CollectionUtils.isEmpty(indexList)) {
                    continue;
                }
                // Keys are "entry.field" paths, e.g. "entryentity.introduction" gives entry
                // "entryentity" and field "introduction"; only the first two segments are used.
                final String[] fields = entryField.split("\\.");
                if (fields.length < 2) {
                    String error = ResManager.loadKDString("敏感词高亮处理分录字段拆分异常，字段:%s", "HighLightBuilder_0", "data-idi-core", new Object[0]);
                    throw new KDBizException(String.format(error, entryField));
                }
                final String entryName = fields[0];
                EntryColumnHighLight entryColumnHighLight = entryColumnHighLightMap.get(entryName);
                // An index for an entry that the template does not know is treated as inconsistent
                // input and aborts with a business exception.
                if (entryColumnHighLight == null) {
                    String error = ResManager.loadKDString("敏感词高亮处理分录字段异常，找不到分录高亮信息，字段：%1$s。", "HighLightBuilder_1", "data-idi-core", new Object[0]);
                    throw new KDBizException(String.format(error, entryField));
                }
                newEntryColumnHighLightSet.add(entryColumnHighLight);
                final String field = fields[1];
                // The cell index map is created on first use and keyed by column name; a later key
                // for the same column replaces the earlier row list.
                Map<String, int[]> indexMap = entryColumnHighLight.getFieldCellIndexMap();
                if (indexMap == null) {
                    indexMap = new HashMap<>(3);
                    entryColumnHighLight.setFieldCellIndexMap(indexMap);
                }
                indexMap.put(field, toIntArrays(indexList));
            }
            // Entries that no index key referred to are dropped while the array order is kept,
            // e.g. columns [A, B, C] with indexes only for A and C become [A, C].
            if (newEntryColumnHighLightSet.size() < entryColumnHighLights.length) {
                final List<EntryColumnHighLight> newEntryColumnHighLightList = new ArrayList<>(entryColumnHighLights.length);
                for (EntryColumnHighLight entryColumnHighLight : entryColumnHighLights) {
                    if (newEntryColumnHighLightSet.contains(entryColumnHighLight)) {
                        newEntryColumnHighLightList.add(entryColumnHighLight);
                    }
                }
                keyWordHighLight.setEntryColumnHighLights(newEntryColumnHighLightList.toArray(new EntryColumnHighLight[0]));
            }
        }
        allHighLightList.add(keyWordHighLight);
        return allHighLightList;
    }

    /**
     * 构建敏感词高亮模板
     */
    private KeyWordHighLight createKeyWordHighLight(List<String> headFieldList, Map<String, List<String>> entryFieldMap, Map<String, Map<String, List<String>>> subEntryFieldMap, MainEntityType srcMainType) {
        final KeyWordHighLight keyWordHighLight = new KeyWordHighLight();
        // Header property positions are used both to order entries among themselves and to order
        // header fields.
        final Map<String, Integer> headPropIndexMap = createFieldIndex(srcMainType);
        List<String> noRefHeadFieldList = new ArrayList<>(5);
        if (CollectionUtils.isNotEmpty(headFieldList)) {
            // deleteRefField returns a new list, so adding entry names to it below leaves the
            // caller's headFieldList untouched.
            noRefHeadFieldList = deleteRefField(headFieldList, srcMainType);
        }
        final Map<String, EntryColumnHighLight> entryColumnHighLightMap = new HashMap<>(5);
        final List<Pair<String, Integer>> sortEntryList = new ArrayList<>(5);
        if (entryFieldMap != null && !entryFieldMap.isEmpty()) {
            entryFieldMap.forEach((entryName, entryFieldList) -> {
                if (CollectionUtils.isNotEmpty(entryFieldList)) {
                    EntryColumnHighLight entryColumnHighLight = entryColumnHighLightMap.get(entryName);
                    if (entryColumnHighLight == null) {
                        // The pair value is the entry's position among the main type's properties
                        // and becomes the entry sort key.
                        sortEntryList.add(new Pair<>(entryName, headPropIndexMap.get(entryName)));
                        entryColumnHighLight = new EntryColumnHighLight();
                        entryColumnHighLight.setEntryName(entryName);
                        entryColumnHighLightMap.put(entryName, entryColumnHighLight);
                    }
                    // The cast assumes entryName is an entry property of the main type.
                    final IDataEntityProperty entryProp = srcMainType.getProperty(entryName);
                    final DynamicObjectType entryType = ((EntryProp) entryProp)._collectionItemPropertyType;
                    final Map<String, Integer> entryPropIndexMap = createFieldIndex(entryType);
                    // Entry paths keep their entry prefix and are resolved from the main type, so
                    // "entryentity.material.name" becomes "entryentity.material" when material is
                    // not an entry.
                    final List<String> noRefEntryFieldList = deleteRefField(entryFieldList, srcMainType);
                    final String entryPrefix = entryName + ".";
                    final List<String> realEntryFieldList = new ArrayList<>(noRefEntryFieldList.size());
                    for (String s : noRefEntryFieldList) {
                        // Strips "entryName." so only the column name remains, e.g.
                        // "entryentity.introduction" becomes "introduction".
                        String realEntryField = s.substring(entryPrefix.length());
                        realEntryFieldList.add(realEntryField);
                    }
                    List<String> sortEntryFieldNameList = sortField(realEntryFieldList, entryPropIndexMap);
                    entryColumnHighLight.setEntryFields(sortEntryFieldNameList.toArray(new String[0]));
                }
            });
        }

        if (CollectionUtils.isNotEmpty(sortEntryList)) {
            if (sortEntryList.size() > 1) {
                // 按序号把分录的list 排序
                sortEntryList.sort(Comparator.comparingInt(Pair::getValue));
            }
            final EntryColumnHighLight[] entryHighLights = new EntryColumnHighLight[sortEntryList.size()];
            for (int i = 0; i < sortEntryList.size(); i++) {
                entryHighLights[i] = entryColumnHighLightMap.get(sortEntryList.get(i).getKey());
                // Entry names join the header list only when header fields exist, so the sort
                // below places each entry block at its own property position among the header
                // fields.
                if (CollectionUtils.isNotEmpty(noRefHeadFieldList)) {
                    noRefHeadFieldList.add(sortEntryList.get(i).getKey());
                }
            }
            keyWordHighLight.setEntryColumnHighLights(entryHighLights);
        }

        if (CollectionUtils.isNotEmpty(noRefHeadFieldList)) {
            List<String> sortHeadFieldList = sortField(noRefHeadFieldList, headPropIndexMap);
            keyWordHighLight.setHeadFields(sortHeadFieldList.toArray(new String[0]));
        }

        return keyWordHighLight;
    }


    /**
     * 识别附件特征的高亮显示
     */
    public List<BaseHighLight> buildAttachmentHighLight(final int ruleIndex, final String originalScript, String srcEntityNumber
            , final MainEntityType srcMainType, List<Integer> entryIndexList, List<BaseHighLight> allHighLightList, String[] attachmentPanels) {
        // A negative rule index means there is no rule to mark, so the list is returned as given.
        if (ruleIndex < 0) {
            return allHighLightList;
        }
        // Without a script, a field-less highlight is still added when attachment panels are
        // given, so only the panels are marked.
        if (StringUtils.isEmpty(originalScript)) {
            if (attachmentPanels != null && attachmentPanels.length > 0) {
                if (allHighLightList == null) {
                    allHighLightList = new ArrayList<>(10);
                }
                final AttachmentHighLight attachmentHighLight = createAttachmentFieldTemplate(new ArrayList<>(0), srcMainType);
                attachmentHighLight.setRuleIndex(ruleIndex);
                attachmentHighLight.setAttachmentPanels(attachmentPanels);
                allHighLightList.add(attachmentHighLight);
            }
            return allHighLightList;
        }
        String[] billTypes = {srcEntityNumber};
        // Only variables of the source bill type are asked for, since this highlight covers one
        // bill.
        Set<String> fieldSet = ScriptFormIdHandler.extractVariables(originalScript, billTypes);
        if (fieldSet.isEmpty()) {
            return allHighLightList;
        }
        if (allHighLightList == null) {
            allHighLightList = new ArrayList<>(10);
        }

        final String srcVarNamePrefix = srcEntityNumber + "_billObj.";
        // Variables look like "<entity>_billObj.<path>"; the filter keeps this entity's variables
        // and the prefix is cut off, e.g. with entity "bill", "bill_billObj.entryentity.qty"
        // becomes "entryentity.qty".
        List<String> sourceFieldList = fieldSet.stream().filter(field -> field.startsWith(srcEntityNumber)).map(field -> field.substring(srcVarNamePrefix.length())).collect(Collectors.toList());
        // The result is an ArrayList, which the template core needs because it removes items from
        // the list it receives.
        sourceFieldList = deleteRefField(sourceFieldList, srcMainType);
        final AttachmentHighLight attachmentHighLight = createAttachmentFieldTemplate(sourceFieldList, srcMainType);
        attachmentHighLight.setRuleIndex(ruleIndex);
        attachmentHighLight.setAttachmentPanels(attachmentPanels);
        final EntryHighLight[] entryHighLights = attachmentHighLight.getEntryHighLight();
        if (entryHighLights != null && entryHighLights.length > 0) {
            if (CollectionUtils.isNotEmpty(entryIndexList)) {
                // One array is built and shared by every entry highlight, so all entries get the
                // same row numbers.
                int[] indexes = new int[entryIndexList.size()];
                for (int i = 0; i < entryIndexList.size(); i++) {
                    indexes[i] = entryIndexList.get(i);
                }
                for (EntryHighLight entryHighLight : entryHighLights) {
                    entryHighLight.setEntryIndexes(indexes);
                }
            } else {
                // 没有分录索引时不高亮分录
                attachmentHighLight.setEntryHighLight(new EntryHighLight[0]);
            }
        }
        allHighLightList.add(attachmentHighLight);
        return allHighLightList;
    }

    private AttachmentHighLight createAttachmentFieldTemplate(List<String> fieldList, MainEntityType srcMainType) {
        final AttachmentHighLight template = new AttachmentHighLight();
        createInvoiceOrAttachmentFieldTemplateCore(template, fieldList, srcMainType);
        return template;
    }


    /**
     * 识别发票验重的数据进行高亮显示
     */
    public List<BaseHighLight> buildInvoiceHighLight(final String originalScript, String srcEntityNumber
            , final MainEntityType srcMainType, final DynamicObject srcBillObj, InvoiceImageRuleResult invoiceImageRuleResult
            , List<BaseHighLight> allHighLightList, int entryIndex) {
        // Invoice highlights need both a rule result and a script; either missing leaves the list
        // as given.
        if (invoiceImageRuleResult == null) {
            return allHighLightList;
        }
        if (StringUtils.isEmpty(originalScript)) {
            return allHighLightList;
        }
        String[] billTypes = {srcEntityNumber};
        Set<String> fieldSet = ScriptFormIdHandler.extractVariables(originalScript, billTypes);
        if (fieldSet.isEmpty()) {
            return allHighLightList;
        }
        if (allHighLightList == null) {
            allHighLightList = new ArrayList<>(10);
        }
        // Same "<entity>_billObj." prefix handling as in the attachment builder.
        final String srcVarNamePrefix = srcEntityNumber + "_billObj.";
        List<String> sourceFieldList = fieldSet.stream().filter(field -> field.startsWith(srcEntityNumber)).map(field -> field.substring(srcVarNamePrefix.length())).collect(Collectors.toList());
        sourceFieldList = deleteRefField(sourceFieldList, srcMainType);
        final InvoiceHighLight invoiceHighLight = createInvoiceFieldTemplate(sourceFieldList, srcMainType);
        // The highlight is tied to the invoice rule by its rule number rather than by a rule
        // index.
        invoiceHighLight.setRuleNo(invoiceImageRuleResult.getRuleNo());
        final EntryHighLight[] entryHighLight = invoiceHighLight.getEntryHighLight();
        if (entryHighLight != null && entryHighLight.length > 0) {
            for (EntryHighLight highLight : entryHighLight) {
                // entryIndex 0 or above marks that single row, -2 marks every row of each entry,
                // and any other value removes all entry highlights.
                if (entryIndex >= 0) {
                    highLight.setEntryIndexes(new int[]{entryIndex});
                } else if (entryIndex == -2) {
                    // -2 表示高亮分录的全部行
                    final DynamicObjectCollection entryCols = srcBillObj.getDynamicObjectCollection(highLight.getEntryName());
                    // An empty entry replaces the whole entry array with an empty one, not just
                    // this entry; the loop still runs on the local array but those objects are no
                    // longer attached.
                    if (CollectionUtils.isNotEmpty(entryCols)) {
                        highLight.setEntryIndexes(createIndexArray(entryCols.size()));
                    } else {
                        invoiceHighLight.setEntryHighLight(new EntryHighLight[0]);
                    }
                } else {
                    // 没有分录索引时不高亮分录
                    invoiceHighLight.setEntryHighLight(new EntryHighLight[0]);
                }
            }
        }
        allHighLightList.add(invoiceHighLight);
        return allHighLightList;
    }

    /**
     * Returns 0 to n-1 in order, e.g. 3 gives [0, 1, 2] and 0 gives an empty array.
     */
    private int[] createIndexArray(int entrySize) {
        final int[] result = new int[entrySize];
        for (int i = 0; i < entrySize; i++) {
            result[i] = i;
        }
        return result;
    }

    /**
     * 创建发票识别的高亮模板
     */
    private InvoiceHighLight createInvoiceFieldTemplate(List<String> fieldList, MainEntityType srcMainType) {
        final InvoiceHighLight invoiceHighLight = new InvoiceHighLight();
        createInvoiceOrAttachmentFieldTemplateCore(invoiceHighLight, fieldList, srcMainType);
        return invoiceHighLight;
    }

    /**
     * 创建发票识别和附件特征识别的高亮模板的核心方法
     */
    private void createInvoiceOrAttachmentFieldTemplateCore(final RowBaseHighLight highLight, List<String> fieldList, MainEntityType mainType) {
        // Header fields are the paths without a dot.
        final List<String> headFieldList = fieldList.stream().filter(field -> field.indexOf(".") < 0).collect(Collectors.toList());
        final Map<String, Integer> headPropIndexMap = createFieldIndex(mainType);

        if (CollectionUtils.isNotEmpty(headFieldList)) {
            // This changes the caller's list; after it only dotted entry paths remain.
            fieldList.removeAll(headFieldList);
        }
        final Map<String, EntryHighLight> entryHighLightMap = new HashMap<>(5);
        final List<Pair<String, Integer>> sortEntryList = new ArrayList<>(5);
        if (CollectionUtils.isNotEmpty(fieldList)) {
            // 按分录分组字段
            final Map<String, List<String>> entryFieldClassifyMap = fieldList.stream().collect(Collectors.groupingBy(field -> field.substring(0, field.indexOf("."))));
            entryFieldClassifyMap.forEach((entryKey, entryFieldList) -> {
                if (CollectionUtils.isNotEmpty(entryFieldList)) {
                    // groupingBy keys are unique, so each entry is added to the sort list once.
                    sortEntryList.add(new Pair<>(entryKey, headPropIndexMap.get(entryKey)));
                    EntryHighLight entryHighLightTemplate = entryHighLightMap.get(entryKey);
                    if (entryHighLightTemplate == null) {
                        entryHighLightTemplate = createEntryHighLight(entryKey, entryHighLightMap, null);
                    }
                    final IDataEntityProperty entryProp = mainType.getProperty(entryKey);
                    final DynamicObjectType entryType = ((EntryProp) entryProp)._collectionItemPropertyType;
                    final Map<String, Integer> entryPropIndexMap = createFieldIndex(entryType);
                    final String entryPrefix = entryKey + ".";
                    final List<String> realEntryFieldList = new ArrayList<>(entryFieldList.size());
                    for (String s : entryFieldList) {
                        // For a sub-entry path such as "entryentity.subentry.qty" the remainder
                        // "subentry.qty" is not a column of the entry type, so sortField logs it
                        // and puts it last.
                        String realEntryField = s.substring(entryPrefix.length());
                        realEntryFieldList.add(realEntryField);
                    }
                    List<String> sortEntryFieldNameList = sortField(realEntryFieldList, entryPropIndexMap);
                    entryHighLightTemplate.setEntryFields(sortEntryFieldNameList.toArray(new String[0]));
                    fieldList.removeAll(entryFieldList);
                }
            });
        }
        if (CollectionUtils.isNotEmpty(sortEntryList)) {
            if (sortEntryList.size() > 1) {
                // 按序号把分录的list 排序
                sortEntryList.sort(Comparator.comparingInt(Pair::getValue));
            }
            final EntryHighLight[] entryHighLights = new EntryHighLight[sortEntryList.size()];
            for (int i = 0; i < sortEntryList.size(); i++) {
                entryHighLights[i] = entryHighLightMap.get(sortEntryList.get(i).getKey());
                // As with keywords, entry names join the header list only when header fields
                // exist, so entry blocks take their property position.
                if (CollectionUtils.isNotEmpty(headFieldList)) {
                    headFieldList.add(sortEntryList.get(i).getKey());
                }
            }
            highLight.setEntryHighLight(entryHighLights);
        }
        /*
         * 单据头字段排序
         */
        if (CollectionUtils.isNotEmpty(headFieldList)) {
            List<String> sortHeadFieldList = sortField(headFieldList, headPropIndexMap);
            highLight.setHeadFields(sortHeadFieldList.toArray(new String[0]));
        }
    }


    /**
     * 构建关联单据验重数据
     */
    public List<BaseHighLight> buildLinkUpBillDecisionHighLight(final int ruleIndex, final String originalScript, final String srcEntityNumber, final String linkEntityNumber, final MainEntityType srcMainType, final MainEntityType linkMainType
            , List<BillCheckResult> billCheckResults, boolean isTargetSelf, List<BaseHighLight> allHighLightList, Map<String, Object> funcValueMap, boolean isCrossEntry) {
        // Unlike the other builders, the list is created before any early return, so this method
        // never returns null.
        if (allHighLightList == null) {
            allHighLightList = new ArrayList<>(10);
        }
        if (CollectionUtils.isEmpty(billCheckResults)) {
            return allHighLightList;
        }
        String[] billTypes;
        // The second variable prefix carries "targetisself_" when the linked bill is of the same
        // type as the source, keeping both sides apart in the script.
        if (StringUtils.isEmpty(linkEntityNumber)) {
            billTypes = new String[]{srcEntityNumber};
        } else {
            billTypes = new String[]{srcEntityNumber, isTargetSelf ? "targetisself_" + linkEntityNumber : linkEntityNumber};
        }
        Set<String> fieldSet = ScriptFormIdHandler.extractVariables(originalScript, billTypes);
        if (fieldSet.isEmpty()) {
            return allHighLightList;
        }
        // 先设置源单
        final String srcVarNamePrefix = srcEntityNumber + "_billObj.";
        // Source fields are the source-prefixed variables with "<entity>_billObj." removed.
        List<String> sourceFieldList = fieldSet.stream().filter(field -> field.startsWith(srcEntityNumber))
                .map(field -> field.substring(srcVarNamePrefix.length())).collect(Collectors.toList());
        sourceFieldList = deleteRefField(sourceFieldList, srcMainType);
        // 获取公式与字段的关系
        final Map<String, Set<String>> functionFieldMap = extractFunctionField(funcValueMap, srcMainType, "");
        LinkUpBillHighLight srcBillHighLight = createLinkUpFieldTemplate(sourceFieldList, srcMainType, functionFieldMap);
        srcBillHighLight.setSource(true);
        srcBillHighLight.setRuleIndex(ruleIndex);
        // Fills the source bill id and row indexes and drops entries that end up with no rows and
        // no size.
        assemblySrcData(billCheckResults, isCrossEntry, srcBillHighLight);
        allHighLightList.add(srcBillHighLight);
        List<String> targetFieldList = null;
        if (StringUtils.isNotEmpty(linkEntityNumber)) {
            // 如果有关联单据，那么需要设置关联数据
            final String linkVarNamePrefix = isTargetSelf ? "targetisself_" + linkEntityNumber + "_billObj." : linkEntityNumber + "_billObj.";
            targetFieldList = fieldSet.stream().filter(field -> field.startsWith(isTargetSelf ? "targetisself_" + linkEntityNumber : linkEntityNumber))
                    .map(field -> field.substring(linkVarNamePrefix.length())).collect(Collectors.toList());
            targetFieldList = deleteRefField(targetFieldList, linkMainType);
            // Function arguments for the linked side are matched with the same "targetisself_"
            // prefix as the script variables.
            final Map<String, Set<String>> linkFunctionFieldMap = extractFunctionField(funcValueMap, linkMainType, isTargetSelf ? "targetisself_" : "");
            final LinkUpBillHighLight linkBillHighLight = createLinkUpFieldTemplate(targetFieldList, linkMainType, linkFunctionFieldMap);
            linkBillHighLight.setSource(false);
            // 目标单有可能多个，需要把高亮抄写多份
            final Map<DynamicObject, List<BillCheckResult>> billResultClassifyMap = billCheckResults.stream().collect(Collectors.groupingBy(BillCheckResult::getLinkObj));
            final Set<Map.Entry<DynamicObject, List<BillCheckResult>>> billResultClassifySet = billResultClassifyMap.entrySet();
            for (Map.Entry<DynamicObject, List<BillCheckResult>> dynamicObjectListEntry : billResultClassifySet) {
                final List<BillCheckResult> linkBillResultList = dynamicObjectListEntry.getValue();
                // The template is never added itself; each linked bill gets its own clone, filled
                // from its own results and stamped with the rule index.
                final LinkUpBillHighLight newLinkUpBillHighLight = linkBillHighLight.clone();
                assemblyLinkData(linkBillResultList, newLinkUpBillHighLight);
                newLinkUpBillHighLight.setRuleIndex(ruleIndex);
                allHighLightList.add(newLinkUpBillHighLight);
            }
        }
        return allHighLightList;
    }

    private void assemblyLinkData(List<BillCheckResult> billCheckResults, LinkUpBillHighLight linkBillHighLight) {
        String linkBillId = null;
        final Map<String, List<Integer>> entryInteger = new HashMap<>(5);
        final Map<String, Map<Integer, List<Integer>>> subEntryIndexMap = new HashMap<>(5);
        DynamicObject linkBill = null;
        for (BillCheckResult billCheckResult : billCheckResults) {
            linkBill = billCheckResult.getLinkObj();
            // All results in a group share one link object, so keeping the last id gives that
            // bill's id.
            linkBillId = String.valueOf(linkBill.get("id"));
            // 设置分录数据
            final String linkEntryName = billCheckResult.getLinkEntryName();
            int linkEntryIndex = billCheckResult.getLinkEntryIndex();
            // An index of -1 or lower marks a header-level match with no row to highlight.
            if (linkEntryIndex > -1) {
                final List<Integer> entryIndexList = entryInteger.computeIfAbsent(linkEntryName, key -> new ArrayList<>(10));
                entryIndexList.add(linkEntryIndex);
            }
        }
        linkBillHighLight.setBillId(linkBillId);
        if (linkBill != null) {
            assemblyData(linkBillHighLight, entryInteger, subEntryIndexMap, linkBill);
        }
    }

    private void assemblySrcData(List<BillCheckResult> billCheckResults, boolean isCrossEntry, LinkUpBillHighLight srcBillHighLight) {
        String sourceBillId = null;
        final Map<String, List<Integer>> entryInteger = new HashMap<>(5);
        final Map<String, Map<Integer, List<Integer>>> subEntryIndexMap = new HashMap<>(5);
        DynamicObject srcBill = null;
        for (BillCheckResult billCheckResult : billCheckResults) {
            // The source bill and its id come from the last result, assuming all results concern
            // one source bill; the caller returns early on an empty list, so srcBill is set.
            srcBill = billCheckResult.getSrcObj();
            sourceBillId = String.valueOf(srcBill.get("id"));
            // 设置分录数据
            final String srcEntryName = billCheckResult.getSrcEntryName();
            int srcEntryIndex = billCheckResult.getSrcEntryIndex();
            if (srcEntryIndex > -1) {
                final List<Integer> entryIndexList = entryInteger.computeIfAbsent(srcEntryName, key -> new ArrayList<>(10));
                entryIndexList.add(srcEntryIndex);
            }
            // For cross-entry checks both rows sit on the source bill, so link-side rows are added
            // under the link entry name, e.g. src entryA row 0 and link entryB row 2 give {entryA:
            // [0], entryB: [2]}.
            if (isCrossEntry) {
                final String linkEntryName = billCheckResult.getLinkEntryName();
                int linkEntryIndex = billCheckResult.getLinkEntryIndex();
                if (linkEntryIndex > -1) {
                    final List<Integer> entryIndexList = entryInteger.computeIfAbsent(linkEntryName, key -> new ArrayList<>(10));
                    entryIndexList.add(linkEntryIndex);
                }
            }
        }
        srcBillHighLight.setBillId(sourceBillId);
        assemblyData(srcBillHighLight, entryInteger, subEntryIndexMap, srcBill);
    }

    private void assemblyData(LinkUpBillHighLight billHighLight, Map<String, List<Integer>> entryInteger, Map<String, Map<Integer, List<Integer>>> subEntryIndexMap, DynamicObject billObj) {
        final EntryHighLight[] entryHighLights = billHighLight.getEntryHighLight();
        if (entryHighLights != null && entryHighLights.length > 0) {
            final List<EntryHighLight> newEntryHighLightList = new ArrayList<>(entryHighLights.length);
            for (EntryHighLight entryHighLight : entryHighLights) {
                final String entryName = entryHighLight.getEntryName();
                List<Integer> entryIndexList = entryInteger.get(entryName);
                if (CollectionUtils.isNotEmpty(entryIndexList)) {
                    // Row indexes are deduplicated and sorted, e.g. [3, 1, 3] becomes [1, 3].
                    entryHighLight.setEntryIndexes(repeatIndex(entryIndexList));
                    final DynamicObjectCollection entryCols = billObj.getDynamicObjectCollection(entryName);
                    // Rows were reported for an entry that holds no data, which is treated as
                    // inconsistent and aborts.
                    if (CollectionUtils.isEmpty(entryCols)) {
                        String error = ResManager.loadKDString("单据检查数据异常，获取到分录行号，但却没有分录数据，分录%s", "HighLightBuilder_3", "data-idi-core", new Object[0]);
                        throw new KDBizException(String.format(error, entryName));
                    }
                    // The row count is only recorded for entries whose columns feed custom
                    // functions, so those columns can be marked across the entry.
                    if (CollectionUtils.isNotEmpty(entryHighLight.getCustomFuncEntryFieldSet())) {
                        entryHighLight.setEntrySize(entryCols.size());
                    }
                } else {
                    if (CollectionUtils.isNotEmpty(entryHighLight.getCustomFuncEntryFieldSet())) {
                        final DynamicObjectCollection entryCols = billObj.getDynamicObjectCollection(entryName);
                        if (!CollectionUtils.isEmpty(entryCols)) {
                            entryHighLight.setEntrySize(entryCols.size());
                        }
                    }
                }
                // An entry stays only if it has rows to mark or a recorded size from
                // custom-function columns.
                if ((entryHighLight.getEntryIndexes() != null && entryHighLight.getEntryIndexes().length > 0) || entryHighLight.getEntrySize() > 0) {
                    newEntryHighLightList.add(entryHighLight);
                }
            }
            // The array is replaced only when something was dropped; otherwise the original array
            // stays.
            if (newEntryHighLightList.size() < entryHighLights.length) {
                billHighLight.setEntryHighLight(newEntryHighLightList.toArray(new EntryHighLight[0]));
            }
        }
    }

    private int[] repeatIndex(List<Integer> indexList) {
        // A HashSet drops duplicates but has no order, hence the explicit ascending sort.
        final Set<Integer> noRepeatIndexSet = new HashSet<>(indexList);
        List<Integer> sortIndexList = new ArrayList<>(noRepeatIndexSet);
        sortIndexList.sort(Integer::compare);
        return toIntArrays(sortIndexList);
    }

    /**
     * Elements must be non-null because each is unboxed to int.
     */
    private int[] toIntArrays(List<Integer> indexList) {
        final int[] newIndexes = new int[indexList.size()];
        for (int i = 0; i < newIndexes.length; i++) {
            newIndexes[i] = indexList.get(i);
        }
        return newIndexes;
    }

    /**
     * Collects, per entry, the columns used as function arguments of the given bill type; preFix
     * is "targetisself_" for a self-linked target and empty otherwise.
     */
    private Map<String, Set<String>> extractFunctionField(Map<String, Object> funcValueMap, MainEntityType mainType, String preFix) {
        Set<String> fieldSet = new HashSet<>(10);
        final String entityNumber = mainType.getName();
        final String varEntityNumber = preFix + entityNumber + "_billObj.";
        for (Map.Entry<String, Object> entry : funcValueMap.entrySet()) {
            final String funcScript = entry.getKey();
            // Each key is function call text; its arguments are read between the first "(" and the
            // first ")", so a key without ")" makes substring throw.
            int startIndex = funcScript.indexOf("(");
            int endIndex = funcScript.indexOf(")");
            final String scriptStr = funcScript.substring(startIndex + 1, endIndex);
            final String[] split = scriptStr.split(",");
            String[] fields = split;
            // For SUM_ENTRY and EXACT only the first argument is taken as a field; later arguments
            // are not field paths here.
            if ((funcScript.contains(CustomFuncEnum.SUM_ENTRY.getFuncName()) || funcScript.contains(CustomFuncEnum.EXACT.getFuncName())) && split.length > 1) {
                fields = new String[1];
                System.arraycopy(split, 0, fields, 0, 1);
            }
            for (String field : fields) {
                final String noSpaceField = field.trim();
                if (noSpaceField.startsWith(varEntityNumber)) {
                    // E.g. preFix "" and entity "bill": " bill_billObj.entryentity.amount " trims
                    // and strips to "entryentity.amount".
                    fieldSet.add(noSpaceField.replace(varEntityNumber, ""));
                }
            }
        }
        if (CollectionUtils.isNotEmpty(fieldSet)) {
            final List<String> fieldList = new ArrayList<>(10);
            fieldList.addAll(fieldSet);
            List<String> noRefFieldList = deleteRefField(fieldList, mainType);
            final Map<String, Set<String>> functionFieldMap = new HashMap<>(10);
            for (String field : noRefFieldList) {
                String[] splits = field.split("\\.");
                // One segment is a header field and is skipped; two segments map entry to column;
                // three segments map the middle (sub-entry) name to its column; more segments are
                // rejected.
                switch (splits.length) {
                    case 1:
                        break;
                    case 2:
                        final Set<String> entryFieldSet = functionFieldMap.computeIfAbsent(splits[0], k -> new HashSet<>(3));
                        entryFieldSet.add(splits[1]);
                        break;
                    case 3:
                        final Set<String> entryFieldSet2 = functionFieldMap.computeIfAbsent(splits[1], k -> new HashSet<>(3));
                        entryFieldSet2.add(splits[2]);
                        break;
                    default:
                        String error = ResManager.loadKDString("字段引用处理错误，字段%s", "HighLightBuilder_4", "data-idi-core", new Object[0]);
                        throw new KDBizException(String.format(error, field));
                }
            }
            return functionFieldMap;
        }
        // Returns null when no argument refers to this bill type, which createEntryHighLight
        // accepts.
        return null;
    }

    private LinkUpBillHighLight createLinkUpFieldTemplate(List<String> fieldList, MainEntityType mainType, Map<String, Set<String>> functionFieldMap) {
        final LinkUpBillHighLight template = new LinkUpBillHighLight();
        // The bill type tells the form which side of the check this highlight belongs to.
        template.setBillType(mainType.getName());
        final List<String> headFieldList = fieldList.stream().filter(field -> field.indexOf(".") < 0).collect(Collectors.toList());
        final Map<String, Integer> headPropIndexMap = createFieldIndex(mainType);

        if (CollectionUtils.isNotEmpty(headFieldList)) {
            // Changes the caller's list; only dotted paths remain after this.
            fieldList.removeAll(headFieldList);
        }
        final Map<String, EntryHighLight> entryHighLightMap = new HashMap<>(5);
        final List<Pair<String, Integer>> sortEntryList = new ArrayList<>(5);
        // 去除子分录字段
        if (CollectionUtils.isNotEmpty(fieldList)) {
            // Paths with two or more dots are removed, so linked-bill highlights cover only header
            // fields and first-level entry columns, e.g. "entryentity.subentry.qty" is dropped.
            final List<String> subEntryFullFieldList = fieldList.stream().filter(field -> (field.indexOf(".") > 0 && (field.indexOf(".") != field.lastIndexOf(".")))).collect(Collectors.toList());
            fieldList.removeAll(subEntryFullFieldList);
        }
        if (CollectionUtils.isNotEmpty(fieldList)) {
            // 按分录分组字段
            final Map<String, List<String>> entryFieldClassifyMap = fieldList.stream().collect(Collectors.groupingBy(field -> field.substring(0, field.indexOf("."))));
            entryFieldClassifyMap.forEach((entryKey, entryFieldList) -> {
                if (CollectionUtils.isNotEmpty(entryFieldList)) {
                    EntryHighLight entryHighLightTemplate = entryHighLightMap.get(entryKey);
                    if (entryHighLightTemplate == null) {
                        // The entry is added to the sort list only when first seen; its key is its
                        // position among the main type's properties.
                        sortEntryList.add(new Pair<>(entryKey, headPropIndexMap.get(entryKey)));
                        // Passing functionFieldMap marks which of this entry's columns feed custom
                        // functions.
                        entryHighLightTemplate = createEntryHighLight(entryKey, entryHighLightMap, functionFieldMap);
                    }
                    final IDataEntityProperty entryProp = mainType.getProperty(entryKey);
                    final DynamicObjectType entryType = ((EntryProp) entryProp)._collectionItemPropertyType;
                    final Map<String, Integer> entryPropIndexMap = createFieldIndex(entryType);
                    final String entryPrefix = entryKey + ".";
                    final List<String> realEntryFieldList = new ArrayList<>(entryFieldList.size());
                    for (String s : entryFieldList) {
                        String realEntryField = s.substring(entryPrefix.length());
                        realEntryFieldList.add(realEntryField);
                    }
                    List<String> sortEntryFieldNameList = sortField(realEntryFieldList, entryPropIndexMap);
                    entryHighLightTemplate.setEntryFields(sortEntryFieldNameList.toArray(new String[0]));
                    fieldList.removeAll(entryFieldList);
                }
            });
        }

        if (CollectionUtils.isNotEmpty(sortEntryList)) {
            if (sortEntryList.size() > 1) {
                // 按序号把分录的list 排序
                sortEntryList.sort(Comparator.comparingInt(Pair::getValue));
            }
            final EntryHighLight[] entryHighLights = new EntryHighLight[sortEntryList.size()];
            for (int i = 0; i < sortEntryList.size(); i++) {
                entryHighLights[i] = entryHighLightMap.get(sortEntryList.get(i).getKey());
                // Entry names join the header list only when header fields exist, as in the other
                // templates.
                if (CollectionUtils.isNotEmpty(headFieldList)) {
                    headFieldList.add(sortEntryList.get(i).getKey());
                }
            }
            template.setEntryHighLight(entryHighLights);
        }
        /*
         * 单据头字段排序
         */
        if (CollectionUtils.isNotEmpty(headFieldList)) {
            List<String> sortHeadFieldList = sortField(headFieldList, headPropIndexMap);
            template.setHeadFields(sortHeadFieldList.toArray(new String[0]));
        }

        return template;
    }

    /**
     * Registers the new highlight in entryHighLightMap as a side effect; the custom-function set
     * may be null when the entry has no such columns.
     */
    private EntryHighLight createEntryHighLight(String entryKey, Map<String, EntryHighLight> entryHighLightMap, Map<String, Set<String>> functionFieldMap) {
        final EntryHighLight entryHighLightTemplate = new EntryHighLight();
        entryHighLightTemplate.setEntryName(entryKey);
        entryHighLightMap.put(entryKey, entryHighLightTemplate);
        if (functionFieldMap != null) {
            final Set<String> functionFieldSet = functionFieldMap.get(entryKey);
            entryHighLightTemplate.setCustomFuncEntryFieldSet(functionFieldSet);
        }
        return entryHighLightTemplate;
    }

    /**
     * Orders field names by their property position; duplicates are kept and missing positions go
     * last.
     */
    private List<String> sortField(List<String> fieldList, Map<String, Integer> headPropIndexMap) {
        final List<Pair<String, Integer>> sortFieldList = new ArrayList<>(10);
        final List<String> sortRealFieldList;
        for (String headField : fieldList) {
            Integer index = headPropIndexMap.get(headField);
            if (index == null) {
                // An unknown field is only logged, not rejected; its null position sorts it after
                // all known fields.
                SchemaExecutorLogger.error("index is null. field:" + headField);
            }
            sortFieldList.add(new Pair<>(headField, index));
        }
        if (sortFieldList.size() > 1) {
            // 按序号把list 排序
            sortFieldList.sort(Comparator.comparing(Pair::getValue, Comparator.nullsLast(Comparator.naturalOrder())));
        }
        sortRealFieldList = sortFieldList.stream().map(Pair::getKey).collect(Collectors.toList());
        return sortRealFieldList;
    }


    /**
     * 创建字段索引
     */
    private Map<String, Integer> createFieldIndex(DynamicObjectType entityType) {
        // Positions count from 0 in the order the type lists its properties.
        final Map<String, Integer> propIndexMap = new HashMap<>(10);
        int fieldIndex = 0;
        final DataEntityPropertyCollection entityPropCols = entityType.getProperties();
        for (IDataEntityProperty subProp : entityPropCols) {
            propIndexMap.put(subProp.getName(), fieldIndex++);
        }
        return propIndexMap;
    }

    /**
     * Cuts each path at the first non-entry property, so a reference field such as "customer.name"
     * becomes "customer"; duplicates such as two "customer" results are not removed.
     */
    private List<String> deleteRefField(List<String> fieldList, MainEntityType mainType) {
        final List<String> sourceFieldNoRefList = new ArrayList<>(fieldList.size());
        for (String srcField : fieldList) {
            String[] properties = srcField.split("\\.");
            // One-segment paths are kept as they are; longer ones walk the type tree one property
            // at a time.
            if (properties.length >= 2) {
                List<String> entryFieldList = new ArrayList<>(3);
                DynamicObjectType parentType = mainType;
                for (String property : properties) {
                    IDataEntityProperty prop = parentType.getProperty(property);
                    // An entry property moves the walk into the entry's row type; a property that
                    // is not found is null and counts as a non-entry.
                    if (prop instanceof EntryProp) {
                        entryFieldList.add(property);
                        parentType = ((DynamicCollectionProperty) prop).getDynamicCollectionItemPropertyType();
                    } else {
                        if (entryFieldList.isEmpty()) {
                            // A non-entry at the head ends the path there, so only the header
                            // field name is kept.
                            sourceFieldNoRefList.add(property);
                        } else {
                            // Inside an entry the first non-entry is the column, e.g.
                            // "entryentity.material.name" yields "entryentity.material" when
                            // material is a reference.
                            entryFieldList.add(property);
                        }
                        break;
                    }
                }
                if (!entryFieldList.isEmpty()) {
                    // Paths made only of entries, e.g. "entryentity.subentry", are kept whole.
                    sourceFieldNoRefList.add(String.join(".", entryFieldList));
                }
            } else {
                sourceFieldNoRefList.add(srcField);
            }
        }
        return sourceFieldNoRefList;
    }

}
