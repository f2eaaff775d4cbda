/*
 * Wraps each script reference to a multi-language text field of a bill object in
 * valueToString(...). Variables from ScriptFormIdHandler.extractVariables that start with the
 * chosen bill prefix are cut down to field paths. Each path is resolved against the object's type
 * via ExecutorHelper.getLastProp, and only paths ending in a MuliLangTextProp are rewritten. An
 * empty script, or one without such variables, is returned unchanged.
 */
package kd.data.idi.engine;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.util.StringUtils;

/**
 * 脚本中多语言字段特殊处理器
 */
public class ScriptLocaleFieldHandler {

    public String processLocaleField(String script, String[] billTypes, DynamicObject billObj) {
        return processLocaleField(script, billTypes, billObj.getDynamicObjectType());
    }

    public String processLocaleField(String script, String[] billTypes, DynamicObjectType objType) {
        SchemaExecutorLogger.info("script %s before handle locale field", script);
        String processScript = script;
        if (StringUtils.isNotEmpty(script)) {
            Set<String> vars = ScriptFormIdHandler.extractVariables(script, billTypes);
            if (vars != null && !vars.isEmpty()) {
                // Paths are stored without the prefix so they can be resolved from the object's
                // own type, and the set drops duplicates.
                Set<String> popSet = new HashSet<>(vars.size());
                String billType = objType.getName();
                // A bill type that starts with targetisself_ and contains the type name (a
                // substring test) becomes the prefix instead of the plain name, and the first such
                // entry wins.
                for (String scriptBillType : billTypes) {
                    if (scriptBillType.startsWith("targetisself_")
                            && scriptBillType.contains(billType)) {
                        billType = scriptBillType;
                        break;
                    }
                }
                String typePrefix = billType + "_billObj.";

                for (String var : vars) {
                    if (var.startsWith(typePrefix)) {
                        // 收集去掉单据前缀后的字段路径
                        popSet.add(var.substring(typePrefix.length()));
                    }
                }
                String functionFix = "valueToString(%s)";
                for (String var : popSet) {
                    DynamicProperty prop = ExecutorHelper.getLastProp(objType, var);
                    if (prop instanceof MuliLangTextProp) {
                        String fullField = typePrefix + var;
                        String functionField = String.format(functionFix, fullField);
                        // The lookarounds match only the whole token. With prefix bd_billObj. and
                        // path name, "bd_billObj.name > 1" becomes "valueToString(bd_billObj.name)
                        // > 1", while the pattern for name leaves bd_billObj.name2 alone.
                        processScript = processScript.replaceAll("(?<![\\w.])" + Pattern.quote(fullField) + "(?!\\w)",
                                Matcher.quoteReplacement(functionField));
                    }
                }
            }
        }
        SchemaExecutorLogger.info("script %s after handle locale field", processScript);
        return processScript;
    }
}
