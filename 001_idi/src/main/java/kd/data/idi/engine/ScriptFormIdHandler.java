/*
 * Runs check scripts and finds which bill fields they read. runScript wraps scripts containing a
 * return statement in a function and hands them to the shared ScriptEngine. extractVariables first
 * validates syntax with the Nashorn parser, then scans a copy whose string contents are blanked.
 * Starting at each _billObj variable, it follows property accesses to build dotted paths.
 */
package kd.data.idi.engine;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.openjdk.nashorn.api.scripting.NashornException;
import org.openjdk.nashorn.api.tree.Parser;

import kd.bos.formula.excel.FormulaException;
import kd.bos.util.StringUtils;

/**
 * 按单据执行检查脚本：脚本中的单据变量为 单据标识_billObj（目标单为自身时加 targetisself_ 前缀），由上下文提供
 */
public class ScriptFormIdHandler {

    /**
     * Matches identifiers ending in _billObj that are not preceded by a word character, "$" or a
     * dot, so x.a_billObj is skipped.
     */
    private static final Pattern BILL_VAR = Pattern.compile("(?<![\\w$.])[A-Za-z_$][\\w$]*_billObj(?![\\w$])");

    /**
     * Matches return only as a whole word, so "returned" or "myreturn" do not count.
     */
    private static final Pattern RETURN = Pattern.compile("(?<![\\w$.])return(?![\\w$])");

    /**
     * Group 1 is the property name after a dot; group 2 is set when "(" follows, marking a method
     * call.
     */
    private static final Pattern PROPERTY = Pattern.compile("\\s*\\.\\s*([A-Za-z_$][\\w$]*)(\\s*\\()?");

    private static final Parser PARSER = Parser.create();

    private ScriptFormIdHandler() {
    }

    /**
     * 执行脚本
     *
     * @param formId 源单标识
     * @param secondFormId 目标单标识，可为空
     * @param ctx 脚本变量，执行后写入脚本中赋值的变量
     * @param script 脚本，可含 return 语句
     * @return 脚本的返回值，或最后一个表达式的值
     */
    public static Object runScript(String formId, String secondFormId, Map<String, Object> ctx, String script) {
        // A blank or whitespace-only script returns null and leaves ctx untouched.
        if (StringUtils.isBlank(script)) {
            return null;
        }
        return ScriptEngine.getEngine().eval(source(script), ctx);
    }

    /**
     * 含 return 语句的脚本包在函数中执行
     */
    private static String source(String script) {
        // Literals are blanked first so "return" inside a string does not trigger wrapping. The
        // newline keeps a trailing line comment from swallowing the closing braces.
        return RETURN.matcher(blankLiterals(script)).find() ? "(function(){" + script + "\n})();" : script;
    }

    /**
     * 提取脚本读取的单据变量路径，如 bill_billObj.entry.field：分录下标不计入路径，调用的方法不计入
     *
     * @param script 脚本
     * @param billTypes 脚本所属的单据，脚本中其他单据变量（发票、附件模板）的路径同样提取
     * @throws FormulaException 脚本有语法错误，原因中为解析器的提示
     */
    public static Set<String> extractVariables(String script, String... billTypes) {
        Set<String> vars = new LinkedHashSet<>();
        if (StringUtils.isEmpty(script)) {
            return vars;
        }
        try {
            // The same wrapped source as runScript is parsed, only to check syntax.
            PARSER.parse("script", source(script), null);
        } catch (NashornException e) {
            throw (FormulaException) new FormulaException().initCause(e);
        }
        String text = blankLiterals(script);
        Matcher matcher = BILL_VAR.matcher(text);
        while (matcher.find()) {
            StringBuilder var = new StringBuilder(matcher.group());
            int pos = matcher.end();
            // Example: "bill_billObj.entry[i].amount > 0" gives bill_billObj.entry.amount.
            // "bill_billObj.entry.size()" gives bill_billObj.entry because the call stops the
            // scan. A bare bill_billObj with no property is not added.
            while (pos < text.length()) {
                if (text.charAt(pos) == '[') {
                    pos = closingBracket(text, pos) + 1;
                    continue;
                }
                Matcher property = PROPERTY.matcher(text).region(pos, text.length());
                if (!property.lookingAt() || property.group(2) != null) {
                    break;
                }
                var.append('.').append(property.group(1));
                pos = property.end();
            }
            if (var.indexOf(".") > 0) {
                vars.add(var.toString());
            }
        }
        return vars;
    }

    private static int closingBracket(String text, int start) {
        // Depth counting handles nested brackets such as a[b[0]]; an unclosed bracket returns the
        // text length, which ends the scan.
        int depth = 0;
        for (int i = start; i < text.length(); i++) {
            depth += text.charAt(i) == '[' ? 1 : (text.charAt(i) == ']' ? -1 : 0);
            if (depth == 0) {
                return i;
            }
        }
        return text.length();
    }

    /**
     * 把字符串的内容换成空格，长度不变
     */
    private static String blankLiterals(String script) {
        char[] chars = script.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char quote = chars[i];
            // An escaped character is blanked together with its backslash, so an escaped quote
            // does not end the literal. Quote characters stay and the length is kept, so match
            // offsets still line up with the script.
            if (quote == '"' || quote == '\'') {
                for (i++; i < chars.length && chars[i] != quote; i++) {
                    if (chars[i] == '\\' && i + 1 < chars.length) {
                        chars[i++] = ' ';
                    }
                    chars[i] = ' ';
                }
            }
        }
        return new String(chars);
    }
}
