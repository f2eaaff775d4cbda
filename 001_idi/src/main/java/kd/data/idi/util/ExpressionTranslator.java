/*
 * Turns a condition's structured filter rows and its free-text expression into one script string
 * and a readable description, and stores both back on the IDICondition. Filter rows go one of two
 * ways. They go through ScriptBuilder against an entity type, or, when attachment fields are
 * involved, through getAttachmentScripts, which emits contains/equals/isNull calls on field codes.
 * The expression is then appended, joined to the rows with &&. tranExpression builds the
 * expression's description by swapping each variable code for the text of its node in a field
 * tree. The class keeps no state between calls.
 */
package kd.data.idi.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.data.idi.data.IDICondition;
import kd.data.idi.engine.ScriptBuilder;
import kd.data.idi.engine.ScriptFormIdHandler;
import kd.data.idi.engine.attachment.AITemplate;
import kd.data.idi.engine.attachment.AttachmentField;

/**
 * 条件公式转译器
 */
public class ExpressionTranslator {

    /**
     * Variant that receives the attachment fields as JSON and the field tree as a JSON string.
     * onlyAttachmentFileName must be null or a Boolean, because it is cast directly. When the
     * condition has neither rows nor an expression, both script and description end up empty.
     */
    public static void tranFilterCondition(IDICondition formulaObj, String targetEntityNumber, String sourceEntityNumber,
                                           String attachmentJson, Object onlyAttachmentFileName,boolean targetSelf, String fieldTreeRootNode) {
        if (formulaObj == null) {
            return;
        }
        StringBuilder script = new StringBuilder();
        StringBuilder scriptDesc = new StringBuilder();
        boolean hasExpression = StringUtils.isNotEmpty(formulaObj.getExpression());
        boolean hasFilterCondition = false;
        // Filter rows are only considered when a target entity is given; otherwise only the
        // expression contributes.
        if (StringUtils.isNotEmpty(targetEntityNumber)) {
            FilterCondition filterCondition = formulaObj.getFilterCondition();
            if (filterCondition != null && filterCondition.getFilterRow().size() > 0) {
                ScriptBuilder.ValueAndDesc buildScripts;
                // The entity path is used only when there is no attachment JSON and the
                // file-name-only flag is not true. Otherwise the rows are read as attachment rows,
                // with template ids (not numbers) in field prefixes.
                if (!StringUtils.isNotEmpty(attachmentJson) && (onlyAttachmentFileName == null || !(boolean) onlyAttachmentFileName)) {
                    MainEntityType mainType = EntityMetadataCache.getDataEntityType(targetEntityNumber);
                    ScriptBuilder scriptBuilder = new ScriptBuilder(mainType, filterCondition);
                    // A target that is the record itself gets its field references prefixed with
                    // "targetisself_".
                    if (targetSelf){
                        scriptBuilder.setBillPrefix("targetisself_");
                    }
                    buildScripts = scriptBuilder.buildScript();
                } else {
                    buildScripts = getAttachmentScripts(filterCondition.getFilterRow(), attachmentJson,false);
                }
                if (StringUtils.isNotEmpty(buildScripts.getValue())) {
                    hasFilterCondition = true;
                    // The parentheses keep the row logic grouped ahead of the &&. For example,
                    // rows "a == 1 || b == 2" with expression "c > 0" give "(a == 1 || b == 2) &&
                    // (c > 0)".
                    if (hasExpression) {
                        script.append('(');
                    }
                    script.append(buildScripts.getValue());
                    if (hasExpression) {
                        script.append(')');
                    }
                    scriptDesc.append(buildScripts.getDesc());
                }
            }
        }
        // The raw expression goes into the script unchanged; only the description is translated
        // into field captions.
        if (hasExpression) {
            if (hasFilterCondition) {
                script.append(" && (");
                scriptDesc.append(ResManager.loadKDString(" 且 ", "IDIConditionEdit_2", "data-idi-formplugin"));
            }
            script.append(formulaObj.getExpression());
            String tranExpr = tranExpression(formulaObj.getExpression(), sourceEntityNumber, targetEntityNumber, fieldTreeRootNode);
            scriptDesc.append(tranExpr);
            if (hasFilterCondition) {
                script.append(')');
            }
        }
        // Both values are overwritten on every non-null call, even with empty strings, so stale
        // script text never survives.
        formulaObj.setScript(script.toString());
        formulaObj.setExprTran(scriptDesc.toString());
    }

    /**
     * Delegates with userTemplateNumber and isFromAiAttachment both false: template ids are used
     * in prefixes, and attachment rows go through the string builder.
     */
    public static void tranFilterCondition(IDICondition formulaObj, String targetEntityNumber, String sourceEntityNumber,
                                           Map<AITemplate, List<AttachmentField>> fieldClassifyMap, Object onlyAttachmentFileName,boolean targetSelf, TreeNode rootNode) {
        tranFilterCondition(formulaObj,targetEntityNumber,sourceEntityNumber,fieldClassifyMap,onlyAttachmentFileName,targetSelf,rootNode,false,false);
    }
    
    /**
     * Same assembly as the JSON overload, but the attachment fields arrive as a map and the field
     * tree as a TreeNode. The attachment path is taken when the map has entries or the
     * file-name-only flag is true, whatever targetSelf says.
     */
    public static void tranFilterCondition(IDICondition formulaObj, String targetEntityNumber, String sourceEntityNumber,
                                           Map<AITemplate, List<AttachmentField>> fieldClassifyMap, Object onlyAttachmentFileName,boolean targetSelf, TreeNode rootNode,
                                           boolean userTemplateNumber,boolean isFromAiAttachment) {
        if (formulaObj == null) {
            return;
        }
        StringBuilder script = new StringBuilder();
        StringBuilder scriptDesc = new StringBuilder();
        boolean hasExpression = StringUtils.isNotEmpty(formulaObj.getExpression());
        boolean hasFilterCondition = false;
        if (StringUtils.isNotEmpty(targetEntityNumber)) {
            FilterCondition filterCondition = formulaObj.getFilterCondition();
            if (filterCondition != null && filterCondition.getFilterRow().size() > 0) {
                ScriptBuilder.ValueAndDesc buildScripts;
                if ((fieldClassifyMap != null && !fieldClassifyMap.isEmpty()) || (onlyAttachmentFileName != null && (boolean) onlyAttachmentFileName)) {
                    // Rows are handed to ScriptBuilder against an entity type built from the
                    // attachment fields instead of the string builder below. No bill prefix is set
                    // on this path.
                    if(isFromAiAttachment){
                        MainEntityType mainType = AttachmentFieldHelper.createAttachmentEntityType(fieldClassifyMap);
                        ScriptBuilder scriptBuilder = new ScriptBuilder(mainType, filterCondition);
                        buildScripts = scriptBuilder.buildScript();
                    }
                    else{
                        buildScripts = getAttachmentScripts(filterCondition.getFilterRow(), fieldClassifyMap,userTemplateNumber);
                    }
                } else {
                    // Plain entity path: the target entity's metadata resolves the row fields.
                    MainEntityType mainType = EntityMetadataCache.getDataEntityType(targetEntityNumber);
                    ScriptBuilder scriptBuilder = new ScriptBuilder(mainType, filterCondition);
                    if (targetSelf){
                        scriptBuilder.setBillPrefix("targetisself_");
                    }
                    buildScripts = scriptBuilder.buildScript();
                }
                // A builder result with an empty value leaves hasFilterCondition false, so the
                // expression is then emitted bare, with no parentheses or joiner.
                if (StringUtils.isNotEmpty(buildScripts.getValue())) {
                    hasFilterCondition = true;
                    if (hasExpression) {
                        script.append('(');
                    }
                    script.append(buildScripts.getValue());
                    if (hasExpression) {
                        script.append(')');
                    }
                    scriptDesc.append(buildScripts.getDesc());
                }
            }
        }
        // Mirrors the first overload, including the localized "and" label between the two
        // description parts.
        if (hasExpression) {
            if (hasFilterCondition) {
                script.append(" && (");
                scriptDesc.append(ResManager.loadKDString(" 且 ", "IDIConditionEdit_2", "data-idi-formplugin"));
            }
            script.append(formulaObj.getExpression());
            String tranExpr = tranExpression(formulaObj.getExpression(), sourceEntityNumber, targetEntityNumber, rootNode);
            scriptDesc.append(tranExpr);
            if (hasFilterCondition) {
                script.append(')');
            }
        }
        formulaObj.setScript(script.toString());
        formulaObj.setExprTran(scriptDesc.toString());
    }

    /**
     * 获取附件字段的脚本和文本描述
     *
     * @param filterRow      基础条件行
     * @param fieldClassifyMap 字段分类
     * @param userTemplateNumber 是否使用模板编码
     * @return 脚本和文本描述
     */
    private static ScriptBuilder.ValueAndDesc getAttachmentScripts(List<SimpleFilterRow> filterRow, Map<AITemplate, List<AttachmentField>> fieldClassifyMap,boolean userTemplateNumber) {
        // Labels for the six comparisons this builder emits, keyed by the compare-type id stored
        // on each row.
        Map<String, String> attachmentCompareType = new HashMap<>(6);
        attachmentCompareType.put(CompareTypeEnum.EQUAL.getId(), ResManager.loadKDString("等于", "IDIConditionEdit_3", "data-idi-formplugin"));
        attachmentCompareType.put(CompareTypeEnum.NOTEQUAL.getId(), ResManager.loadKDString("不等于", "IDIConditionEdit_4", "data-idi-formplugin"));
        attachmentCompareType.put(CompareTypeEnum.LIKE.getId(), ResManager.loadKDString("包含", "IDIConditionEdit_5", "data-idi-formplugin"));
        attachmentCompareType.put(CompareTypeEnum.NOTLIKE.getId(), ResManager.loadKDString("不包含", "IDIConditionEdit_6", "data-idi-formplugin"));
        attachmentCompareType.put(CompareTypeEnum.ISNULL.getId(), ResManager.loadKDString("为空", "IDIConditionEdit_7", "data-idi-formplugin"));
        attachmentCompareType.put(CompareTypeEnum.ISNOTNULL.getId(), ResManager.loadKDString("不为空", "IDIConditionEdit_8", "data-idi-formplugin"));
        // Row logic code "0" joins with && and "1" with ||; the second tuple item is the label
        // used in the description.
        Map<String, Tuple<String, String>> attachmentLogic = new HashMap<>(2);
        attachmentLogic.put("0", Tuple.create("&&", ResManager.loadKDString("且", "IDIConditionEdit_9", "data-idi-formplugin")));
        attachmentLogic.put("1", Tuple.create("||", ResManager.loadKDString("或", "IDIConditionEdit_10", "data-idi-formplugin")));
        
        // 字段编码和名称映射
        Map<String, String> attachmentFieldAndName = new HashMap<>(16);
        // With no fields (no JSON, or file-name-only mode) the file name field "filename" is the
        // only one that gets a display name.
        if (fieldClassifyMap == null || fieldClassifyMap.isEmpty()) {
            attachmentFieldAndName.put("filename",ResManager.loadKDString("附件名称","IDIFieldListFormPlugin_0","data-idi-formplugin"));
        }
        
        if (fieldClassifyMap != null && !fieldClassifyMap.isEmpty()) {
            fieldClassifyMap.forEach((templateData, fields) -> {
                // The key is the template prefix plus the field's full name, so row field names
                // must carry the same prefix. userTemplateNumber picks the template number or the
                // template id for that prefix.
                String templatePrefix = userTemplateNumber ? IDIStringUtils.templatePrefix(templateData.getNumber()) : IDIStringUtils.templatePrefix(templateData.getId());
                for (AttachmentField attachmentField : fields) {
                    attachmentFieldAndName.put(templatePrefix + attachmentField.getFullName(), new LocaleString(attachmentField.getFullDisplayName()).toString());
                }
            });
        }
        
        // These two builders only collect bracket text, so their lengths can be compared after the
        // loop.
        StringBuilder leftBracketCount = new StringBuilder();
        StringBuilder rightBracketCount = new StringBuilder();
        StringBuilder valueBuilder = new StringBuilder();
        StringBuilder descBuilder = new StringBuilder();
        
        // Each row emits its left bracket, comparison and right bracket, then the logic operator
        // unless it is the last row. For example, rows (filename LIKE inv, logic "1") and
        // (filename ISNULL) give `filename.contains("inv") || isNull(filename) ` with a trailing
        // space.
        for (int i = 0; i < filterRow.size(); i++) {
            SimpleFilterRow simpleFilterRow = filterRow.get(i);
            String fieldName = simpleFilterRow.getFieldName();
            // Row numbers in the messages are 1-based.
            if (StringUtils.isEmpty(fieldName)) {
                throw new KDBizException(String.format(ResManager.loadKDString("请填写基础条件第%d行字段。", "IDIConditionEdit_11", "data-idi-formplugin"), i + 1));
            }
            String compareType = simpleFilterRow.getCompareType();
            List<FilterValue> valueList = simpleFilterRow.getValue();
            // Only the first value is used. A null list, an empty list or a null first value all
            // become "".
            String inputValue = valueList == null || valueList.isEmpty() || valueList.get(0).getValue() == null ? "" : valueList.get(0).getValue().toString();// 附件字段只支持单值
            // An empty value is allowed only for the two null checks. The escaping that follows
            // doubles backslashes before it escapes quotes; in the reverse order, the backslash
            // added before a quote would be doubled again. For example, a"b\ becomes a\"b\\.
            if (!CompareTypeEnum.ISNULL.getId().equals(compareType) && !CompareTypeEnum.ISNOTNULL.getId().equals(compareType) && StringUtils.isEmpty(inputValue)) {
                throw new KDBizException(String.format(ResManager.loadKDString("请填写基础条件第%d行值。", "IDIConditionEdit_12", "data-idi-formplugin"), i + 1));
            }
            // 转义后再放入脚本字符串字面量，避免引号破坏脚本
            String scriptValue = inputValue.replace("\\", "\\\\").replace("\"", "\\\"");
            
            // Null or empty brackets become "" so nothing is printed for them.
            String leftBracket = StringUtils.isEmpty(simpleFilterRow.getLeftBracket()) ? "" : simpleFilterRow.getLeftBracket();
            String rightBracket = StringUtils.isEmpty(simpleFilterRow.getRightBracket()) ? "" : simpleFilterRow.getRightBracket();
            String logic = simpleFilterRow.getLogic();
            valueBuilder.append(leftBracket);
            leftBracketCount.append(leftBracket);
            descBuilder.append(leftBracket);
            CompareTypeEnum compareTypeEnum = CompareTypeEnum.createCompareTypeEnum(compareType);
            String fieldNameDesc = attachmentFieldAndName.get(fieldName);
            String compareDesc = attachmentCompareType.get(compareType);
            // The NOT variants prefix "!" to the positive call. The value is always emitted as a
            // quoted string literal after the field code.
            switch (compareTypeEnum) {
                case LIKE:
                    valueBuilder.append(fieldName).append(".contains(").append("\"").append(scriptValue).append("\")");
                    descBuilder.append(fieldNameDesc).append(" ").append(compareDesc).append(" ").append(inputValue);
                    break;
                case NOTLIKE:
                    valueBuilder.append("!").append(fieldName).append(".contains(").append("\"").append(scriptValue).append("\")");
                    descBuilder.append(fieldNameDesc).append(" ").append(compareDesc).append(" ").append(inputValue);
                    break;
                case EQUAL:
                    valueBuilder.append(fieldName).append(".equals(").append("\"").append(scriptValue).append("\")");
                    descBuilder.append(fieldNameDesc).append(" ").append(compareDesc).append(" ").append(inputValue);
                    break;
                case NOTEQUAL:
                    valueBuilder.append("!").append(fieldName).append(".equals(").append("\"").append(scriptValue).append("\")");
                    descBuilder.append(fieldNameDesc).append(" ").append(compareDesc).append(" ").append(inputValue);
                    break;
                case ISNULL:
                    valueBuilder.append(String.format("isNull(%s)", fieldName));
                    descBuilder.append(fieldNameDesc).append(" ").append(compareDesc);
                    break;
                case ISNOTNULL:
                    valueBuilder.append(String.format("!isNull(%s)", fieldName));
                    descBuilder.append(fieldNameDesc).append(" ").append(compareDesc);
                    break;
                // Any other compare type adds no comparison text, only its brackets and logic.
                default:
                    break;
            }
            valueBuilder.append(rightBracket).append(" ");
            descBuilder.append(rightBracket).append(" ");
            rightBracketCount.append(rightBracket);
            // The last row's logic is never emitted, so the script never ends with a dangling
            // operator. An unknown logic code adds no operator at all.
            Tuple<String, String> logicTuple = attachmentLogic.get(logic);
            if (logicTuple != null && i < filterRow.size() - 1) {
                valueBuilder.append(logicTuple.item1).append(" ");
                descBuilder.append(logicTuple.item2).append(" ");
            }
        }
        // Only the total number of bracket characters is compared. A "(" on row 1 and a ")" on row
        // 2 pass, and so does any other arrangement with equal counts.
        if (leftBracketCount.length() != rightBracketCount.length()) {
            throw new KDBizException(ResManager.loadKDString("左括号与右括号不匹配，请重新设置。", "ScriptBuilder_0", "data-idi-core"));
        }
        // The value and the description are returned together so callers can store both.
        ScriptBuilder.ValueAndDesc resultScript = new ScriptBuilder.ValueAndDesc();
        resultScript.setValue(valueBuilder.toString());
        resultScript.setDesc(descBuilder.toString());
        return resultScript;
    }
    
    /**
     * fastjson's TypeReference keeps the generic map type when parsing. Null or empty JSON leaves
     * the map null, which makes "filename" the only named field.
     */
    private static ScriptBuilder.ValueAndDesc getAttachmentScripts(List<SimpleFilterRow> filterRow, String attachmentJson, boolean userTemplateNumber) {
        Map<AITemplate, List<AttachmentField>> fieldClassifyMap = null;
        if (attachmentJson != null && !attachmentJson.isEmpty()) {
            fieldClassifyMap = JSON.parseObject(attachmentJson, new TypeReference<Map<AITemplate, List<AttachmentField>>>() {
            });
        }
        return getAttachmentScripts(filterRow, fieldClassifyMap,userTemplateNumber);
    }

    /**
     * 转译表达式，将变量替换为业务名称
     *
     * @param expression 表达式
     * @param sourceNumber 源单据编号
     * @param targetNumber 目标单据编号
     * @param fieldTreeRootNode 字段树根节点
     * @return 转译后的表达式
     */
    public static String tranExpression(String expression, String sourceNumber, String targetNumber, String fieldTreeRootNode) {
        // Blank tree JSON yields an empty tree, so every caption falls back to the raw variable
        // code.
        TreeNode rootNode = new TreeNode();
        if (StringUtils.isNotBlank(fieldTreeRootNode)) {
            rootNode = SerializationUtils.fromJsonString(fieldTreeRootNode, TreeNode.class);
        }
        return tranExpression(expression, sourceNumber, targetNumber, rootNode);
    }

    /**
     * targetNumber must be non-null because equals is called on it. The source form id is added to
     * the variable search only when it differs from the target.
     */
    public static String tranExpression(String expression, String sourceNumber, String targetNumber, TreeNode rootNode) {
        // A blank expression gives "" rather than null.
        if (StringUtils.isBlank(expression)) {
            return "";
        }
        String expressionDesc = expression;
        // 替换变量
        Set<String> vars = ScriptFormIdHandler.extractVariables(expression, targetNumber.equals(sourceNumber) ? new String[] {targetNumber} : new String[] {targetNumber, sourceNumber});
        // An expression with no recognised variables is returned exactly as given.
        if (vars.isEmpty()) {
            return expressionDesc;
        }
        // A null tree is replaced by an empty one so the lookups below still run; every variable
        // then keeps its code as its caption.
        if (rootNode == null) {
            rootNode = new TreeNode();
        }
        List<String> orderVars = new ArrayList<>(vars);
        // Longest codes come first, with ties broken by reverse string order so the result is
        // deterministic. For "a.b" and "a.bc", replacing "a.bc" first stops the shorter code from
        // cutting into the longer one.
        orderVars.sort((o1, o2) -> {
            if (o1.length() > o2.length()) {
                return -1;
            } else if (o1.length() < o2.length()) {
                return 1;
            } else {
                return o2.compareTo(o1);
            }
        });
        // 先将变量替换成###index###，避免变量编码相互包含导致替换错误
        Map<String, String> tmpVariables = new HashMap<>(orderVars.size());
        // Placeholders are numbered from 1. The closing ### keeps ###1### from matching inside
        // ###12###.
        int i = 1;
        for (String var : orderVars) {
            String tempVariable = String.format("###%d###", i);
            String varCaption = var;
            // When the tree has a node for the code, its text becomes the caption; otherwise the
            // code itself is kept.
            TreeNode node = rootNode.getTreeNode(var, 5);
            if (node != null) {
                varCaption = node.getText();
            }
            tmpVariables.put(tempVariable, varCaption);
            // Swapping in placeholders rather than captions stops a caption that contains another
            // variable's code from being rewritten by a later pass.
            expressionDesc = expressionDesc.replace(var, tempVariable);
            i++;
        }
        // Placeholders are all distinct, so the HashMap's iteration order does not change the
        // final text.
        for (Map.Entry<String, String> tmpVariable : tmpVariables.entrySet()) {
            expressionDesc = expressionDesc.replace(tmpVariable.getKey(), tmpVariable.getValue());
        }
        return expressionDesc;
    }
}
