/*
 * Builds row-to-row relations between the two entries named by a cross-entry filter rule, and
 * picks out decision rules that compare fields of those same two entries. getEntryRowIndexRelation
 * takes the two entry names from the first filter row. For every candidate pair of rows it turns
 * all filter rows into one indexed script, runs it through ScriptFormIdHandler against the bill
 * object, and stores each matching pair in an EntryRowRelationDTO. When one entry is the direct
 * sub-entry of the other, pairs are formed between each parent row and its own child rows;
 * otherwise every row of one side meets every row of the other. Field values that never take part
 * in a matching pair are reported as one warning LinkUpBillResult, while matchEntryNumber works
 * only on script text.
 */
package kd.data.idi.engine.customrule;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionRule;
import kd.data.idi.data.IDICompareType;
import kd.data.idi.data.IDICondition;
import kd.data.idi.data.LinkUpBillResult;
import kd.data.idi.engine.ScriptFormIdHandler;
import kd.data.idi.engine.front.LinkUpBillFront;
import kd.data.idi.engine.functions.CustomFuncEnum;
import kd.data.idi.util.MetadataUtil;

/**
 * 只有筛选条件，获取对应分录中，对应的行的关系。
 */
public class EntryRowRelation {

    /**
     * 获取关联分录数据行的关系。
     *
     * @param crossEntryRule 跨分录规则
     * @param srcBillObj     源数据对象
     * @param entityType     单据实体类型
     * @param startConditionEntry 前置条件分录
     * @param matchStartConditionEntryIndexList 匹配到前置分录，的索引行集合
     * @param linkUpBillResults 比对结果预览
     * @param decision 决策
     * @param billControl 为false时从缓存重新加载源数据对象
     * @return 行关系对象
     */
    public static EntryRowRelationDTO getEntryRowIndexRelation(IDICondition crossEntryRule,
                                                               DynamicObject srcBillObj,
                                                               String entityType, String startConditionEntry,
                                                               List<Integer> matchStartConditionEntryIndexList,
                                                               List<LinkUpBillResult> linkUpBillResults,
                                                               Decision decision,boolean billControl) {
        if(!billControl){
            // When billControl is false, the passed object is replaced by a copy loaded from cache
            // by its id and entity name, so every later read and the script context use that copy.
            srcBillObj = BusinessDataServiceHelper.loadSingleFromCache(srcBillObj.get("id"),srcBillObj.getDynamicObjectType().getName());
        }
        // 装行关系的对象
        EntryRowRelationDTO entryRowRelationDTO = new EntryRowRelationDTO();
        //获取匹配到的数据，排除未匹配的数据用
        Set<Object> existRelationValues = new HashSet<>(10);
        // 获取所有过滤条件
        List<SimpleFilterRow> filterRowList = crossEntryRule.getFilterCondition().getFilterRow();
        // 第一个条件
        SimpleFilterRow firstFilterRow = filterRowList.get(0);
        // 过滤条件左侧（即比较条件一）
        String fieldName = firstFilterRow.getFieldName();
        // The first filter row fixes the two entries for the whole method. Its field must have the
        // form entry.property, e.g. "entryentity.qty" gives "entryentity"; without a dot,
        // substring(0, -1) throws StringIndexOutOfBoundsException.
        String fieldEntryName = fieldName.substring(0, fieldName.indexOf('.'));
        // 过滤条件右侧（即比较条件二）
        String valueName = firstFilterRow.getValue().get(0).getValue().toString();
        // The comparison value is read as text from the row's first value and split the same way,
        // e.g. "subentryentity.qty" gives "subentryentity".
        String valueEntryName = valueName.substring(0, valueName.indexOf('.'));
        // Property names keep everything after the first dot, so "entryentity.material.name"
        // yields "material.name"; they are later read directly from row objects with get.
        String fieldPropertyName = fieldName.substring(fieldEntryName.length() + 1);
        String valuePropertyName = valueName.substring(valueEntryName.length() + 1);
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityType);

        //定义是否是真正的子分录
        boolean isTrueSubEntry = false;

        // These stay null unless the two entries are parent and sub-entry: flag then names the
        // parent entry and target its sub-entry.
        String flagEntryName = null;
        String targetEntryName = null;

        // 子分录标识集合
        Set<String> subEntityNumberSet = new HashSet<>(2);

        // Collects field-side values from pairs that failed; values that matched in some other
        // pair are removed from it at the end.
        Set<Object> notMatchData = new HashSet<>(10);
        // Builds the full script path of the first filter field for display. For entity "bill" and
        // field "sub.qty", where "sub" is a sub-entry of "entry", the path is
        // "bill_billObj.entry.sub.qty"; for a plain entry field it is "bill_billObj." plus the
        // field. Its display name labels the unmatched values in the warning.
        String scriptRule = entityType + "_billObj." + (mainEntityType.getAllEntities().get(fieldEntryName) instanceof SubEntryType ? mainEntityType.getAllEntities().get(fieldEntryName).getParent().getName() + "." + fieldName:fieldName);
        String notMatchKey = MetadataUtil.getDisplayNameByScriptStr(scriptRule,mainEntityType,null);

        // The true sub-entry case holds when one of the two entries is the direct parent of the
        // other, as given by getParent() on the entry metadata. Both entry names must be present
        // in getAllEntities for these lookups.
        if ( valueEntryName.equals(mainEntityType.getAllEntities().get(fieldEntryName).getParent().getName())
        || fieldEntryName.equals(mainEntityType.getAllEntities().get(valueEntryName).getParent().getName())) {

            //说明是真的子分录
            isTrueSubEntry = true;

            // Whichever side is a SubEntryType becomes the target and the other side becomes the
            // flag. For example, field "sub.qty" on a sub-entry with value "entry.qty" gives flag
            // "entry" and target "sub". If the field entry is not a SubEntryType, the field entry
            // becomes the flag.
            flagEntryName =  mainEntityType.getAllEntities().get(fieldEntryName) instanceof SubEntryType ? valueEntryName : fieldEntryName;
            targetEntryName = mainEntityType.getAllEntities().get(fieldEntryName) instanceof SubEntryType ?  fieldEntryName : valueEntryName;

            // Marking the target as a sub-entry makes replaceParentEntryName put the indexed
            // parent row in front of its paths.
            subEntityNumberSet.add(targetEntryName);
        }



        if(isTrueSubEntry){

            // Parent rows are read straight from the bill, and each one carries its own sub-entry
            // collection.
            DynamicObjectCollection flagSourceEntryData = srcBillObj.getDynamicObjectCollection(flagEntryName);

            entryRowRelationDTO.setEntryFlag(flagEntryName);
            entryRowRelationDTO.setTargetEntryFlag(targetEntryName);

            // Records the child-to-parent entry names, the true-sub flag and the parent collection
            // in the DTO, alongside the index pairs added below.
            entryRowRelationDTO.addSubParentEntryMap(targetEntryName,flagEntryName);

            entryRowRelationDTO.setTrueSubEntry(true);

            entryRowRelationDTO.addEntryCollectionMap(flagEntryName, flagSourceEntryData);

            // step 1: 获取所有关联数据的索引关系
            for (int p = 0; p < flagSourceEntryData.size(); p++) {

                // Child rows are kept per parent row index p, so j below is an index within that
                // parent's own child rows, not a global one.
                DynamicObject flagSourceRow = (DynamicObject) flagSourceEntryData.get(p);

                DynamicObjectCollection targetSourceEntryData = flagSourceRow.getDynamicObjectCollection(targetEntryName);

                entryRowRelationDTO.addTrueSubEntryCollection(p,targetSourceEntryData);

                for (int j = 0; j < targetSourceEntryData.size(); j++) {
                    // 子分录数据，如果前置，该行未匹配到，则不进行匹配。无需匹配前置分录
                    if(startConditionEntry!=null && !matchStartConditionEntryIndexList.isEmpty()){
                        //前置规则是父分录
                       if(startConditionEntry.equals(flagEntryName) && !matchStartConditionEntryIndexList.contains(p)){
                           // The start-condition filter applies only when a start entry is given
                           // and at least one of its rows matched. If the start entry is the
                           // parent entry and parent row p did not match, break leaves the child
                           // loop, so none of p's child rows is compared.
                           break;
                       }
                       if(startConditionEntry.equals(targetEntryName) && !matchStartConditionEntryIndexList.contains(j)){
                           // If the start entry is the sub-entry, child row j is skipped when its
                           // local index j is not in the list.
                           continue;
                       }
                    }
                    // 装脚本拼接
                    StringBuilder indexRelationScriptValueConcatenation = new StringBuilder();

                    // 遍历条件
                    for (int i = 0; i < filterRowList.size(); i++) {
                        // Every filter row becomes one comparison, and only the first value of
                        // each row is used as the right-hand side.
                        SimpleFilterRow simpleFilterRow = filterRowList.get(i);
                        String fieldNameScript = simpleFilterRow.getFieldName();
                        String valueNameScript = simpleFilterRow.getValue().get(0).getValue().toString();

                        //子分录做了特殊的处理，需要循环嵌套
                        indexRelationScriptValueConcatenation.append(simpleFilterRow.getLeftBracket()).append(entityType + "_billObj.");

                        // Splitting into segments tests whole entry names, so an entry named
                        // "entry" is not found in "entryentity.qty".
                        Set<String> fieldNameSet = Arrays.stream(fieldNameScript.split("\\.")).collect(Collectors.toSet());

                        Set<String> valueNameSet = Arrays.stream(valueNameScript.split("\\.")).collect(Collectors.toSet());

                        if(fieldNameSet.contains(flagEntryName)){
                            // Parent references get row p, and sub-entry references get row j
                            // under parent row p. With p=1 and j=2, "entry.qty" becomes
                            // "entry[1].qty" and "sub.qty" becomes "entry[1].sub[2].qty"; a path
                            // naming neither entry stays unindexed.
                            fieldNameScript  = replaceParentEntryName(mainEntityType.getAllEntities(),fieldNameScript,flagEntryName,p,subEntityNumberSet,p);
                        }else if(fieldNameSet.contains(targetEntryName)){
                            fieldNameScript  = replaceParentEntryName(mainEntityType.getAllEntities(),fieldNameScript,targetEntryName,j,subEntityNumberSet,p);

                        }
                        // Each condition has the shape leftBracket + "<entityType>_billObj.<field>
                        // == <entityType>_billObj.<value>" + rightBracket.
                        indexRelationScriptValueConcatenation.append(fieldNameScript).append(" == ");

                        if(valueNameSet.contains(flagEntryName)){
                            valueNameScript    = replaceParentEntryName(mainEntityType.getAllEntities(),valueNameScript,flagEntryName,p,subEntityNumberSet,p);
                        }else if(valueNameSet.contains(targetEntryName)){
                            valueNameScript    = replaceParentEntryName(mainEntityType.getAllEntities(),valueNameScript,targetEntryName,j,subEntityNumberSet,p);

                        }

                        indexRelationScriptValueConcatenation.append(entityType).append("_billObj.").append(valueNameScript).append(simpleFilterRow.getRightBracket());

                        if (i < filterRowList.size() - 1) {
                            // Logic "0" joins this row to the next with &&, and any other value
                            // joins with ||; the last row's logic is never read. The rows'
                            // brackets group these terms.
                            String logic = "0".equals(simpleFilterRow.getLogic()) ? " && " : " || ";
                            indexRelationScriptValueConcatenation.append(logic);
                        }
                    }


                    // 构建索引的脚本
                    String indexRelationScript = "if(%s) {\nreturn %s\n}";
                    // The script has the form "if(<conditions>) {\nreturn \"true\";\n}", so it
                    // returns the text "true" only when the combined condition holds.
                    String resultIndexRelationScript = "\"true\";";
                    String runIndexRelationScript = String.format(indexRelationScript, indexRelationScriptValueConcatenation.toString(), resultIndexRelationScript);
                    Map<String, Object> ctx = new HashMap<>(1);
                    // The bill object is bound under the same entityType + "_billObj" name that
                    // prefixes every path in the script.
                    ctx.put(entityType + "_billObj", srcBillObj);
                    // 执行结果
                    Object runScriptResult =
                            ScriptFormIdHandler.runScript(entityType, null, ctx, runIndexRelationScript);
                    // Only a result whose text parses as true (case ignored) counts as a match;
                    // null and any other value count as no match.
                    if (runScriptResult != null && Boolean.parseBoolean(String.valueOf(runScriptResult))) {
                        // 获取索引关系
                        entryRowRelationDTO.addEntryIdMap(p, j);
                        // Stores pair (p, j) and remembers the field-side value as related. The
                        // value is read from the parent row when the first filter field lies in
                        // the parent entry, otherwise from child row j.
                        existRelationValues.add(fieldEntryName.equals(flagEntryName) ? flagSourceRow.get(fieldPropertyName):
                                ((DynamicObject)targetSourceEntryData.get(j)).get(fieldPropertyName));
                    }else{
                       //两个值都为空也视为关联
                        if(fieldEntryName.equals(flagEntryName)
                                && validateNull(flagSourceRow.get(fieldPropertyName), ((DynamicObject) targetSourceEntryData.get(j)).get(valuePropertyName))){
                            entryRowRelationDTO.addEntryIdMap(p, j);
                            existRelationValues.add(flagSourceRow.get(fieldPropertyName));
                        }else if(fieldEntryName.equals(flagEntryName)){
                            notMatchData.add(flagSourceRow.get(fieldPropertyName));
                        }

                        // Mirror case where the first filter field lives in the sub-entry: its
                        // value comes from child row j, and the compared value comes from parent
                        // row p.
                        if(fieldEntryName.equals(targetEntryName)
                                && validateNull(((DynamicObject)targetSourceEntryData.get(j)).get(fieldPropertyName),flagSourceRow.get(valuePropertyName))){
                            entryRowRelationDTO.addEntryIdMap(p, j);
                            existRelationValues.add(((DynamicObject)targetSourceEntryData.get(j)).get(fieldPropertyName));
                        }else if(fieldEntryName.equals(targetEntryName)){
                            DynamicObject targetRowObj = ((DynamicObject)targetSourceEntryData.get(j));
                            notMatchData.add(targetRowObj.get(fieldPropertyName));
                        }
                    }
                }
            }

        }else{

            // Without a direct parent-child link, the field entry is the flag and the value entry
            // is the target.
            entryRowRelationDTO.setEntryFlag(fieldEntryName);
            entryRowRelationDTO.setTargetEntryFlag(valueEntryName);

            DynamicObjectCollection fieldSourceEntryData = null;

            DynamicObjectCollection valueSourceEntryData = null;

            // 获取源单据分录数据
            if(mainEntityType.getAllEntities().get(fieldEntryName) instanceof SubEntryType){
                subEntityNumberSet.add(fieldEntryName);
                String paramEntryNumberKey = mainEntityType.getAllEntities().get(fieldEntryName).getParent().getName();
                fieldSourceEntryData = entryRowRelationDTO.gatherSubEntryData(srcBillObj,paramEntryNumberKey,fieldEntryName,fieldSourceEntryData);
            }else{
                fieldSourceEntryData = srcBillObj.getDynamicObjectCollection(fieldEntryName);
            }

            // 获取源单据分录数据
            if(mainEntityType.getAllEntities().get(valueEntryName) instanceof SubEntryType){
                subEntityNumberSet.add(valueEntryName);
                String paramEntryNumberKey = mainEntityType.getAllEntities().get(valueEntryName).getParent().getName();
                valueSourceEntryData =  entryRowRelationDTO.gatherSubEntryData(srcBillObj,paramEntryNumberKey,valueEntryName,valueSourceEntryData);
            }else{
                valueSourceEntryData = srcBillObj.getDynamicObjectCollection(valueEntryName);
            }



            // 添加两个关联分录
            entryRowRelationDTO.addEntryCollectionMap(fieldEntryName, fieldSourceEntryData);
            entryRowRelationDTO.addEntryCollectionMap(valueEntryName, valueSourceEntryData);


            // Both maps are read in the start-condition check. parentEntryIndexMap, keyed by the
            // start entry name, is looked up with a gathered row index, and the value found is
            // compared with the start-condition row indexes.
            Map<String, String> subParentEntryMap = entryRowRelationDTO.getSubParentEntryMap();

            Map<String, Map<Integer, Integer>> parentEntryIndexMap = entryRowRelationDTO.getParentEntryIndexMap();

            // 源单分录为空跳出
            if (fieldSourceEntryData == null || valueSourceEntryData == null){
            }else{
                // step 1: 获取所有关联数据的索引关系
                for (int i = 0; i < fieldSourceEntryData.size(); i++) {
                    // Every field row i is paired with every value row j, so n and m rows lead to
                    // n*m script runs; nothing runs when either collection is null.
                    for (int j = 0; j < valueSourceEntryData.size(); j++) {
                        // 子分录数据，如果前置，该行未匹配到，则不进行匹配。无需匹配前置分录
                        if(startConditionEntry!=null && !matchStartConditionEntryIndexList.isEmpty()){
                            //前置规则是父分录
                            if(  (startConditionEntry.equals(fieldEntryName) && !matchStartConditionEntryIndexList.contains(i)) ||
                                    (startConditionEntry.equals(subParentEntryMap.get(fieldEntryName)) && parentEntryIndexMap.get(startConditionEntry)!=null && !matchStartConditionEntryIndexList.contains(parentEntryIndexMap.get(startConditionEntry).get(i)))){
                                // Field row i and all its pairs are dropped in two cases: the
                                // start entry is the field entry and i did not match, or the start
                                // entry is the field entry's parent and the parent row mapped from
                                // i did not match.
                                break;
                            }

                            if( (startConditionEntry.equals(valueEntryName) && !matchStartConditionEntryIndexList.contains(j)) ||
                                    (startConditionEntry.equals(subParentEntryMap.get(valueEntryName)) && parentEntryIndexMap.get(startConditionEntry)!=null && !matchStartConditionEntryIndexList.contains(parentEntryIndexMap.get(startConditionEntry).get(j)))){
                                // Value row j is skipped under the same two tests applied to the
                                // value entry.
                                continue;
                            }
                        }
                        // 装脚本拼接
                        StringBuilder indexRelationScriptValueConcatenation = new StringBuilder();

                        // 遍历条件
                        for (int p = 0; p < filterRowList.size(); p++) {
                            SimpleFilterRow simpleFilterRow = filterRowList.get(p);
                            String fieldNameScript = simpleFilterRow.getFieldName();
                            String valueNameScript = simpleFilterRow.getValue().get(0).getValue().toString();


                            indexRelationScriptValueConcatenation.append(simpleFilterRow.getLeftBracket()).append(entityType + "_billObj.");
                            if(Arrays.asList(fieldNameScript.split("\\.")).contains(fieldEntryName)){
                                // The field entry gets index i and the value entry gets j. For
                                // example, i=3 turns "entry.qty" into "entry[3].qty", and turns
                                // "sub.qty", a sub-entry of "entry", into "entry.sub[3].qty" with
                                // no index on the parent segment.
                                fieldNameScript  = replaceEntryName(mainEntityType.getAllEntities(), fieldNameScript, fieldEntryName, i,subEntityNumberSet);

                            }else if(Arrays.asList(fieldNameScript.split("\\.")).contains(valueEntryName)){
                                fieldNameScript  = replaceEntryName(mainEntityType.getAllEntities(), fieldNameScript, valueEntryName, j,subEntityNumberSet);

                            }
                            indexRelationScriptValueConcatenation.append(fieldNameScript).append(" == ");


                            if(Arrays.asList(valueNameScript.split("\\.")).contains(fieldEntryName)){
                                valueNameScript    = replaceEntryName(mainEntityType.getAllEntities(), valueNameScript, fieldEntryName, i,subEntityNumberSet);

                            }else if(Arrays.asList(valueNameScript.split("\\.")).contains(valueEntryName)){
                                valueNameScript    = replaceEntryName(mainEntityType.getAllEntities(), valueNameScript, valueEntryName, j,subEntityNumberSet);

                            }

                            indexRelationScriptValueConcatenation.append(entityType).append("_billObj.").append(valueNameScript).append(simpleFilterRow.getRightBracket());
                            if (p < filterRowList.size() - 1) {
                                // As above, logic "0" gives && and anything else gives ||, only
                                // between consecutive rows.
                                String logic = "0".equals(simpleFilterRow.getLogic()) ? " && " : " || ";
                                indexRelationScriptValueConcatenation.append(logic);
                            }
                        }

                        // 构建索引的脚本
                        String indexRelationScript = "if(%s) {\nreturn %s\n}";
                        String resultIndexRelationScript = "\"true\";";
                        String runIndexRelationScript = String.format(indexRelationScript, indexRelationScriptValueConcatenation.toString(), resultIndexRelationScript);
                        Map<String, Object> ctx = new HashMap<>(1);
                        ctx.put(entityType + "_billObj", srcBillObj);
                        // 执行结果
                        Object runScriptResult =
                                ScriptFormIdHandler.runScript(entityType, null, ctx, runIndexRelationScript);
                        // Same rule as before: only a result whose text parses as true counts.
                        if (runScriptResult != null && Boolean.parseBoolean(String.valueOf(runScriptResult))) {
                            // 获取索引关系
                            entryRowRelationDTO.addEntryIdMap(i, j);
                            // Stores pair (i, j) and remembers field row i's value as related.
                            existRelationValues.add(((DynamicObject) fieldSourceEntryData.get(i)).get(fieldPropertyName));
                        }else{
                            DynamicObject sourceFieldRow = ((DynamicObject) fieldSourceEntryData.get(i));
                            DynamicObject sourceValueRow = ((DynamicObject) valueSourceEntryData.get(j));

                            //两个值都为空也视为关联
                            if(validateNull(sourceFieldRow.get(fieldPropertyName),sourceValueRow.get(valuePropertyName))){
                                entryRowRelationDTO.addEntryIdMap(i, j);
                                existRelationValues.add(sourceFieldRow.get(fieldPropertyName));
                            }else {
                                notMatchData.add(sourceFieldRow.get(fieldPropertyName));
                            }
                        }
                    }
                }
            }
        }

        // A value counts as unmatched only if no pair anywhere related it. For example, field rows
        // holding "A" and "B" against one value row "A" give related {A} and failed {B}, leaving
        // {B}.
        notMatchData.removeAll(existRelationValues);

        Set<String> noMatchDataString = new HashSet<>(notMatchData.size());

        for (Object notMatchDatum : notMatchData) {
            // A null value is shown as an empty string.
            if(notMatchDatum == null){
                noMatchDataString.add("");
            }else{
            if(notMatchDatum instanceof Number){
                // Numbers are shown with two decimals rounded half up, so 12.345 gives "12.35" and
                // 5 gives "5.00". Numbers differing only in scale, such as 5 and 5.0, therefore
                // merge into one entry.
                noMatchDataString.add(new BigDecimal(notMatchDatum.toString()).setScale(2, RoundingMode.HALF_UP).toPlainString());
            }else{

            noMatchDataString.add(notMatchDatum.toString());
            }
            }
        }

        // The warning is added only when something stayed unmatched and the caller passed a result
        // list. It keeps pass true, match rule -1 and status "warnning", is titled with the
        // decision name, and lists the unmatched values under notMatchKey.
        if(!noMatchDataString.isEmpty() && linkUpBillResults!=null){

            LinkUpBillResult subEntryLinkUpBillResult = new LinkUpBillResult();
            subEntryLinkUpBillResult.setMatchRule(-1);
            subEntryLinkUpBillResult.setPass(true);
            subEntryLinkUpBillResult.setShowText(String.format(ResManager.loadKDString("%s: 存在未关联的值", "EntryRowRelation_0", "data-idi-core", new Object[0]), decision.getName()));
            subEntryLinkUpBillResult.setStatus("warnning");
            subEntryLinkUpBillResult.setFrontEndResult(LinkUpBillFront.buildNoMatch(noMatchDataString,notMatchKey));
            linkUpBillResults.add(subEntryLinkUpBillResult);
        }

        // The DTO is returned even when no pair matched.
        return entryRowRelationDTO;
    }


    /**
     * True only when both values are empty. Empty means null, a toString() that
     * StringUtils.isEmpty reports as empty, or a Long equal to 0. For example, (null, 0L) gives
     * true, while (null, Integer 0) and (null, "x") give false.
     */
    private static boolean validateNull(Object value1,Object value2 ){
        return (value1 ==null || StringUtils.isEmpty(value1.toString()) || (value1 instanceof Long && 0L == ((Long) value1).longValue()))
                && ( value2 ==null || StringUtils.isEmpty(value2.toString()) || (value2 instanceof Long && 0L == ((Long) value2).longValue()));
    }

    /**
     * Rewrites every "name." occurrence in the path. A sub-entry gets its indexed parent in front:
     * entry "sub" with parent "entry", parentIndex 1 and targetIndex 2 turns "sub.qty" into
     * "entry[1].sub[2].qty". Any other entry just gets its index, so "entry.qty" with 1 gives
     * "entry[1].qty".
     */
    private static String replaceParentEntryName(Map<String, EntityType> allEntities,String sourceRule,String targetEntryName,int targetIndex,Set<String> subEntityNumberSet,int parentIndex){
        if(subEntityNumberSet.contains(targetEntryName)){
            sourceRule = sourceRule.replace(targetEntryName+".", allEntities.get(targetEntryName).getParent().getName()+ "[" + parentIndex + "]." + targetEntryName + "[" + targetIndex + "].");

        }else{
            sourceRule = sourceRule.replace(targetEntryName + ".", targetEntryName + "[" + targetIndex + "].");
        }
        return sourceRule;
    }

    /**
     * Works like replaceParentEntryName, but the parent segment carries no index: "sub.qty" with
     * index 4 gives "entry.sub[4].qty".
     */
    private static String replaceEntryName(Map<String, EntityType> allEntities,String sourceRule,String targetEntryName,int targetIndex,Set<String> subEntityNumberSet){
        if(subEntityNumberSet.contains(targetEntryName)){
            sourceRule = sourceRule.replace(targetEntryName+".", allEntities.get(targetEntryName).getParent().getName()+"." + targetEntryName + "[" + targetIndex + "].");

        }else{
            sourceRule = sourceRule.replace(targetEntryName + ".", targetEntryName + "[" + targetIndex + "].");
        }
        return sourceRule;
    }

    /**
     * For each decision rule, reduces the script to two variable paths and an operator, and keeps
     * the rule when the two paths belong to the cross-entry rule's two entries. Each kept rule
     * becomes a DecisionRuleAnalysisDTO holding the cleaned script, compare type, both entries and
     * properties, and the rule's position j in decisionRuleList. Orientation is swapped so the
     * field side always lies in the first filter row's field entry.
     */
    public static List<DecisionRuleAnalysisDTO> matchEntryNumber(List<DecisionRule> decisionRuleList,
                                                                 IDICondition crossEntryRule, String entity,
                                                                 MainEntityType mainType,
                                                                 Map<String, Object> funcValueMap) {

        List<DecisionRuleAnalysisDTO> matchRules = new ArrayList<>(decisionRuleList.size());

        List<SimpleFilterRow> filterRowList = crossEntryRule.getFilterCondition().getFilterRow();
        SimpleFilterRow firstFilterRow = filterRowList.get(0);
        // 过滤条件左侧（即比较条件一）
        String fieldName = firstFilterRow.getFieldName();
        // Same entry-name extraction as in getEntryRowIndexRelation, so both sides need a dot.
        String fieldEntryName = fieldName.substring(0, fieldName.indexOf('.'));
        // 过滤条件右侧（即比较条件二）
        String valueName = firstFilterRow.getValue().get(0).getValue().toString();
        String valueEntryName = valueName.substring(0, valueName.indexOf('.'));

        Map<String, EntityType> allEntities = mainType.getAllEntities();

        for (int j = 0; j < decisionRuleList.size(); j++) {
            DecisionRule decisionRule = decisionRuleList.get(j);
            String ruleScript = decisionRule.getRule().getScript();
            if (ruleScript == null || ruleScript.isEmpty()) {
                continue;
            }
            // Removing all spaces lets the later removal of the two paths leave only the operator
            // text.
            ruleScript = ruleScript.replaceAll(" ", "");
            // 将脚本中的函数替换为已计算的函数值
            if (!funcValueMap.isEmpty()) {
                // Function calls that were already computed are replaced by the text of their
                // value before variables are extracted.
                for (Map.Entry<String, Object> replaceEntry : funcValueMap.entrySet()) {
                    ruleScript = ruleScript.replace(replaceEntry.getKey(), replaceEntry.getValue().toString());
                }
            }
            // Only rules in which extractVariables finds exactly two variables for this entity are
            // analysed; any other count skips the rule.
            Set<String> fieldSet = ScriptFormIdHandler.extractVariables(ruleScript, new String[]{entity});
            if (2 != fieldSet.size()) {
                continue;
            }
            String fieldExpression = null;
            String fieldBelongEntry = null;
            String fieldProp = null;
            String valueExpression = null;
            String valueBelongEntry = null;
            String valueProp = null;
            int index = 0;
            // The first two elements in the set's iteration order become field and value. This
            // order does not matter for matching, because the entry check below accepts both
            // orientations.
            for (String expression : fieldSet) {
                if (index == 0) {
                    fieldExpression = expression;
                }
                if (index == 1) {
                    valueExpression = expression;
                }
                index++;
            }
            if (fieldExpression == null || valueExpression == null) {
                continue;
            }
            // 判定是否都是某个分录的字段
            String[] array = fieldExpression.split("\\.");
            // Paths need at least three segments, e.g. "bill.entry.qty". Segment 0 is skipped, the
            // last segment that is an EntryType wins, and everything after its first occurrence is
            // kept as the property, here "entry" and "qty".
            if (array.length > 2) {
                for (int i = 1; i < array.length; i++) {
                    String field = array[i];
                    if (allEntities.get(field) instanceof EntryType) {
                        fieldBelongEntry = field;
                        //获取当前字段及之后的
                        fieldProp = fieldExpression.substring(fieldExpression.indexOf(field) + field.length() + 1);
                    }
                }
            }
            array = valueExpression.split("\\.");
            if (array.length > 2) {
                for (int i = 1; i < array.length; i++) {
                    String field = array[i];
                    if (allEntities.get(field) instanceof EntryType) {
                        valueBelongEntry = field;
                        //获取当前字段及之后的
                        valueProp = valueExpression.substring(valueExpression.indexOf(field) + field.length() + 1);
                    }
                }
            }
            // Rules where either side is not inside an entry are skipped.
            if (fieldBelongEntry == null || valueBelongEntry == null) {
                continue;
            }
            // 获取比较符
            String comparisonSymbol = ruleScript.replace(fieldExpression, "").replace(valueExpression, "");

            for (CustomFuncEnum value : CustomFuncEnum.values()) {
                comparisonSymbol = comparisonSymbol.replace(value.getFuncName() + "()", "");
                if (value.getFuncName().equals(CustomFuncEnum.SUM_ENTRY.getFuncName()) && comparisonSymbol.contains(value.getFuncName()) ) {
                    comparisonSymbol = comparisonSymbol.replace(value.getFuncName()+"(", "");
                    comparisonSymbol = comparisonSymbol.replaceAll(",\\d+\\)", "");
                }
            }
            // Operator text unknown to IDICompareType gives null, and the rule is skipped.
            IDICompareType idiCompareType = IDICompareType.typeToCompareType(comparisonSymbol);
            if (idiCompareType == null) {
                continue;
            }
            // The rule keeps its orientation when the field path lies in the field entry and the
            // value path in the value entry, and is swapped when the two are reversed. Rules on
            // any other pair of entries are dropped.
            if (fieldBelongEntry.equals(fieldEntryName) && valueBelongEntry.equals(valueEntryName)) {
                DecisionRuleAnalysisDTO ruleAnalysisDTO =
                        new DecisionRuleAnalysisDTO(ruleScript, idiCompareType, fieldBelongEntry, fieldProp,
                                valueBelongEntry, valueProp, j);
                matchRules.add(ruleAnalysisDTO);
            } else if (fieldBelongEntry.equals(valueEntryName) && valueBelongEntry.equals(fieldEntryName)) {
                DecisionRuleAnalysisDTO ruleAnalysisDTO =
                        new DecisionRuleAnalysisDTO(ruleScript, idiCompareType, valueBelongEntry, valueProp,
                                fieldBelongEntry, fieldProp, j);
                matchRules.add(ruleAnalysisDTO);
            }
        }
        // The result follows decisionRuleList order and may be empty.
        return matchRules;
    }

}
