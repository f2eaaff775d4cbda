/*
 * Turns saved condition objects into a script string plus a readable description, and builds
 * filter metadata for comparing fields between a target and a source entity. tranFormula is the
 * entry point: it gets a script from either the attachment-field builder (getAttachmentScripts) or
 * ScriptBuilder over entity metadata. It then ANDs that script with the free-form expression,
 * whose description comes from tranExpression. Both paths read settings from the FormShowParameter
 * custom params. getCondition and addCompareField produce filter strings whose target and source
 * field lists let fields be compared pairwise.
 */
package kd.data.idi.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.filter.FilterObject;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.service.ITimeService;
import kd.bos.service.IUserService;
import kd.data.idi.data.IDICondition;
import kd.data.idi.engine.ScriptBuilder;
import kd.data.idi.engine.ScriptFormIdHandler;
import kd.data.idi.engine.attachment.AITemplate;
import kd.data.idi.engine.attachment.AttachmentField;

/**
 * 表达式转换
 *
 */
public class TranFormulaHelper {

    /**
     * 转换条件表达式
     */
    public static IDICondition tranFormula(IDICondition formulaObj, String entityNumber, FormShowParameter formShowParameter) {
        // A null condition passes straight through; otherwise the same object is mutated and
        // returned.
        if (formulaObj == null) {
            return null;
        }
        StringBuilder script = new StringBuilder();
        StringBuilder scriptDesc = new StringBuilder();
        boolean hasExpression = StringUtils.isNotEmpty(formulaObj.getExpression());
        // Becomes true only when the filter rows produce a non-empty script; this decides whether
        // the expression needs bracketing and the " && " joiner.
        boolean hasFilterCondition = false;
        // 获取条件编辑转后的表达式
        if (StringUtils.isNotEmpty(entityNumber)) {
            FilterCondition filterCondition = formulaObj.getFilterCondition();
            // formShowParameter must be non-null from here on, since its custom params are read
            // without a null check.
            if (filterCondition != null && !filterCondition.getFilterRow().isEmpty()) {
                ScriptBuilder.ValueAndDesc buildScripts;
                final String attachmentJson = (String)formShowParameter.getCustomParam("attachmentField");
                final Object onlyAttachmentFileName = formShowParameter.getCustomParam("onlyAttachmentFileName");
                // The attachment path is taken when attachment field JSON is given or
                // onlyAttachmentFileName is true. The cast requires that param to be a Boolean,
                // not a string.
                if (StringUtils.isNotEmpty(attachmentJson) || ((onlyAttachmentFileName != null) && (boolean)onlyAttachmentFileName)) {
                    buildScripts = getAttachmentScripts(filterCondition.getFilterRow(), attachmentJson);
                } else {
                    String targetSelfStr = (String)formShowParameter.getCustomParam("targetSelf");
                    // targetSelf arrives as a string param, so anything other than "true"
                    // (case-insensitive) or a missing value means false.
                    boolean targetSelf = Boolean.parseBoolean(targetSelfStr);
                    MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
                    ScriptBuilder scriptBuilder = new ScriptBuilder(mainType, filterCondition);
                    // 拼接的过滤条件要求，如果为本身的话，则用targetisself_做前缀
                    if (targetSelf) {
                        scriptBuilder.setBillPrefix("targetisself_");
                    }
                    buildScripts = scriptBuilder.buildScript();
                }

                if (StringUtils.isNotEmpty(buildScripts.getValue())) {
                    hasFilterCondition = true;
                    // Brackets around the filter script are only needed when an expression will be
                    // ANDed after it, keeping operator precedence intact.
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

        // With both parts present the script is "(F) && (E)", e.g. "(a > 1) && (b < 2)". With only
        // one part, that part is used unbracketed. With neither, script and description are both
        // empty strings.
        if (hasExpression) {
            if (hasFilterCondition) {
                script.append(" && (");
                scriptDesc.append(ResManager.loadKDString(" 且 ", "IDIConditionEdit_2", "data-idi-formplugin", new Object[0]));
            }
            // The raw expression goes into the script, while the description gets the version with
            // variable names replaced by captions.
            script.append(formulaObj.getExpression());
            String tranExpr = tranExpression(formulaObj.getExpression(), formShowParameter);
            scriptDesc.append(tranExpr);
            if (hasFilterCondition) {
                script.append(')');
            }
        }

        formulaObj.setScript(script.toString());
        formulaObj.setExprTran(scriptDesc.toString());
        return formulaObj;
    }

    /**
     * Empty or null JSON yields a fresh, blank IDICondition instead of null, so callers can always
     * dereference the result.
     */
    public static IDICondition deserialize(String json) {
        IDICondition conditionObj;
        if (StringUtils.isEmpty(json)) {
            conditionObj = new IDICondition();
        } else {
            conditionObj = (IDICondition)SerializationUtils.fromJsonString(json, IDICondition.class);
        }
        return conditionObj;
    }

    /**
     * Builds a script from attachment filter rows: each row becomes a string test on a field, and
     * rows are joined by && or || according to their logic code. The description is built in
     * parallel from localized field and operator names. It throws KDBizException on a missing
     * field or value, or on unequal bracket counts.
     */
    public static ScriptBuilder.ValueAndDesc getAttachmentScripts(List<SimpleFilterRow> filterRow, String attachmentJson) {
        Map<String, String> attachmentCompareType = new HashMap<>(6);
        attachmentCompareType.put(CompareTypeEnum.EQUAL.getId(), ResManager.loadKDString("等于", "IDIConditionEdit_3", "data-idi-formplugin", new Object[0]));
        attachmentCompareType.put(CompareTypeEnum.NOTEQUAL.getId(), ResManager.loadKDString("不等于", "IDIConditionEdit_4", "data-idi-formplugin", new Object[0]));
        attachmentCompareType.put(CompareTypeEnum.LIKE.getId(), ResManager.loadKDString("包含", "IDIConditionEdit_5", "data-idi-formplugin", new Object[0]));
        attachmentCompareType.put(CompareTypeEnum.NOTLIKE.getId(), ResManager.loadKDString("不包含", "IDIConditionEdit_6", "data-idi-formplugin", new Object[0]));
        attachmentCompareType.put(CompareTypeEnum.ISNULL.getId(), ResManager.loadKDString("为空", "IDIConditionEdit_7", "data-idi-formplugin", new Object[0]));
        attachmentCompareType.put(CompareTypeEnum.ISNOTNULL.getId(), ResManager.loadKDString("不为空", "IDIConditionEdit_8", "data-idi-formplugin", new Object[0]));

        // Logic code "0" maps to && / "and" and "1" to || / "or". Any other code adds no joiner
        // between rows.
        Map<String, Tuple<String, String>> attachmentLogic = new HashMap<>(2);
        attachmentLogic.put("0", Tuple.create("&&", ResManager.loadKDString("且", "IDIConditionEdit_9", "data-idi-formplugin", new Object[0])));
        attachmentLogic.put("1", Tuple.create("||", ResManager.loadKDString("或", "IDIConditionEdit_10", "data-idi-formplugin", new Object[0])));

        Map<String, String> attachmentFieldAndName = new HashMap<>(16);
        // Without attachment JSON, only the single "filename" field is known, used when only the
        // attachment name is queried.
        if (attachmentJson == null || attachmentJson.isEmpty()) {
            // 这里适配下只查询附件名称的情况
            attachmentFieldAndName.put("filename",
                ResManager.loadKDString("附件名称", "IDIFieldListFormPlugin_0", "data-idi-formplugin", (Object[])new String[0]));
        } else {
            Map<AITemplate, List<AttachmentField>> fieldClassifyMap = JSON.parseObject(attachmentJson,
                new TypeReference<Map<AITemplate, List<AttachmentField>>>() {}, new Feature[0]);
            if (fieldClassifyMap != null && !fieldClassifyMap.isEmpty()) {
                // Keys combine the template prefix with the field's full name, so rows must use
                // that same prefixed name for their description caption to be found.
                fieldClassifyMap.forEach((templateData, fields) -> {
                    String templatePrefix = IDIStringUtils.templatePrefix(templateData.getId());
                    for (AttachmentField attachmentField : fields) {
                        attachmentFieldAndName.put(templatePrefix + attachmentField.getFullName(),
                            new LocaleString(attachmentField.getFullDisplayName()).toString());
                    }
                });
            }
        }

        // These only collect bracket characters so their total lengths can be compared after the
        // loop.
        StringBuilder leftBracketCount = new StringBuilder();// 左括号
        StringBuilder rightBracketCount = new StringBuilder(); // 右括号
        StringBuilder valueBuilder = new StringBuilder();
        StringBuilder descBuilder = new StringBuilder();
        for (int i = 0; i < filterRow.size(); i++) {
            SimpleFilterRow simpleFilterRow = filterRow.get(i);
            String fieldName = simpleFilterRow.getFieldName();
            if (StringUtils.isEmpty(fieldName)) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString("请填写基础条件第%d行字段。", "IDIConditionEdit_11", "data-idi-formplugin", new Object[0]), i + 1));
            }
            final String compareType = simpleFilterRow.getCompareType();
            List<FilterValue> valueList = simpleFilterRow.getValue();
            // Only the first value of a row is used; a missing list, empty list or null value
            // becomes "".
            String inputValue = valueList == null || valueList.isEmpty() || valueList.get(0).getValue() == null ? "" : valueList.get(0).getValue().toString();
            // ISNULL and ISNOTNULL need no value; every other compare type with an empty value is
            // rejected. The row number in the message is 1-based.
            if (!CompareTypeEnum.ISNULL.getId().equals(compareType) && !CompareTypeEnum.ISNOTNULL.getId().equals(compareType)
                    && StringUtils.isEmpty(inputValue)) {
                throw new KDBizException(
                        String.format(ResManager.loadKDString("请填写基础条件第%d行值。", "IDIConditionEdit_12", "data-idi-formplugin", new Object[0]), i + 1));
            }
            String leftBracket = StringUtils.isEmpty(simpleFilterRow.getLeftBracket()) ? "" : simpleFilterRow.getLeftBracket();
            String rightBracket = StringUtils.isEmpty(simpleFilterRow.getRightBracket()) ? "" : simpleFilterRow.getRightBracket();
            String logic = simpleFilterRow.getLogic();
            valueBuilder.append(leftBracket);
            leftBracketCount.append(leftBracket);
            descBuilder.append(leftBracket);
            CompareTypeEnum compareTypeEnum = CompareTypeEnum.createCompareTypeEnum(compareType);
            String fieldNameDesc = attachmentFieldAndName.get(fieldName);
            String compareDesc = attachmentCompareType.get(compareType);
            switch (compareTypeEnum) {
                case LIKE:
                    // The value is escaped for the script literal but written raw into the
                    // description. For example, field filename, LIKE, value a"b gives
                    // filename.contains("a\"b") in the script and "a"b" in the description.
                    valueBuilder.append(fieldName).append(".contains(").append("\"").append(escapeStringLiteral(inputValue)).append("\")");
                    descBuilder.append(fieldNameDesc).append(" ").append(compareDesc).append(" ").append(inputValue);
                    break;
                case NOTLIKE:
                    valueBuilder.append("!").append(fieldName).append(".contains(").append("\"").append(escapeStringLiteral(inputValue)).append("\")");
                    descBuilder.append(fieldNameDesc).append(" ").append(compareDesc).append(" ").append(inputValue);
                    break;
                case EQUAL:
                    valueBuilder.append(fieldName).append(".equals(").append("\"").append(escapeStringLiteral(inputValue)).append("\")");
                    descBuilder.append(fieldNameDesc).append(" ").append(compareDesc).append(" ").append(inputValue);
                    break;
                case NOTEQUAL:
                    valueBuilder.append("!").append(fieldName).append(".equals(").append("\"").append(escapeStringLiteral(inputValue)).append("\")");
                    descBuilder.append(fieldNameDesc).append(" ").append(compareDesc).append(" ").append(inputValue);
                    break;
                case ISNULL:
                    // Null checks call isNull on the field, with no literal, so no escaping is
                    // needed.
                    valueBuilder.append(String.format("isNull(%s)", fieldName));
                    descBuilder.append(fieldNameDesc).append(" ").append(compareDesc);
                    break;
                case ISNOTNULL:
                    valueBuilder.append(String.format("!isNull(%s)", fieldName));
                    descBuilder.append(fieldNameDesc).append(" ").append(compareDesc);
                    break;
                // Any other compare type emits only the row's brackets and no test.
                default:
                    break;
            }
            // A trailing space is added after each row so the joiner or the next row is separated
            // from it.
            valueBuilder.append(rightBracket).append(" ");
            descBuilder.append(rightBracket).append(" ");
            rightBracketCount.append(rightBracket);
            final Tuple<String, String> logicTuple = attachmentLogic.get(logic);
            // No joiner is added after the last row, so the script never ends with a dangling &&
            // or ||.
            if (logicTuple != null && i < filterRow.size() - 1) {
                valueBuilder.append(logicTuple.item1).append(" ");
                descBuilder.append(logicTuple.item2).append(" ");
            }
        }

        // Only totals are compared, not nesting order. For example, row 1 with "((" and row 2 with
        // "))" passes, and so does ")" followed by "(" across rows.
        if (leftBracketCount.length() != rightBracketCount.length()) {
            throw new KDBizException(ResManager.loadKDString("左括号与右括号不匹配，请重新设置。", "ScriptBuilder_0", "data-idi-core", new Object[0]));
        }

        ScriptBuilder.ValueAndDesc resultScript = new ScriptBuilder.ValueAndDesc();
        resultScript.setValue(valueBuilder.toString());
        resultScript.setDesc(descBuilder.toString());
        return resultScript;
    }

    /**
     * Escapes backslash, double quote, newline and carriage return so the value stays inside one
     * double-quoted script literal. For example, C:\x" becomes C:\\x\". Backslashes are handled
     * first per character, so added escapes are never escaped again. Other characters, including
     * tab, are copied unchanged.
     */
    private static String escapeStringLiteral(String value) {
        StringBuilder sb = new StringBuilder(value.length() + 8);
        for (int j = 0; j < value.length(); j++) {
            char c = value.charAt(j);
            switch (c) {
                case '\\':
                    sb.append("\\\\");
                    break;
                case '"':
                    sb.append("\\\"");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                default:
                    sb.append(c);
                    break;
            }
        }
        return sb.toString();
    }

    /**
     * 获取转化表达式
     */
    public static String tranExpression(String expression, FormShowParameter formShowParameter) {
        if (StringUtils.isBlank(expression)) {
            return "";
        }
        String expressionDesc = expression;
        String targetNumber = (String)formShowParameter.getCustomParam("entitynumber");
        String sourceNumber = (String)formShowParameter.getCustomParam("sourceentitynumber");
        // The "entitynumber" param must be set, since equals is called on it. When target and
        // source are the same entity, it is passed only once.
        Set<String> vars = ScriptFormIdHandler.extractVariables(expression, targetNumber.equals(sourceNumber) ? new String[]{targetNumber}
                : new String[]{targetNumber, sourceNumber});
        if (vars.isEmpty()) {
            return expressionDesc;
        }

        String json = (String)formShowParameter.getCustomParam("treenodes");
        TreeNode rootNode = new TreeNode();
        if (StringUtils.isNotBlank(json)) {
            // A missing tree JSON leaves an empty root, so no captions are found and variable
            // names show as-is.
            rootNode = SerializationUtils.fromJsonString(json, TreeNode.class);
        }

        List<String> orderVars = new ArrayList<>(vars);
        // Longer variables go first so a shorter one cannot be replaced inside a longer one that
        // contains it. For example, "a.bc" is handled before "a.b". Equal lengths are ordered in
        // reverse natural order so the result is deterministic.
        orderVars.sort((o1, o2) -> {
            if (o1.length() > o2.length()) {
                return -1;
            } else if (o1.length() < o2.length()) {
                return 1;
            }
            return o2.compareTo(o1);
        });

        Map<String, String> tmpVariables = new HashMap<>(orderVars.size());
        int i = 1;
        for (String var : orderVars) {
            // Replacing with placeholders first stops a caption from being matched again by a
            // later variable's replace. The closing ### keeps ###1### from matching inside
            // ###10###.
            String tempVariable = String.format("###%d###", i);
            String varCaption = var;
            // 获取属性描述
            TreeNode node = rootNode.getTreeNode(var, 5);
            if (node != null) {
                varCaption = node.getText();
            }
            tmpVariables.put(tempVariable, varCaption);
            expressionDesc = expressionDesc.replace(var, tempVariable);
            i++;
        }

        // The second pass puts captions in place of placeholders; the order no longer matters
        // because the placeholders never overlap.
        for (Map.Entry<String, String> tmpVariable : tmpVariables.entrySet()) {
            expressionDesc = expressionDesc.replace(tmpVariable.getKey(), tmpVariable.getValue());
        }

        return expressionDesc;
    }

    /**
     * 获取本单的属性描述
     *
     * @param params       特殊参数
     */
    public static String getLocalFieldCaption(String entityNumber, String propName, Map<String, Object> params) {
        if (StringUtils.isNotEmpty(entityNumber)) {
            if (params == null) {
                params = Collections.emptyMap();
            }
            String onlyHeadField = params.get("onlyheadfield") == null ? "" : params.get("onlyheadfield").toString();
            // isbillflow, if present, must be a Boolean object; onlyheadfield and supportSubEntry
            // are read as strings.
            boolean isBillFlow = params.get("isbillflow") == null ? false : (Boolean)params.get("isbillflow");
            boolean isOnlyHeadField = !StringUtils.isBlank(onlyHeadField) && Boolean.parseBoolean(onlyHeadField);
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
            Map<String, EntityType> entityTypeMap = entityType.getAllEntities();
            boolean isSupportSubEntry =
                    Boolean.parseBoolean(params.get("supportSubEntry") == null ? null : params.get("supportSubEntry").toString());
            List<Map<String, Object>> cols;
            if (isSupportSubEntry) {
                cols = FilterGridHelper.getAllFilterColumns(entityType);
            } else {
                cols = FilterGridHelper.getFilterColumns(entityType, isOnlyHeadField);
            }
            for (Map<String, Object> map : cols) {
                String entryEntity = (String)map.get("entryEntity");
                String fieldName = (String)map.get("fieldName");
                // 流转，时间设置里，只有日期型字段可以设置。
                if (isBillFlow) {
                    String columnType = (String)map.get("type");
                    if (!"date".equalsIgnoreCase(columnType) && !"datetime".equalsIgnoreCase(columnType)) {
                        continue;
                    }
                }
                // 属性id
                String value = fieldName;
                // 子单据体，属性名称加上子单据体名称
                boolean entryEntityNotEmpty = StringUtils.isNotEmpty(entryEntity);
                // Columns whose entryEntity equals the entity number belong to the header and keep
                // the bare field name.
                boolean isEntry = !entityNumber.equals(entryEntity);
                if (entryEntityNotEmpty && isEntry) {
                    EntityType entryType = entityTypeMap.get(entryEntity);
                    // 子单据体：父单据体.子单据体.字段；其他：单据体.字段
                    value = entryType instanceof SubEntryType ? entryType.getParent().getName() + "." + entryEntity + "." + fieldName
                            : entryEntity + "." + fieldName;
                }
                // The first matching column wins, so any later duplicate path is ignored.
                if (value != null && value.equals(propName)) {
                    return (String)map.get("fieldCaption");
                }
            }
        }
        return null;
    }

    /**
     * 获取过滤条件
     */
    public static IDICondition getCondition(IDICondition condition, String targetNumber, String sourceNumber, IFormView view) {
        MainEntityType dataType = EntityMetadataCache.getDataEntityType(targetNumber);

        List<FilterField> targetFieldFilter = addCompareField(targetNumber);
        List<FilterField> sourceFieldFilter = addCompareField(sourceNumber);
        FilterBuilder filterBuilder = new FilterBuilder(dataType, condition.getFilterCondition(), true, targetFieldFilter);
        filterBuilder.setTimeService(view.getService(ITimeService.class));
        filterBuilder.setUserService(view.getService(IUserService.class));
        // Source fields are added before buildFilter so conditions comparing a target field with a
        // source field can be resolved.
        filterBuilder.getFilterObject().addCompareFileds(sourceFieldFilter);
        filterBuilder.buildFilter(false);
        FilterObject fo = filterBuilder.getFilterObject();
        // A null or empty filter is stored as "" so the description and FilterCondition never hold
        // null.
        String filterString = StringUtils.isEmpty(fo.getFilter()) ? "" : fo.getFilter();
        fo.setFilter(filterString);
        FilterCondition fc = condition.getFilterCondition();
        fc.setFilter(fo.getFilter());
        condition = new IDICondition();
        condition.setDescription(new LocaleString(fo.getFilter()));
        condition.setFilterCondition(fc);
        return condition;
    }

    /**
     * 补充字段的两两比较条件
     */
    public static List<FilterField> addCompareField(String entityNumber) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        final EntityTypeUtil helper = new EntityTypeUtil();
        List<FilterField> fieldFilter = helper.getFilterFields(entityType, false);
        List<CompareType> fieldEqualCompareType = CompareColumnHelper.getFieldEqualCompareType();
        // The same set is passed to every genIdField call on this entity.
        Set<String> idSet = new HashSet<>(10);
        //id字段
        List<FilterField> idFieldList = new ArrayList<>(10);
        for (FilterField ff : fieldFilter) {
            if (ff.getLatestParent() instanceof IBasedataField) {
                final FilterField idFilterField = CompareColumnHelper.genIdField(ff, idSet, entityType, fieldEqualCompareType);
                if (idFilterField != null) {
                    idFieldList.add(idFilterField);
                }
            } else if (ff.getLatestParent() instanceof DateTimeProp) {
                // The field's own compare-type list is extended in place.
                ff.getCompareTypes().addAll(fieldEqualCompareType);
            }
        }
        // Id fields are appended after the loop because adding to fieldFilter while iterating it
        // would throw ConcurrentModificationException.
        fieldFilter.addAll(idFieldList);
        // Runs after the id fields are appended so they also get full names, which is what the
        // compare-field lookups use.
        for (FilterField ff : fieldFilter) {
            ff.setFieldName(ff.getFullFieldName());
        }
        return fieldFilter;
    }

}
