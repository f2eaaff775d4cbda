/*
 * Static helpers that put row indexes on entry references in rule scripts, find which entries a
 * script reaches, and pull custom function calls out of a script. Entry detection walks each
 * variable from ScriptFormIdHandler.extractVariables segment by segment over the entity metadata:
 * collection (entry) properties step into their row type, complex properties step into their
 * object type, and the first plain field ends the walk. Function extraction matches parentheses by
 * hand. It passes a four-slot array between extractCustomFunc, replaceStartIndexAndNewValue and
 * assembleArray: text before the call, the call, text after it, and the index to resume searching
 * from.
 */
package kd.data.idi.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.data.idi.engine.functions.CustomFuncEnum;
import kd.data.idi.engine.functions.CustomFuncSpecialDeal;
import kd.data.idi.engine.linkupbill.MulEntryValidator;

/**
 * 处理脚本中的分录下标
 */
public class ScriptUtils {

    /**
     * 根据实体和脚本设置分录，例如：orig_srccb_billobj.number，需要替换为：orig_srccb_billobj.billentry[2].number
     * 同时支持替换脚本中所有非明细主字段属性中存在分录字段的取值情况，例如orig_srccb_billobj.billentry.entry1
     *
     * @param mainType  主实体
     * @param script 需要替换的脚本
     * @param index  分录下标
     */
    public static String supportEntryProperty(DynamicObjectType mainType, String script, int index) {
        // Turns the int row index into its string form and defers to the string overload.
        return supportEntryPropertyStringIndex(mainType, script, String.valueOf(index));
    }

    /**
     * 传入的下标为string类型的数字
     */
    public static String supportEntryPropertyStringIndex(DynamicObjectType mainType, String script, String index) {
        // A null type or an empty script is returned as is; otherwise variables are extracted for
        // this type alone and handled in the two ways below.
        if (mainType == null || StringUtils.isEmpty(script)) {
            return script;
        }
        String mainVarName = mainType.getName() + "_billObj.";
        Set<String> vars = ScriptFormIdHandler.extractVariables(script, new String[]{mainType.getName()});
        // 分录属性
        Set<String> entryVars = new HashSet<>();
        // 1.收集分录，非分录内点取的分录数据，通过分录取值个数和表达式获取是否为动态对象，需要再script级别通过字段数量判断
        for (String var : vars) {
            String[] properties = var.split("\\.");
          // 如果的billObj开头，暂不考虑需要支持替换单级的情况
            if (var.startsWith(mainVarName)) {
                // Only paths with at least two segments after the prefix can pass through an
                // entry. So x_billObj.number is skipped, while x_billObj.billentry.qty is walked
                // from index 1, past the prefix segment.
                if (properties.length > 2) {
                    DynamicObjectType parentType = mainType;
                    for (int i = 1; i < properties.length; i++) {
                        DynamicProperty property = parentType.getProperty(properties[i]);
                        if (property instanceof DynamicCollectionProperty) {
                            // Every collection met on the path is recorded, so for
                            // x_billObj.billentry.subentry.qty both billentry and subentry are
                            // indexed in step 2.
                            entryVars.add(properties[i]);
                            parentType = ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType();
                        } else if (property instanceof DynamicComplexProperty) {
                            parentType = ((DynamicComplexProperty) property).getDynamicComplexPropertyType();
                        } else {
                            break;
                        }
                    }
                }
            } else {
                // Variables without the main prefix are walked from their first segment. Segments
                // the current type does not know are skipped but still kept in the path, so in
                // x.billentry.qty the path x.billentry is the one indexed.
                DynamicObjectType parentType = mainType;
                StringBuilder prefix = new StringBuilder();
                for (String prop : properties) {
                    prefix.append(prefix.length() == 0 ? "" : ".").append(prop);
                    DynamicProperty property = parentType.getProperty(prop);
                    if (property == null) {
                        continue;
                    }
                    if (property instanceof DynamicCollectionProperty) {
                        // 当前为分录，不通过根级去判断是分录还是其他对象的分录，直接需要进行分录下标替换
                        String entryPath = prefix.toString();
                        // The path is indexed in the script at once. The lookahead refuses a
                        // following word character or [, so a longer name or an already indexed
                        // path is not changed. With index 2, x.billentry.qty becomes
                        // x.billentry[2].qty.
                        script = script.replaceAll(Pattern.quote(entryPath) + "(?![\\w\\[])",
                            Matcher.quoteReplacement(entryPath + "[" + index + "]"));
                        break;
                    } else if (property instanceof DynamicComplexProperty) {
                        parentType = ((DynamicComplexProperty) property).getDynamicComplexPropertyType();
                    } else { // 其他的，分录行的结束
                        break;
                    }
                }
            }
        }
        // 2.替换脚本
        for (String entryVar : entryVars) {
          // entry.itementry 如果字符串仅包括一次的itementry，不进行替换，避免误替换
            script = script.replaceAll("\\." + entryVar + "\\.", "\\." + entryVar + "\\[" + index + "\\]" + "\\.");
        }
        return script;
    }

    // 用于从包含一级分录和多级分录的数据模型中识别出不同层级分录，返回分录的实际number
    public static  Set<String> getEntries(MainEntityType mainType, String script, String[] billTypes) {
        // Runs the same walk as step 1 of supportEntryPropertyStringIndex but only collects. The
        // result holds every collection name, at any depth, on paths starting with the main
        // prefix; variables are extracted for all given bill types, yet only this type's prefix is
        // examined.
        String mainVarName = mainType.getName() + "_billObj.";
        Set<String> vars = ScriptFormIdHandler.extractVariables(script, billTypes);
        // 分录属性
        Set<String> entryVars = new HashSet<>();
        // 1.收集分录，非分录内点取的分录数据，通过分录取值个数和表达式获取是否为动态对象，需要再script级别通过字段数量判断
        for (String var : vars) {
            // 只对billObj开头的进行拆解
            if (var.startsWith(mainVarName)) {
                String[] properties = var.split("\\.");
                if (properties.length > 2) {
                    DynamicObjectType parentType = mainType;
                    for (int i = 1; i < properties.length; i++) {
                        DynamicProperty property = parentType.getProperty(properties[i]);
                        if (property instanceof DynamicCollectionProperty) {
                            entryVars.add(properties[i]);
                            parentType = ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType();
                        } else if (property instanceof DynamicComplexProperty) {
                            parentType = ((DynamicComplexProperty) property).getDynamicComplexPropertyType();
                        } else {
                            break;
                        }
                    }
                }
            }
        }
        return  entryVars;
    }

    /**
     * 用于从包含一级分录和多级分录的数据模型中识别出不同层级分录，最终只要最低级的分录
     *
     * @param mainType  主实体
     * @param script  需要收集数据的表达式
     * @param billTypes  实体
     * @return  返回分录的实际number
     */
    public static Set<String> getLeastLevelEntries(MainEntityType mainType, String script, String[] billTypes) {
        // Like getEntries, but only EntryProp properties count, and only the last one on each path
        // is kept, provided it is a key of getAllEntities. So x_billObj.billentry.subentry.qty
        // yields subentry alone, and a path that ends before any entry yields nothing.
        String mainVarName = mainType.getName() + "_billObj.";
        Set<String> entryKeySet = mainType.getAllEntities().keySet();
        Set<String> vars = ScriptFormIdHandler.extractVariables(script, billTypes);
        // 分录属性
        Set<String> entryVars = new HashSet<>();
        // 1.收集分录，非分录内点取的分录数据，通过分录取值个数和表达式获取是否为动态对象，需要再script级别通过字段数量判断
        for (String var : vars) {
            // 只对billObj开头的进行拆解
            if (var.startsWith(mainVarName)) {
                String[] properties = var.split("\\.");
                if (properties.length > 2) {
                    DynamicObjectType parentType = mainType;
                    String entryNumber = null;
                    for (int i = 1; i < properties.length; i++) {
                        DynamicProperty property = parentType.getProperty(properties[i]);
                        if (property instanceof EntryProp) {
                            entryNumber = properties[i];
                            parentType = ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType();
                        } else if (property instanceof DynamicComplexProperty) {
                            parentType = ((DynamicComplexProperty) property).getDynamicComplexPropertyType();
                        } else {
                            break;
                        }
                    }
                    // 如果分录号不为空且在实体的分录号集合中
                    if (StringUtils.isNotEmpty(entryNumber) && entryKeySet.contains(entryNumber)) {
                        entryVars.add(entryNumber);
                    }
                }
            }
        }
        return  entryVars;
    }

    /**
     * 设置entryIndex，用于替换脚本中的分录下标
     *
     * @param script  需要替换的脚本
     * @param billType  脚本中主实体
     * @param entryVars  脚本中包含的分录集合
     * @param index  分录下标
     */
    public static String setEntryIndex(String script, String billType, Set<String> entryVars, int index) {
        // Indexes only entries written directly after the main prefix. With billType ap, entry
        // billentry and index 0, ap_billObj.billentry.qty becomes ap_billObj.billentry[0].qty,
        // while a nested subentry in ap_billObj.billentry.subentry.qty gets no index.
        String mainVarName = billType + "_billObj.";
        for (String entryVar : entryVars) {
            // orig_srccb_billobj.billentry.glbizinfoentry.XXX替换为orig_srccb_billobj.billentry.glbizinfoentry[0].XXX
            script = script.replaceAll(mainVarName + entryVar + "\\.", mainVarName + entryVar + "\\[" + index + "\\]" + "\\.");
        }
        return script;
    }

    /**
     * 设置entryIndex，用于替换脚本中的分录下标
     *
     * @param script  需要替换的脚本
     * @param billType  脚本中主实体
     * @param entryName  分录名
     * @param index  分录下标
     * @param needProcessSelf  是否需要处理targetisself_前缀的脚本
     */
    public static String setEntryIndexSingle(String script, String billType, String entryName, String index, boolean needProcessSelf) {
        String mainVarName = billType + "_billObj.";
        if (needProcessSelf) {
            String selfVarName = "targetisself_" + billType + "_billObj.";
            // targetisself前缀的脚本中单据标识不能含有.，当前匹配分录下的targetisself_xxx_billobj.字段后，后续没有属性扩展时，直接替换
            String replaceSelfVarName = "targetisself_" + billType + "_billObj#.";
            // Inserting # after _billObj hides targetisself_<billType>_billObj. references, which
            // contain the plain pattern as a substring and would otherwise be indexed too. The #
            // is removed again afterwards, so only plain references get the index.
            String replaceScript = script.replaceAll(selfVarName, replaceSelfVarName);
            String srcReplaceScript = replaceScript.replaceAll(mainVarName + entryName + "\\" + ".", mainVarName + entryName + "\\[" + index + "\\]" + "\\.");
            return srcReplaceScript.replaceAll(replaceSelfVarName, selfVarName);
        }
        // Without the masking, both plain and targetisself_ references to the entry are indexed.
        return script.replaceAll(mainVarName + entryName + "\\" + ".", mainVarName + entryName + "\\[" + index + "\\]" + "\\.");
    }

    /**
     * 设置脚本中的分录和下标（分录下的子分录）
     *
     * @param script  需要替换的脚本
     * @param billType  脚本中主实体
     * @param entryName  分录名
     * @param index  分录下标
     * @param subEntryName  子分录名
     * @param subEntryIndex  子分录下标
     * @param needProcessSelf  是否需要处理targetisself_前缀的脚本
     */
    public static String setSubEntryIndexSingle(String script, String billType, String entryName, String index, String subEntryName, String subEntryIndex, boolean needProcessSelf) {
        String mainVarName = billType + "_billObj.";
        if (needProcessSelf) {
            String selfVarName = "targetisself_" + billType + "_billObj.";
            // targetisself前缀的脚本中单据标识不能含有.，当前匹配分录下的targetisself_xxx_billobj.字段后，后续没有属性扩展时，直接替换
            String replaceSelfVarName = "targetisself_" + billType + "_billObj#.";
            String replaceScript = script.replaceAll(selfVarName, replaceSelfVarName);
            // Matches only an entry already indexed with the given index, so setEntryIndexSingle
            // must run first. With index 1 and sub-index 3, ap_billObj.billentry[1].subentry.qty
            // becomes ap_billObj.billentry[1].subentry[3].qty; targetisself_ references are masked
            // as in setEntryIndexSingle.
            String srcReplaceScript = replaceScript.replaceAll(mainVarName + entryName + "\\[" + index + "\\]" + "\\." + subEntryName + "\\" + ".",
                mainVarName + entryName + "\\[" + index + "\\]" + "\\." + subEntryName + "\\[" + subEntryIndex + "\\]" + "\\.");
            return srcReplaceScript.replaceAll(replaceSelfVarName, selfVarName);
        }
        return script.replaceAll(mainVarName + entryName + "\\[" + index + "\\]" + "\\." + subEntryName + "\\" + ".",
            mainVarName + entryName + "\\[" + index + "\\]" + "\\." + subEntryName + "\\[" + subEntryIndex + "\\]" + "\\.");
    }

    /**
     * 将分录后描点的部分进行字符替换，将对应的分录或者多级分录进行index的选取
     * 一级分录
     * script =  orig_srccb_billobj.billentry.glbizinfoentry.autoto
     * 替换后：orig_srccb_billobj.billentry[xxx].glbizinfoentry[xxx].autoto
     */
    public static String replaceEntryIndex(String script, String firstEntry, int firstIndex, String secondEntry, int secondIndex) {
        // Entry names are matched anywhere they are followed by a dot, with no bill prefix
        // required, and the first name is replaced before the second.
        script = script.replaceAll(firstEntry + "\\" + ".", firstEntry + "\\[" + firstIndex + "\\]" + "\\.");
        script = script.replaceAll(secondEntry + "\\" + ".", secondEntry + "\\[" + secondIndex + "\\]" + "\\.");
        return script;
    }

    /**
     * 针对多级分录和一级分录，进行取值操作
     */
    public static MulEntryValidator getEntriesForValidate(MainEntityType mainType, String script, String[] billTypes, String billPrefix) {
        // 拼接单据前缀
        String scriptBillType = billPrefix + mainType.getName();
        // Variables start with the bill prefix plus the entity name. EXACT function arguments for
        // that prefixed type are gathered with their prefixes kept, so they can be compared with
        // whole variables and left out of the check.
        String mainVarName = scriptBillType + "_billObj.";
        MulEntryValidator mulEntryValidator = new MulEntryValidator(mainType);
        Set<String> vars = ScriptFormIdHandler.extractVariables(script, billTypes);
        // 处理精确匹配不再校验
        Set<String> billTypeSet = new HashSet<>(2);
        billTypeSet.add(scriptBillType);
        Map<String, Set<String>> exactFieldSet = ScriptUtils
            .extractCustomFuncFieldAll(script, CustomFuncEnum.EXACT.getFuncName(), billTypeSet, true, true);
        Set<String> excludeFieldSet = exactFieldSet.get(scriptBillType);
        for (String var : vars) {
            // 只对billObj开头的进行拆解
            if (var.startsWith(mainVarName)) {
                // 仅对多级分录且取值超过2层的情况做检查
                if (CollectionUtils.isEmpty(excludeFieldSet) || !excludeFieldSet.contains(var)) {
                    String[] properties = var.split("\\.");
                    if (properties.length > 2) {
                        DynamicObjectType parentType = mainType;
                        for (int i = 1; i < properties.length; i++) {
                            DynamicProperty property = parentType.getProperty(properties[i]);
                            // Every EntryProp met on a remaining path with more than two segments
                            // is handed to the validator. Complex properties are stepped through,
                            // and the first other property ends the walk.
                            if (property instanceof EntryProp) {
                                parentType = ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType();
                                mulEntryValidator.addEntry(property);
                            } else if (property instanceof DynamicComplexProperty) {
                                parentType = ((DynamicComplexProperty) property).getDynamicComplexPropertyType();
                            } else {
                                break;
                            }
                        }
                    }
                }
            }
        }
        return mulEntryValidator;
    }

    /**
     * 检查源单到目标单脚本中的分录数量是否不超过2个
     */
    public static boolean checkEntryCountByRule(String sourceNumber, String targetNumber, String originRuleScript) {
        // Resolves the target entity's metadata by number and defers to the entity overload.
        return checkEntryCountByRule(sourceNumber, EntityMetadataCache.getDataEntityType(targetNumber), originRuleScript);
    }

    /**
     * 检查源单到目标单脚本中的分录数量是否不超过2个
     */
    public static boolean checkEntryCountByRule(String sourceNumber, MainEntityType targetEntity, String originRuleScript) {
        // Custom function calls are first replaced by 0, so fields used only inside such calls do
        // not count toward the limit.
        String ruleScript = replaceCustomFuncOfScript(originRuleScript);
        MainEntityType sourceEntity = EntityMetadataCache.getDataEntityType(sourceNumber);
        String targetNumber = targetEntity.getName();
        // 统计带分录的数量
        if (targetNumber == null || targetNumber.equals(sourceNumber)) {
            String[] billTypes = new String[] {sourceNumber};
            Set<String> sourceEntrySet = getLeastLevelEntries(sourceEntity, ruleScript, billTypes);
            return sourceEntrySet.size() <= 2;
        } else {
            String[] billTypes = new String[] {sourceNumber, targetNumber};
            Set<String> sourceEntrySet = getLeastLevelEntries(sourceEntity, ruleScript, billTypes);
            Set<String> targetEntrySet = getLeastLevelEntries(targetEntity, ruleScript, billTypes);
            return sourceEntrySet.size() + targetEntrySet.size() <= 2;
        }
    }

    /**
     * For every custom function except DATE_DIFF_UNIT, this repeatedly finds the next call of that
     * name and records its full text in the order found. After each find, the call in the working
     * script is swapped for the text inside its parentheses, and the resume index is shifted by
     * the length change, so searching continues just past the substituted text.
     */
    public static List<String> getCustomFuncOfScript(String originRuleScript) {
        String ruleScript = originRuleScript;
        List<String> result = new ArrayList<>(1);
        for (CustomFuncEnum funcEnum : CustomFuncEnum.values()) {
            // 日期差单位函数不做提取
            if (funcEnum == CustomFuncEnum.DATE_DIFF_UNIT) {
                continue;
            }
            String regex = funcEnum.getFuncName();
            String[] extractCustomAns = new String[4];
            extractCustomAns[3] = "0";
            while (extractCustomAns[3] != null) {
                extractCustomAns = extractCustomFunc(ruleScript, regex, Integer.parseInt(extractCustomAns[3]));
                if (extractCustomAns[1] == null) {
                    break;
                }
                String content = extractCustomAns[1];
                result.add(content);
                // 用函数括号内的内容替换整个函数，继续匹配内层函数
                String innerContent = content.substring(regex.length(), content.length() - 1).trim().substring(1);
                replaceStartIndexAndNewValue(innerContent, extractCustomAns);
                ruleScript = assembleArray(extractCustomAns);
            }
        }
        return result;
    }

    public static String replaceCustomFuncOfScript(String originRuleScript) {
        return replaceCustomFuncOfScript(getCustomFuncOfScript(originRuleScript), originRuleScript);
    }

    public static String replaceCustomFuncOfScript(List<String> customFuncOfScriptList, String originRuleScript) {
        String replaceScript = originRuleScript;
        if (!customFuncOfScriptList.isEmpty()) {
            for (String customFuncScript : customFuncOfScriptList) {
                // String.replace is literal and replaces every occurrence, so a call text that
                // appears several times becomes 0 everywhere. Calls are replaced in the order
                // getCustomFuncOfScript found them.
                replaceScript = replaceScript.replace(customFuncScript, "0");
            }
        }
        return replaceScript;
    }

    /**
     * 出现多个分录并存的情况下，获取到父级分录
     */
    public static String getFirstEntryNumber(String script, MainEntityType srcEntityType) {
        // Returns the first dot segment that is an entity of the type other than the main entity
        // and is followed by a segment that is not one. For a.billentry.subentry.qty it skips
        // billentry, whose next segment is subentry, and returns subentry; if no segment
        // qualifies, the result is an empty string.
        String[] scripts = script.split("\\.");
        Set<String> entityNumbers = srcEntityType.getAllEntities().keySet();
        entityNumbers.remove(srcEntityType.getName());
        for (int i = 0; i < scripts.length - 1; i++) {
            if (entityNumbers.contains(scripts[i]) && !entityNumbers.contains(scripts[i + 1])) {
                return scripts[i];
            }
        }
        return "";
    }

    /**
     * 一次匹配自定义函数
     */
    public static String[] extractCustomFunc(String script, String regex, int startIndex) {
        // Finds the first balanced call of the given name at or after startIndex; the name is
        // searched with indexOf, so it is taken literally, not as a regular expression. On success
        // the slots hold the text before the call, the call, the text after it and the index just
        // past the call; otherwise all four stay null.
        String[] ans = new String[4];
        String ansScript = null;
        int firstIndex = 0;
        int endIndex = 0;

        while (script.indexOf(regex, startIndex) != -1 && ansScript == null) {
            int i = script.indexOf(regex, startIndex);
            char[] charArray = script.toCharArray();
            int leftcount = 0;
            int preStartIndex = startIndex;
            for (int j = i + regex.length(); j < charArray.length; j++) {
                // Before the call opens, only spaces may follow the name; after the first (, the
                // depth counter tracks nesting until it returns to zero. For a+f (x.y) with name
                // f, the match is f (x.y), the prefix is a+ and the resume index is 9.
                if (leftcount != 0 || charArray[j] == ' ' || charArray[j] == '(') {
                    if (charArray[j] == '(') {
                        leftcount++;
                    } else if (charArray[j] == ')') {
                        leftcount--;
                        if (leftcount == 0) {
                            ansScript = script.substring(i, j + 1);
                            firstIndex = i;
                            endIndex = j + 1;
                            startIndex = j + 1;
                            break;
                        }
                    }
                    // Reaching the end while still unbalanced moves startIndex to the last
                    // character, so the next search starts there.
                    if (j == (charArray.length - 1)) {
                        startIndex = j;
                    }
                } else {
                    // 函数名后不是括号，从此处继续查找
                    startIndex = j;
                    break;
                }
            }
            // If the scan did not move startIndex, for example when the name ends the script, no
            // match is possible and the search stops instead of repeating.
            if (startIndex == preStartIndex) {
                break;
            }
        }

        if (ansScript != null) {
            ans[0] = script.substring(0, firstIndex);
            ans[1] = ansScript;
            ans[2] = script.substring(endIndex, script.length());
            ans[3] = String.valueOf(startIndex);
        }
        return ans;
    }


    /**
     * Rebuilds the script from the first three slots, skipping null ones and always ignoring the
     * resume index in slot 3.
     */
    public static String assembleArray(String[] extractCustomAns) {
        StringBuilder ans = new StringBuilder();
        int i = 0;
        for (String extractCustomAn : extractCustomAns) {
            if (extractCustomAn != null && i < 3) {
                ans.append(extractCustomAn);
            }
            i++;
        }
        return ans.toString();
    }

    /**
     * Puts newValue in the match slot and moves the resume index by the length change, never below
     * zero. A 15-character call replaced by 8 characters moves index 15 to 8.
     */
    public static void replaceStartIndexAndNewValue(String newValue, String[] extractCustomAns) {
        String oldValue = extractCustomAns[1];
        int startIndex = Integer.parseInt(extractCustomAns[3]);
        int newStartIndex = startIndex + newValue.length() - oldValue.length();
        newStartIndex = Math.max(newStartIndex, 0);
        extractCustomAns[3] = String.valueOf(newStartIndex);
        extractCustomAns[1] = newValue;
    }

    /**
     * Collects the first argument of every call of the named function in the unchanged script,
     * grouped by bill entity. Each call is stripped of spaces and passed through
     * CustomFuncSpecialDeal.specialDeal. The entity is the text before _billObj, with
     * targetisself_ removed unless needTargetSelf is set, and calls for entities outside a
     * non-empty billTypeSet are skipped.
     */
    public static Map<String, Set<String>> extractCustomFuncFieldAll(String script, String regex, Set<String> billTypeSet, boolean needTargetSelf, boolean needPrefix) {
        String[] extractCustomAns = new String[4];
        extractCustomAns[3] = "0";
        Map<String, Set<String>> fieldMap = new HashMap<>(3);
        while (extractCustomAns[3] != null) {
            extractCustomAns = ScriptUtils.extractCustomFunc(script, regex, Integer.parseInt(extractCustomAns[3]));
            if (extractCustomAns[1] == null) {
                break;
            }
            String beforeSpecialDealScript = extractCustomAns[1];
            String funcStr = CustomFuncSpecialDeal.specialDeal(beforeSpecialDealScript.replace(" ", ""));
            // Drops the last character and every occurrence of the name followed by (, leaving the
            // argument list.
            String funcInnerStr = funcStr.substring(0, funcStr.length() - 1).replace(regex + "(", "");
            if (funcInnerStr.indexOf("_billObj") > -1) {
                String billEntity = funcInnerStr.substring(0, funcInnerStr.indexOf("_billObj"));
                String realBillEntry = needTargetSelf ? billEntity : billEntity.replaceAll("targetisself_", "");
                // 指定了单据类型时，需要校验billType
                if (!CollectionUtils.isEmpty(billTypeSet) && !billTypeSet.contains(realBillEntry)) {
                    continue;
                }
                String[] split = funcInnerStr.split(",");
                String field = split[0].trim();
                if (StringUtils.isNotEmpty(field)) {
                    // With needPrefix the field stays ap_billObj.qty; without it, everything up to
                    // the first dot is cut, giving qty.
                    String fullField = needPrefix ? field : field.substring(field.indexOf(".") + 1);
                    fieldMap.computeIfAbsent(realBillEntry, k -> new HashSet<>(3)).add(fullField);
                }
            } else {
                // Arguments that name no bill object are grouped under the null key, which HashMap
                // allows.
                fieldMap.computeIfAbsent(null, k -> new HashSet<>(3))
                    .add(funcInnerStr.split(",")[0].trim());
            }
        }
        return fieldMap;
    }
}
