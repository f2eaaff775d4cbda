/*
 * Builds the hover box for an upstream-bill check decision from three inputs: the check results,
 * the decision's hover-field configuration and any entry-sum function values. exec gathers columns
 * in tableMap, each a title cell plus a list of value cells, keyed by a consecutive column index.
 * Sum columns come first, then one column per configured hover field, filled by walking
 * billCheckResultList once per field. While filling target-side columns it records where each
 * linked target bill starts in linkStartIndexMap, and processFuncValueAlignLinkObj moves sum
 * values onto those rows. relationDTO and onlyFunc are read only inside build, so their setters
 * must run before it to change the output.
 */
package kd.data.idi.engine.front;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.bos.util.Pair;
import kd.bos.util.StringUtils;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionFrontEndConfig;
import kd.data.idi.data.DecisionFrontEndConfigField;
import kd.data.idi.data.DecisionFrontEndResult;
import kd.data.idi.data.HoverContent;
import kd.data.idi.data.LinkUpBillConfig;
import kd.data.idi.engine.BillCheckResult;
import kd.data.idi.engine.ExecutorHelper;
import kd.data.idi.engine.customrule.EntryRowRelationDTO;
import kd.data.idi.engine.functions.CustomFuncEnum;
import kd.data.idi.engine.functions.CustomFuncInfoChain;
import kd.data.idi.engine.linkupbill.SubRelation;
import kd.data.idi.util.MetadataUtil;

/**
 * 上游核对前端展示
 *
 */
public class LinkUpBillFront implements IFront {

    /**
     * Used only by build, to log a failure of exec before it is rethrown.
     */
    private static final Log logger = LogFactory.getLog(LinkUpBillFront.class);
    /**
     * Supplies the hover-field configuration, the link check type and the cross-tenant flag read
     * during exec.
     */
    private final Decision decision;
    /**
     * Kept by reference; exec reorders this same list in place when a target-bill sum column
     * exists, so the caller sees the new order.
     */
    private final List<BillCheckResult> billCheckResultList;
    /**
     * May be null, which disables sum columns and the custom-function entry checks; when present
     * its value map and entry set drive both.
     */
    private final CustomFuncInfoChain customFuncInfoChain;
    // 跨行取值规则描述信息
    private EntryRowRelationDTO relationDTO;
    // 是否仅含函数
    private boolean onlyFunc;
    // 当前规则下源单内置实体类型
    private MainEntityType srcEntityType;
    // 当前规则下目标单内置实体类型
    private MainEntityType targetEntityType;

    /**
     * Only stores the arguments; nothing is validated or built until build is called.
     */
    public LinkUpBillFront(Decision decision, List<BillCheckResult> billCheckResultList,
                           CustomFuncInfoChain customFuncInfoChain, MainEntityType srcEntityType, MainEntityType targetEntityType) {
        this.decision = decision;
        this.billCheckResultList = billCheckResultList;
        this.customFuncInfoChain = customFuncInfoChain;
        this.srcEntityType = srcEntityType;
        this.targetEntityType = targetEntityType;
    }

    /**
     * A null relationDTO turns off both the cross-entry hover path and the parameterized-entry
     * branch inside the per-result loop.
     */
    public void setRelationDTO(EntryRowRelationDTO relationDTO) {
        this.relationDTO = relationDTO;
    }

    /**
     * Returns null when there are no check results, and exec itself may also return null when
     * there is nothing to hover; any runtime exception is logged and rethrown unchanged.
     */
    @Override
    public DecisionFrontEndResult build() {
        if (!check()) {
            return null;
        }
        try {
            return exec();
        } catch (Exception e) {
            logger.error("[DATA-IDI] LinkUpBillFront exec error!", e);
            throw e;
        }
    }

    /**
     * Null and empty lists both count as nothing to show.
     */
    private boolean check() {
        return billCheckResultList != null && !billCheckResultList.isEmpty();
    }

    /**
     * Works in three phases: build sum columns, build hover-field columns, then lay tableMap out
     * as rows. Column keys run 0..n-1 without gaps because every column is put at curColIndex and
     * the index is then incremented; the output loop relies on this when it calls tableMap.get for
     * each index up to the map's size.
     */
    private DecisionFrontEndResult exec() {
        DecisionFrontEndResult frontEndResult = new DecisionFrontEndResult();
        // 提前加工数据
        Map<Integer, Tuple<HoverContent, List<HoverContent>>> tableMap = new HashMap<>();
        // curColIndex is the key of the next column; maxLine tracks the tallest column and later
        // decides the number of table rows, capped at 25.
        int curColIndex = 0;
        int maxLine = 0;
        boolean isIncludeFunc = false;
        /*
          因函数取值在一级单据体上，但匹配取值会换行，函数取值优先级别高，故函数取值行要与取到的链接信息行对齐。
         */
        // 目标单合计列的首个下标
        int targetFunValueColIndex = -1;
        // 源单关联合计函数下标集合
        List<Integer> srcSumColIndexList = new ArrayList<>(2);
        // 目标单合计函数下标集合
        List<Integer> targetSumColIndexList = new ArrayList<>(2);
        // Only the function values whose key contains the sum-entry function name become columns;
        // other function values are ignored here.
        if (customFuncInfoChain != null) {
            Map<String, Object> funcValueMap = customFuncInfoChain.getFuncValueMap();
            // 有函数取值：合计，列表中的数字为列的下标
            if (funcValueMap != null && !funcValueMap.isEmpty()) {
                // 找到合计函数
                Map<String, Object> sumEntryFuncMap = funcValueMap.entrySet().stream().filter(entry1 -> {
                    // Keys are function scripts, so the match is a substring test on the script
                    // text, not an exact name comparison.
                    return entry1.getKey().contains(CustomFuncEnum.SUM_ENTRY.getFuncName());
                }).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
                // 解析函数和数据
                if (!sumEntryFuncMap.isEmpty()) {
                    for (Map.Entry<String, Object> entry : sumEntryFuncMap.entrySet()) {
                        // The script argument is the text between the first "(" and the first ")";
                        // for a key such as f(e1.qty) this yields e1.qty, which is then resolved
                        // to a field display name against the source and target entity types.
                        String funcScript = entry.getKey();
                        int startIndex = funcScript.indexOf("(");
                        int endIndex = funcScript.indexOf(")");
                        String scriptStr = funcScript.substring(startIndex + 1, endIndex);
                        // The title is the localized "%s合计" pattern filled with that display name.
                        String funcName = String.format(ResManager.loadKDString("%s合计", "LinkUpBillFront_0", "data-idi-core"),
                                MetadataUtil.getDisplayNameByScriptStr(scriptStr, srcEntityType, targetEntityType));
                        // The stored value decides the column kind: a Map means a per-target-bill
                        // sum, anything else a single source-bill sum.
                        Object funcValue = entry.getValue();
                        HoverContent titleHoverContent = HoverContent.createTitle(funcName);
                        List<HoverContent> valueHoverContentList = new ArrayList<>(10);
                        // 目标单进行合计 规则执行时存储方式不同，需要区分
                        if (funcValue instanceof Map) {
                            // Each map key is cast to DynamicObject and becomes a hyperlink cell
                            // whose text is that bill's sum, giving one row per linked target
                            // bill.
                            Map<Object, Object> targetFuncValueMap = (Map<Object, Object>) funcValue;
                            targetFuncValueMap.forEach((linkObj, mseg) -> {
                                HoverContent hc1 = HoverContent.createHref(String.valueOf(mseg), (DynamicObject) linkObj);
                                valueHoverContentList.add(hc1);
                            });
                            // 目标单合计列的下标保存
                            if (targetFunValueColIndex < 0) {
                                // Only the first target-sum column index is kept here; its being
                                // non-negative later triggers both the result sort and the row
                                // alignment.
                                targetFunValueColIndex = curColIndex;
                            }
                            // Every target-sum column is listed so the alignment step can rewrite
                            // each one.
                            targetSumColIndexList.add(curColIndex);
                            // 设置显示行数
                            maxLine = Math.max(targetFuncValueMap.size(), 1);
                        } else {
                            // A source sum is one number, so this column starts with a single text
                            // cell that alignment may later repeat on several rows.
                            HoverContent valueHoverContent = HoverContent.createText(String.valueOf(funcValue));
                            valueHoverContentList.add(valueHoverContent);
                            // 源单合计列的下标保存
                            srcSumColIndexList.add(curColIndex);
                        }
                        // Column order in the box follows the iteration order of sumEntryFuncMap,
                        // a map built by Collectors.toMap.
                        Tuple<HoverContent, List<HoverContent>> colTuple = new Tuple<>(titleHoverContent, valueHoverContentList);
                        tableMap.put(curColIndex, colTuple);
                        curColIndex++;
                    }
                    // Any sum column forces table style and keeps exec from returning null even
                    // when no hover fields are configured.
                    isIncludeFunc = true;
                    // 设置最少显示一行
                    maxLine = Math.max(maxLine, 1);
                }
            }
        }
        // 存在目标单合计时需要对结果进行排序
        if (targetFunValueColIndex >= 0) {
            // 按关联单据的hashCode重新对记录进行排序，使同一关联单据的记录相邻展示
            billCheckResultList.sort((o1, o2) -> {
                // Orders results by Objects.hashCode of their link objects, with a null link
                // hashing to 0, so results sharing a link object become neighbours; the preLink
                // check below records a bill's start row only when the link object changes from
                // the previous result.
                DynamicObject linkObj1 = o1.getLinkObj();
                DynamicObject linkObj2 = o2.getLinkObj();
                return Integer.compare(Objects.hashCode(linkObj1), Objects.hashCode(linkObj2));
            });
        }
        // 记录关联单据在结果集中的起始下标，用来对齐源单合计数的记录
        Map<String, List<Integer>> linkStartIndexMap = new LinkedHashMap<>(10);
        // 解析规则定义的提示信息
        DecisionFrontEndConfig frontEndConfig = decision.getFrontEndConfig();
        // Without hover fields the box is built from sum columns alone, or not at all when there
        // are none.
        if (frontEndConfig != null && frontEndConfig.getHoverFieldContents() != null && !frontEndConfig.getHoverFieldContents().isEmpty()) {
            // Each configured field produces exactly one column, whatever path fills it.
            List<DecisionFrontEndConfigField> hoverFieldContentList = frontEndConfig.getHoverFieldContents();
            for (DecisionFrontEndConfigField frontEndConfigField : hoverFieldContentList) {
                // 单据类型， 本单还是上游单据
                String billType = frontEndConfigField.getBillType();
                // 规则配置的字段名
                String propName = frontEndConfigField.getPropName();
                // 自定义字段展示名称
                String displayName = frontEndConfigField.achieveDisplayName();
                // 实体展示名（持久化后的）
                String propDisplayName = frontEndConfigField.getPropDisplayName();
                // 优先使用自定义displayName
                String titleName = StringUtils.isNotEmpty(displayName) ? displayName : propDisplayName;
                // A non-empty custom display name wins over the persisted property display name.
                HoverContent titleHoverContent = HoverContent.createTitle(titleName);
                // 拿到规则配置的分录和子分录名称，区分是哪个分录的字段
                String entryName = propName.split("\\.")[0];
                // 存储悬浮列数据
                List<HoverContent> valueHoverContentList = new ArrayList<>(4);
                // 链接关系，同一行是否产生了同一条上游数据
                DynamicObject preLink = null;
                // 跨行取值规则且仅含函数时，优先从跨行关系中取悬浮内容
                if (relationDTO != null && onlyFunc) {
                    // Only with a cross-entry rule that contains nothing but functions; the
                    // returned key is false when the field lies in a parameterized entry, and then
                    // the prepared cells form the whole column.
                    Pair<Boolean, List<HoverContent>> dataPair = getHoverContentFromCrossEntryRule(relationDTO, propName);
                    // 字段在有参分录中，直接使用悬浮列数据；否则按常规方式取值
                    if (!dataPair.getKey()) {
                        // This column skips the per-result loop and the cross-tenant conversion
                        // below; its cells are only text or chat cells, never hyperlinks.
                        valueHoverContentList.addAll(dataPair.getValue());
                        maxLine = Math.max(maxLine, valueHoverContentList.size());
                        Tuple<HoverContent, List<HoverContent>> colTuple = new Tuple<>(titleHoverContent, valueHoverContentList);
                        tableMap.put(curColIndex, colTuple);
                        curColIndex++;
                        continue;
                    }
                }
                // Any billType other than "srcbill" is read from the target (linked) side of each
                // result.
                boolean isSourceBill = "srcbill".equals(billType);
                // 关联的上游单据数据
                for (BillCheckResult billCheckResult : billCheckResultList) {
                    // 规则源单的分录名称
                    String srcEntryName = billCheckResult.getSrcEntryName();
                    // 规则源单的分录下标
                    int srcEntryIndex = billCheckResult.getSrcEntryIndex();
                    // 规则目标单的分录名称
                    String linkEntryName = billCheckResult.getLinkEntryName();
                    // 规则目标单的分录下标
                    int linkEntryIndex = billCheckResult.getLinkEntryIndex();
                    // Picks the source or linked bill object of the result according to billType;
                    // its entity type decides below whether bill-number hyperlinks are possible.
                    DynamicObject billObj = ExecutorHelper.getBillCheckResultBillObj(billType, billCheckResult);
                    IDataEntityType entityType = billObj.getDataEntityType();
                    // 源单放在链接上 就存在一对多的关系
                    if (!isSourceBill && billCheckResult.getLinkObj() != null && !billCheckResult.getLinkObj().equals(preLink)) {
                        // 将目标单Id 当做唯一键存储下标值
                        String targetBillId = String.valueOf(billCheckResult.getLinkObj().get("id"));
                        List<Integer> oldLinkStartIndex = linkStartIndexMap.get(targetBillId);
                        // 存在同关联单
                        if (oldLinkStartIndex != null) {
                            // A bill id already present, from an earlier column or a non-adjacent
                            // run, gets another start row appended rather than replaced.
                            oldLinkStartIndex.add(valueHoverContentList.size());
                        } else {
                            oldLinkStartIndex = new ArrayList<>(10);
                            oldLinkStartIndex.add(valueHoverContentList.size());
                            linkStartIndexMap.put(targetBillId, oldLinkStartIndex);
                        }
                        // Remembering the link object keeps the next result with the same link
                        // from recording a second start row.
                        preLink = billCheckResult.getLinkObj();
                    }
                    // 存在参数化配置 此数据为多行
                    if (relationDTO != null) {
                        // subParentEntryMap maps sub-entry names to their parent entry names, as
                        // the containsValue test on the first path segment below shows.
                        Map<String, String> subParentEntryMap = relationDTO.getSubParentEntryMap();
                        String[] propNameSplit = propName.split("\\.");
                        int subEntryIndex = 0;
                        boolean ifSubEntry = false;
                        // Finds the first path segment that is a known sub-entry; its position is
                        // passed on to the helper, while subEntryIndex stays 0 when none is found.
                        for (int i = 0; i < propNameSplit.length; i++) {
                            if (subParentEntryMap.get(propNameSplit[i]) != null) {
                                subEntryIndex = i;
                                ifSubEntry = true;
                                break;
                            }
                        }
                        if (ifSubEntry) {
                            // A field inside a parameterized sub-entry is read by the helper with
                            // the parent-entry flag false and adds one cell for this result.
                            valueHoverContentList.add(ExecutorHelper
                                    .getHoverContent(relationDTO, propNameSplit, billCheckResult, billObj, subEntryIndex, false, srcEntityType));
                            continue;
                        } else if (!subParentEntryMap.isEmpty()
                                && subParentEntryMap.containsValue(propNameSplit[0])
                                && !relationDTO.isTrueSubEntry()) {
                            // A field of a parent entry, when the rule's target is not a true
                            // sub-entry, is read with the flag true; both branches skip the
                            // generic lookup below.
                            valueHoverContentList.add(ExecutorHelper
                                    .getHoverContent(relationDTO, propNameSplit, billCheckResult, billObj, subEntryIndex, true, srcEntityType));
                            continue;
                        }
                    }
                    // 临时取值
                    ExecutorHelper.ValueAndName valueAndNameByName = ExecutorHelper.getValueAndNameByName(billObj, isSourceBill ? srcEntityType : targetEntityType, propName, true, true);

                    // The lookup uses the source or target entity type matching billType. refValue
                    // holds user references when isUser is set, and it takes the same shape as
                    // value: a single object, a list or a row-keyed map.
                    Object value = valueAndNameByName.getValue();
                    IDataEntityProperty entityProperty = valueAndNameByName.getEntityProperty();
                    Object refValue = valueAndNameByName.getRefValue();
                    boolean isUser = valueAndNameByName.isUser();

                    // 是否为单据（非基础资料）
                    boolean isBill = !(entityType instanceof BasedataEntityType);
                    // Only bill entity types can carry a bill number; base-data types never
                    // produce the hyperlink form.
                    boolean isBillNo = false;
                    // 单据的悬浮显示，是一个跳转事件，要做成超链接跳转
                    if (isBill) {
                        // Any non-base-data type is cast to BillEntityType, and isBillNo is set
                        // when propName equals its bill-number property, ignoring case.
                        BillEntityType billEntityType = (BillEntityType) entityType;
                        isBillNo = propName.equalsIgnoreCase(billEntityType.getBillNo());
                    }
                    // A single space, not an empty cell, keeps one row for this result so that
                    // later columns stay aligned with it.
                    if (value == null) {
                        valueHoverContentList.add(HoverContent.createText(" "));
                        continue;
                    }
                    // 取值为分录/子分录 要区分是规则分录还是其他分录
                    if (value instanceof List) {
                        // A List means the field sits in an entry, so value holds one element per
                        // entry row and refValue is cast to a list of the same shape.
                        List<?> valueList = (List<?>) value;
                        List<?> refValueList = (List<?>) refValue;
                        // The source row index is used only when reading the source bill and the
                        // field's entry is the rule's source entry; every other case uses the
                        // linked entry row.
                        int entryIndex = isSourceBill && entryName != null && entryName.equals(srcEntryName) ? srcEntryIndex : linkEntryIndex;
                        // 规则分录，只取对应行
                        if (entryName != null && (entryName.equals(srcEntryName) || entryName.equals(linkEntryName))) {
                            // Negative or too large row indexes yield a blank cell instead of an
                            // IndexOutOfBoundsException.
                            if (entryIndex < 0 || entryIndex >= valueList.size()) {
                                valueHoverContentList.add(HoverContent.createText(" "));
                                continue;
                            }
                            // For the rule's own entry only the matched row is shown, so this
                            // result adds exactly one cell.
                            Object itemValue = valueList.get(entryIndex);
                            Object formatValue = ExecutorHelper.tryToString(billObj, billObj, itemValue, entityProperty);
                            String content = formatValue == null ? " " : formatValue.toString();
                            // User fields become chat cells paired with the reference at the same
                            // row index.
                            HoverContent valueHoverContent = isUser ? HoverContent.createChat(content, refValueList.get(entryIndex))
                                    : HoverContent.createText(content);
                            valueHoverContentList.add(valueHoverContent);
                            continue;
                        }
                        // A non-rule entry is allowed only if custom functions handle that entry
                        // or the check type is CheckBillExists; then every entry row becomes a
                        // cell, and a missing or short reference list gives a null user reference.
                        if (customFuncInfoChain != null && customFuncInfoChain.getEntrySet().contains(entryName)
                                || decision.getLinkUpBillConfig().getCheckType() == LinkUpBillConfig.CheckType.CheckBillExists) {
                            // 下面的写法其实要保证 valueList与refValueList大小一样，如果出现单人字段在多人字段前, 其实自定义函数校验规则函数的分录有问题
                            for (int i = 0; i < valueList.size(); i++) {
                                Object itemValue = valueList.get(i);
                                Object formatValue = ExecutorHelper.tryToString(billObj, billObj, itemValue, entityProperty);
                                String val = formatValue == null ? "" : formatValue.toString();
                                valueHoverContentList.add(isUser ? HoverContent.createChat(val,
                                        CollectionUtils.isNotEmpty(refValueList) && i < refValueList.size()
                                                ? refValueList.get(i) : null) : HoverContent.createText(val));
                            }
                            // This result may have added many cells, so clearing preLink lets the
                            // next result with the same link object record a fresh start row.
                            if (customFuncInfoChain != null && customFuncInfoChain.getEntrySet().contains(entryName)) {
                                // 悬浮分录聚合数据有使用
                                preLink = null;
                            }
                            continue;
                        }
                        // Any other entry outside the rule is rejected with a business exception,
                        // which build logs and rethrows.
                        throw new KDBizException(ResManager.loadKDString("悬停信息配置的分录字段超过规则允许范围。", "LinkUpBillDecisionExecutor_16", "data-idi-core"));
                    }
                    if (value instanceof LinkedHashMap) {
                        // The second path segment is taken as the sub-entry name, so a sub-entry
                        // field path must have at least two dot-separated parts.
                        String subEntryName = propName.split("\\.")[1];
                        // 是否使用[自定义函数处理分录]功能
                        boolean isCustomFuncSubEntry = (customFuncInfoChain != null && customFuncInfoChain.getEntrySet().contains(subEntryName)
                                || decision.getLinkUpBillConfig().getCheckType() == LinkUpBillConfig.CheckType.CheckBillExists);
                        // The sub-relation says which source and linked sub-entry rows the rule
                        // matched; without it only the custom-function or CheckBillExists path can
                        // read the sub-entry.
                        SubRelation sr = billCheckResult.getSubRelation();
                        // 规则不存在子分录可能性
                        if (!isCustomFuncSubEntry && sr == null) {
                            // Thrown before any value is read, so no cell is added for this
                            // result.
                            throw new KDBizException(ResManager.loadKDString("悬停子分录字段超过规则允许范围。", "LinkUpBillDecisionExecutor_17", "data-idi-core"));
                        }
                        // The map is keyed by parent entry row index, and each value lists that
                        // parent row's sub-entry values.
                        Map<Integer, List<Object>> subDataMap = (Map<Integer, List<Object>>) value;
                        // An empty map still adds one blank cell so the row count per result is
                        // kept.
                        if (subDataMap.isEmpty()) {
                            valueHoverContentList.add(HoverContent.createText(" "));
                            continue;
                        }
                        Map<Integer, List<Object>> subRefValueMap = (Map<Integer, List<Object>>) refValue;
                        boolean isSpecialSubEntryIndex = false;
                        // 子分录父分录行下标
                        int entryIndex = isSourceBill && entryName != null && entryName.equals(srcEntryName) ? srcEntryIndex : linkEntryIndex;
                        // 若为规则子分录，只取一行数据即可，判断配置是否是规则子分录
                        if (StringUtils.isNotEmpty(entryName) && StringUtils.isNotEmpty(subEntryName) && sr != null) {
                            // Side selection mirrors the entry case: source sub-entry index and
                            // name only when reading the source bill's rule entry, otherwise the
                            // linked ones.
                            int subEntryIndex = isSourceBill && entryName != null && entryName.equals(srcEntryName) ? sr.getSrcSubEntryIndex() : sr.getLinkSubEntryIndex();
                            String dataSubEntryName = isSourceBill && entryName != null && entryName.equals(srcEntryName)
                                    ? sr.getSrcSubEntryName() : sr.getLinkSubEntryName();
                            // Only when the configured sub-entry is the rule's own sub-entry is a
                            // single matched cell produced; otherwise the whole sub-entry path
                            // below is tried.
                            if (subEntryName.equals(dataSubEntryName)) {
                                // Values come from the parent row picked by entryIndex, and the
                                // sub-entry row index then picks one value from it.
                                List<Object> valueList = subDataMap.get(entryIndex);
                                List<Object> refValueList = isUser ? subRefValueMap.get(entryIndex) : null;
                                // A missing parent row or an out-of-range sub-entry index yields a
                                // blank cell rather than an exception.
                                if (CollectionUtils.isNotEmpty(valueList) && subEntryIndex > -1 && subEntryIndex < valueList.size()) {
                                    Object itemValue = valueList.get(subEntryIndex);
                                    Object formatValue = ExecutorHelper.tryToString(billObj, billObj, itemValue, entityProperty);
                                    String content = formatValue == null ? " " : formatValue.toString();
                                    // 多人员
                                    if (isUser) {
                                        // A reference list that is missing or shorter leaves the
                                        // chat cell with a null user.
                                        Object userId = null;
                                        if (CollectionUtils.isNotEmpty(refValueList) && subEntryIndex > -1 && subEntryIndex < refValueList.size()) {
                                            userId = refValueList.get(subEntryIndex);
                                        }
                                        valueHoverContentList.add(HoverContent.createChat(content, userId));
                                    } else {
                                        valueHoverContentList.add(HoverContent.createText(content));
                                    }
                                } else {
                                    // A blank cell is still added so this result keeps its row.
                                    valueHoverContentList.add(HoverContent.createText(" "));
                                }
                                // Marks the rule sub-entry as handled so the whole sub-entry path
                                // below is skipped.
                                isSpecialSubEntryIndex = true;
                            }
                        }
                        // Reached when the configured sub-entry is not the rule's or no
                        // sub-relation exists.
                        if (!isSpecialSubEntryIndex) {
                            // 若为自定义函数子分录，则可以寻找整个子分录的数据，如果值满足字段类型，则需要增加同单据链接，匹配行对应的数据即可
                            if (isCustomFuncSubEntry) {
                                // Walks every parent row and every sub-entry value, so one result
                                // can add many cells; a parent row with no values adds one blank
                                // cell.
                                for (Map.Entry<Integer, List<Object>> subDataEntry : subDataMap.entrySet()) {
                                    Integer parentEntryRowIndex = subDataEntry.getKey();
                                    List<Object> valueList = subDataMap.get(parentEntryRowIndex);
                                    List<Object> refValueList = isUser ? subRefValueMap.get(parentEntryRowIndex) : null;
                                    if (CollectionUtils.isNotEmpty(valueList)) {
                                        for (int j = 0; j < valueList.size(); j++) {
                                            Object itemValue = valueList.get(j);
                                            Object formatValue = ExecutorHelper.tryToString(billObj, billObj, itemValue, entityProperty);
                                            String content = formatValue == null ? " " : formatValue.toString();
                                            // 多人员
                                            if (isUser) {
                                                Object userId = null;
                                                if (CollectionUtils.isNotEmpty(refValueList) && j < refValueList.size()) {
                                                    userId = refValueList.get(j);
                                                }
                                                valueHoverContentList.add(HoverContent.createChat(content, userId));
                                            } else {
                                                valueHoverContentList.add(HoverContent.createText(content));
                                            }
                                        }
                                    } else {
                                        valueHoverContentList.add(HoverContent.createText(" "));
                                    }
                                }
                            } else {
                                // A non-rule sub-entry without custom-function handling or the
                                // CheckBillExists check type is rejected.
                                throw new KDBizException(
                                        ResManager.loadKDString("悬停子分录字段超过规则允许范围。", "LinkUpBillDecisionExecutor_17", "data-idi-core"));
                            }
                        }
                        continue;
                    }
                    // 非分录、子分录取值，正常取值即可
                    Object formatValue = ExecutorHelper.tryToString(billObj, billObj, value, entityProperty);
                    // A plain header field gives exactly one cell per result.
                    String content = formatValue == null ? " " : formatValue.toString();
                    HoverContent valueHoverContent = null;
                    // The bill-number field becomes a hyperlink to the bill object itself, so the
                    // hover box can open it.
                    if (isBillNo) {
                        valueHoverContent = HoverContent.createHref(content, billObj);
                    } else {
                        // Other fields become chat cells when they hold a user, otherwise plain
                        // text.
                        valueHoverContent = isUser ? HoverContent.createChat(content, refValue) : HoverContent.createText(content);
                    }
                    valueHoverContentList.add(valueHoverContent);
                }
                // 跨租户时超链接改为文本
                if (decision.isCrossTenant()) {
                    // For a cross-tenant decision every hyperlink in this column, bill numbers
                    // included, is turned into plain text in place.
                    for (HoverContent hc : valueHoverContentList) {
                        if (HoverContent.ContentType.HREF == hc.getType()) {
                            hc.setType(HoverContent.ContentType.TEXT);
                        }
                    }
                }
                // The tallest column so far sets maxLine; the 25-row cap is applied only after all
                // columns are built.
                maxLine = Math.max(maxLine, valueHoverContentList.size());
                Tuple<HoverContent, List<HoverContent>> colTuple = new Tuple<>(titleHoverContent, valueHoverContentList);
                tableMap.put(curColIndex, colTuple);
                curColIndex++;
            }
        } else {//没有配置的悬停字段，并且没有函数配置的悬浮字段，就不做悬浮框
            // With no configured hover fields and no sum columns there is nothing to show, so no
            // hover box is built.
            if (!isIncludeFunc) {
                return null;
            }
        }
        // 最大展示25行
        maxLine = Math.min(maxLine, 25);
        // Table mode is used when any sum column exists or any column has more than one cell;
        // every column is then padded to maxLine rows.
        int colSize = tableMap.size();
        // 以列表方式展示
        if (isIncludeFunc || maxLine > 1) {
            // 先添加标题
            HoverContent[] titleHoverContents = tableMap.values().stream().map(tuple -> tuple.item1).toArray(HoverContent[]::new);
            // The first row holds the column titles; the alignment step below may replace sum
            // columns before the value rows are read.
            frontEndResult.addHoverContent(titleHoverContents);
            // 数据对齐处理
            processFuncValueAlignLinkObj(targetFunValueColIndex, tableMap, targetSumColIndexList, maxLine, linkStartIndexMap, srcSumColIndexList);
            // 添加值
            for (int rowIndex = 0; rowIndex < maxLine; rowIndex++) {
                // Each row takes the cell at rowIndex from every column, and a shorter column is
                // padded with a blank cell, so all rows have colSize entries.
                HoverContent[] valueHoverContents = new HoverContent[colSize];
                for (int columnIndex = 0; columnIndex < colSize; columnIndex++) {
                    Tuple<HoverContent, List<HoverContent>> tupleContent = tableMap.get(columnIndex);
                    List<HoverContent> valueHoverContent = tupleContent.item2;
                    if (rowIndex < valueHoverContent.size()) {
                        valueHoverContents[columnIndex] = valueHoverContent.get(rowIndex);
                    } else {
                        valueHoverContents[columnIndex] = HoverContent.createText(" ");
                    }
                }
                frontEndResult.addHoverContent(valueHoverContents);
            }
            // Marks the result so the front end renders it as a table.
            frontEndResult.setTableStyle(true);
        } else {
            // 不展示列表，标题与值成对展示
            for (int columnIndex = 0; columnIndex < colSize; columnIndex++) {
                // Reached only without sum columns and with maxLine at most 1, so each column has
                // at most one cell; an empty column is paired with a blank title cell.
                Tuple<HoverContent, List<HoverContent>> tupleContent = tableMap.get(columnIndex);
                frontEndResult.addHoverContent(tupleContent.item1, tupleContent.item2.isEmpty() ? HoverContent.createTitle(" ") : tupleContent.item2.get(0));
            }
        }
        return frontEndResult;
    }

    /**
     * 构造，匹配不一致悬浮框
     */
    public static DecisionFrontEndResult buildNoMatch(Set<String> notMatchData, String noMatchName) {
        // Lays the unmatched values out as a one-column table under the title noMatchName, one
        // value per row, in the iteration order of the given set.
        DecisionFrontEndResult frontEndResult = new DecisionFrontEndResult();
        List<HoverContent> hoverContents = new ArrayList<>(10);
        for (String notMatchDatum : notMatchData) {
            hoverContents.add(HoverContent.createText(notMatchDatum));
        }
        frontEndResult.setTableStyle(true);
        Map<Integer, Tuple<HoverContent, List<HoverContent>>> tableMap = new HashMap<>();
        tableMap.put(0, new Tuple<>(HoverContent.createTitle(noMatchName), hoverContents));
        // As in exec, at most 25 value rows are shown; an empty set gives a table with only the
        // title row.
        int maxLine = Math.min(hoverContents.size(), 25);
        int colSize = tableMap.size();
        // 先添加标题
        HoverContent[] titleHoverContents = tableMap.values().stream().map(tuple -> tuple.item1).toArray(HoverContent[]::new);
        frontEndResult.addHoverContent(titleHoverContents);
        // 添加值
        for (int rowIndex = 0; rowIndex < maxLine; rowIndex++) {
            HoverContent[] valueHoverContents = new HoverContent[colSize];
            for (int columnIndex = 0; columnIndex < colSize; columnIndex++) {
                Tuple<HoverContent, List<HoverContent>> tupleContent = tableMap.get(columnIndex);
                List<HoverContent> valueHoverContent = tupleContent.item2;
                if (rowIndex < valueHoverContent.size()) {
                    valueHoverContents[columnIndex] = valueHoverContent.get(rowIndex);
                } else {
                    valueHoverContents[columnIndex] = HoverContent.createText(" ");
                }
            }
            frontEndResult.addHoverContent(valueHoverContents);
        }

        return frontEndResult;
    }

    /**
     * 构造跨行取值的悬浮信息
     */
    private Pair<Boolean, List<HoverContent>> getHoverContentFromCrossEntryRule(EntryRowRelationDTO relationDTO, String fullFieldName) {
        // Resolves a hover field against the cross-entry relation; it returns a key of true with a
        // null list when the field is in no parameterized entry, otherwise false with one cell per
        // referenced row or value.
        Map<String, String> subParentEntryMap = relationDTO.getSubParentEntryMap();
        Map<String, DynamicObjectCollection> entryCollectionMap = relationDTO.getEntryCollectionMap();
        LinkedHashMap<Integer, Set<Integer>> entryIdMap = relationDTO.getEntryIdMap();
        // 获取主子分录名称
        String[] split = fullFieldName.split("\\.");
        String subEntryName = null;
        String entryName = null;
        // A sub-entry segment wins at once and clears any entry found before it; otherwise the
        // last segment present in entryCollectionMap becomes the entry name.
        for (int i = 0; i < split.length; i++) {
            if (subParentEntryMap.get(split[i]) != null) {
                subEntryName = split[i];
                entryName = null;
                break;
            }
            if (entryCollectionMap.containsKey(split[i])) {
                entryName = split[i];
            }
        }
        // 判断悬浮框字段是否在有参分录中，没有直接返回结果
        String entry = StringUtils.isNotEmpty(subEntryName) ? subEntryName : entryName;
        // Null and empty both mean the field is outside the relation, so the caller falls back to
        // the regular per-result lookup.
        if (entry == null || !StringUtils.isNotEmpty(entry)) {
            return new Pair<>(true, null);
        }
        // The field name inside the entry is whatever follows the entry name and its dot: for
        // e1.s1.qty with sub-entry s1, indexOf finds s1 at position 3, and 3 + 2 + 1 = 6 gives
        // qty.
        List<HoverContent> dataList = new ArrayList<>();
        // 根据有参分录名截取悬浮框字段名
        String detailFieldName = fullFieldName.substring(fullFieldName.indexOf(entry) + entry.length() + 1);
        // 规则下目标单是否是子分录
        if (relationDTO.isTrueSubEntry()) {
            // When the rule target is a true sub-entry, rows come from the true sub-entry
            // collections keyed by parent row, and entryIdMap supplies the sub-entry row indexes
            // under each parent row.
            if (StringUtils.isNotEmpty(subEntryName)) {
                Map<Integer, DynamicObjectCollection> subEntryDataMap = relationDTO.getTrueSubEntryCollectionMap();
                entryIdMap.forEach((entryIndex, subIndexSet) -> {
                    DynamicObjectCollection subEntryData = subEntryDataMap.get(entryIndex);
                    if (CollectionUtils.isNotEmpty(subIndexSet)) {
                        for (Integer subEntryIndex : subIndexSet) {

                            DynamicObject subEntryRow = (DynamicObject) subEntryData.get(subEntryIndex);
                            DynamicObjectType subEntityType = subEntryRow.getDynamicObjectType();
                            ExecutorHelper.ValueAndName fieldValue = ExecutorHelper
                                    .getValueAndNameByName(subEntryRow, subEntityType, detailFieldName, true, true);
                            // The value is cast to String, so these fields must yield a single
                            // string; a null value becomes a single-space cell.
                            String itemValue = (String) fieldValue.getValue();
                            String value = itemValue == null ? " " : itemValue;
                            Object refValue = fieldValue.getRefValue();
                            HoverContent valueHoverContent = fieldValue.isUser() ? HoverContent.createChat(value, refValue)
                                    : HoverContent.createText(value);
                            dataList.add(valueHoverContent);
                        }
                    }
                });
            } else {
                // For a parent-entry field under a true sub-entry rule, each key of entryIdMap
                // picks one parent row and its sub-entry indexes are ignored.
                DynamicObjectCollection entryData = entryCollectionMap.get(entry);
                entryIdMap.forEach((entryIndex, subIndexSet) -> {
                    DynamicObject entryRow = (DynamicObject) entryData.get(entryIndex);
                    DynamicObjectType entityType = entryRow.getDynamicObjectType();
                    ExecutorHelper.ValueAndName fieldValue = ExecutorHelper
                            .getValueAndNameByName(entryRow, entityType, detailFieldName, true, true);
                    String itemValue = (String) fieldValue.getValue();
                    String value = itemValue == null ? " " : itemValue;
                    Object refValue = fieldValue.getRefValue();
                    HoverContent valueHoverContent = fieldValue.isUser() ? HoverContent.createChat(value, refValue)
                            : HoverContent.createText(value);
                    dataList.add(valueHoverContent);
                });
            }
        } else {
            // 主分录，目标单
            DynamicObjectCollection entryData = entryCollectionMap.get(entry);
            // When the field's entry is the rule's flag entry, the keys of entryIdMap are the rows
            // to read; otherwise the index sets under each key are.
            if (entry.equals(relationDTO.getEntryFlag())) {
                entryIdMap.forEach((entryIndex, targetIndexSet) -> {
                    DynamicObject entryRow = (DynamicObject) entryData.get(entryIndex);
                    DynamicObjectType entityType = entryRow.getDynamicObjectType();
                    ExecutorHelper.ValueAndName fieldValue = ExecutorHelper
                            .getValueAndNameByName(entryRow, entityType, detailFieldName, true, true);

                    Object refValue = fieldValue.getRefValue();
                    Object valueType = fieldValue.getValue();
                    // A List value expands into one cell per element, with a user reference taken
                    // from refValue at the same index.
                    if (valueType instanceof List) {
                        List<String> valueList = (List<String>) valueType;
                        List<String> refValueList = (List<String>) refValue;
                        int i1 = 0;
                        for (String itemValue : valueList) {
                            String value = itemValue == null ? " " : itemValue;
                            HoverContent valueHoverContent = fieldValue.isUser()
                                    ? HoverContent.createChat(value, refValueList.get(i1)) : HoverContent.createText(value);
                            dataList.add(valueHoverContent);
                            i1++;
                        }
                    } else {
                        String itemValue = (String) valueType;
                        String value = itemValue == null ? " " : itemValue;
                        HoverContent valueHoverContent = fieldValue.isUser() ? HoverContent.createChat(value, refValue)
                                : HoverContent.createText(value);
                        dataList.add(valueHoverContent);
                    }
                });
            } else {
                // Rows here come from the index sets in entryIdMap, so one key can contribute
                // several rows and an empty set contributes none.
                entryIdMap.forEach((entryIndex, targetIndexSet) -> {
                    if (CollectionUtils.isNotEmpty(targetIndexSet)) {
                        for (Integer targetEntryIndex : targetIndexSet) {
                            DynamicObject targetEntryRow = (DynamicObject) entryData.get(targetEntryIndex);
                            DynamicObjectType targetEntityType = targetEntryRow.getDynamicObjectType();
                            ExecutorHelper.ValueAndName fieldValue = ExecutorHelper
                                    .getValueAndNameByName(targetEntryRow, targetEntityType, detailFieldName, true, true);

                            Object refValue = fieldValue.getRefValue();
                            Object valueType = fieldValue.getValue();
                            if (valueType instanceof List) {
                                List<String> valueList = (List<String>) valueType;
                                List<String> refValueList = (List<String>) refValue;
                                int i1 = 0;
                                for (String itemValue : valueList) {
                                    String value = itemValue == null ? " " : itemValue;
                                    HoverContent valueHoverContent = fieldValue.isUser()
                                            ? HoverContent.createChat(value, refValueList.get(i1)) : HoverContent.createText(value);
                                    dataList.add(valueHoverContent);
                                    i1++;
                                }
                            } else {
                                String itemValue = (String) valueType;
                                String value = itemValue == null ? " " : itemValue;
                                HoverContent valueHoverContent = fieldValue.isUser() ? HoverContent.createChat(value, refValue)
                                        : HoverContent.createText(value);
                                dataList.add(valueHoverContent);
                            }
                        }
                    }
                });
            }
        }
        // A key of false tells exec to use these cells as the whole column.
        return new Pair<>(false, dataList);
    }


    /**
     * 合计函数取值与链接信息行对齐
     * 因函数取值在一级单据体上，但匹配取值会换行，函数取值优先级别高，故函数取值行要与取到的链接信息行对齐。
     */
    private void processFuncValueAlignLinkObj(int targetFunValueColIndex, Map<Integer, Tuple<HoverContent, List<HoverContent>>> tableMap
            , List<Integer> targetSumColIndexList, int maxLine, Map<String, List<Integer>> linkStartIndexMap, List<Integer> srcSumColIndexList) {
        // Runs only when a target-bill sum column exists, so source sums are never realigned
        // without one.
        if (targetFunValueColIndex < 0) {
            return;
        }
        // Only guards that the first target-sum column is present; the per-column loop below reads
        // every listed target column again.
        Tuple<HoverContent, List<HoverContent>> funcTupleContent = tableMap.get(targetFunValueColIndex);
        if (funcTupleContent == null) {
            return;
        }
        // 需要将3种情况进行对齐，目标单合计、源单合计、链接关系值
        // 目标单合计
        if (CollectionUtils.isNotEmpty(targetSumColIndexList)) {
            // Every target-sum column is rebuilt from its hyperlink cells into a new list of plain
            // text cells.
            for (Integer targetColIndex : targetSumColIndexList) {
                Tuple<HoverContent, List<HoverContent>> targetFuncTupleContent = tableMap.get(targetColIndex);
                List<HoverContent> oldTargetFuncValueList = targetFuncTupleContent.item2;
                List<HoverContent> newTargetFuncValueList = new ArrayList<>(maxLine);
                /*
                  若不存在链接关系值，源单合计数可不需要对齐，也没有办法对齐
                  1、源单所有记录均没有关系
                  2、目标单汇总数为无链接的常量数字
                  新汇总数数量与目标单一致
                */
                if (linkStartIndexMap.isEmpty()) {
                    // With no recorded link rows there is nothing to align against, so the sums
                    // keep their order and are only copied into new text cells.
                    for (HoverContent hoverContent : oldTargetFuncValueList) {
                        // 同一单据存在多条规则，不适合用对象引用，存在引用值的覆盖
                        newTargetFuncValueList.add(HoverContent.createText(hoverContent.getContent()));
                        tableMap.put(targetColIndex, new Tuple<>(targetFuncTupleContent.item1, newTargetFuncValueList));
                    }
                    continue;
                }
                // 先全部填充空格占位
                for (int i = 0; i < maxLine; i++) {
                    // Pre-filling maxLine blanks lets each sum be set at its bill's start row by
                    // index without growing the list.
                    newTargetFuncValueList.add(HoverContent.createText(" "));
                }
                for (HoverContent hoverContent : oldTargetFuncValueList) {
                    // Only hyperlink cells carrying data identify a target bill; any other cell is
                    // dropped from the rebuilt column.
                    if (hoverContent.getType() != HoverContent.ContentType.HREF || hoverContent.getData() == null || hoverContent.getData().isEmpty()) {
                        continue;
                    }
                    // 恒为目标单
                    String targetBillId = (String) hoverContent.getData().get("billId");
                    // The bill id stored in the cell's data is matched against the ids recorded
                    // while target-side columns were filled.
                    List<Integer> linkIndexList = linkStartIndexMap.get(targetBillId);
                    if (CollectionUtils.isEmpty(linkIndexList)) {
                        continue;
                    }
                    for (Integer linkIndex : linkIndexList) {
                        // 极端情况下数据越界
                        if (linkIndex == null || linkIndex >= maxLine) {
                            // Start rows at or past maxLine, which is capped at 25, would fall
                            // outside the table and are skipped.
                            continue;
                        }
                        // 引用值生成新的实例
                        newTargetFuncValueList.set(linkIndex, HoverContent.createText(hoverContent.getContent()));
                    }
                }
                // 重新放入
                tableMap.put(targetColIndex, new Tuple<HoverContent, List<HoverContent>>(targetFuncTupleContent.item1, newTargetFuncValueList));
            }
        }
        // 源单合计
        if (CollectionUtils.isNotEmpty(srcSumColIndexList) && !linkStartIndexMap.isEmpty()) {
            // A source sum is one value, so it is repeated on every row where some linked target
            // bill starts. With start rows {0, 2} and maxLine 4, rows 0 and 2 show the sum and
            // rows 1 and 3 are blank.
            for (Integer sumColIndex : srcSumColIndexList) {
                Tuple<HoverContent, List<HoverContent>> srcFuncTupleContent = tableMap.get(sumColIndex);
                List<HoverContent> oldSrcFuncValueList = srcFuncTupleContent.item2;
                // The same cell instance is placed on every start row instead of a fresh copy.
                HoverContent template = oldSrcFuncValueList.get(0);
                List<HoverContent> newSrcFuncValueList = new ArrayList<>(maxLine);
                // Start rows from every bill and every target-side column are merged, so a row
                // recorded twice still gets one cell.
                Set<Integer> formatIndexSet = new HashSet<>(10);
                for (List<Integer> valueIndexList : linkStartIndexMap.values()) {
                    formatIndexSet.addAll(valueIndexList);
                }
                for (int i = 0; i < maxLine; i++) {
                    if (formatIndexSet.contains(i)) {
                        newSrcFuncValueList.add(template);
                    } else {
                        newSrcFuncValueList.add(HoverContent.createText(" "));
                    }
                }
                tableMap.put(sumColIndex, new Tuple<HoverContent, List<HoverContent>>(srcFuncTupleContent.item1, newSrcFuncValueList));
            }
        }
    }

    /**
     * Exposes the flag that, together with a relation, selects the cross-entry hover path in exec.
     */
    public boolean isOnlyFunc() {
        return onlyFunc;
    }

    /**
     * Only affects output when set before build and when a relation has also been set.
     */
    public void setOnlyFunc(boolean onlyFunc) {
        this.onlyFunc = onlyFunc;
    }

    /**
     * The source entity type used for field lookup on source-bill columns and for sum-column
     * titles.
     */
    public MainEntityType getSrcEntityType() {
        return srcEntityType;
    }

    /**
     * Replaces the type given to the constructor; it takes effect only if set before build.
     */
    public void setSrcEntityType(MainEntityType srcEntityType) {
        this.srcEntityType = srcEntityType;
    }

    /**
     * The target entity type used for field lookup on linked-bill columns and for sum-column
     * titles.
     */
    public MainEntityType getTargetEntityType() {
        return targetEntityType;
    }

    /**
     * Like the source setter, this must run before build to change lookups.
     */
    public void setTargetEntityType(MainEntityType targetEntityType) {
        this.targetEntityType = targetEntityType;
    }
}
