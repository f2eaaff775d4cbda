/*
 * Runs check scripts on one shared Nashorn engine. eval compiles each script once and caches it by
 * its text, then fills fresh bindings with the formula functions and the caller's context. It runs
 * the script and copies changed plain variables back into the context. Values cross between Java
 * and script through toScript and toJava: numbers and dates become doubles, and other objects are
 * wrapped in JavaObject, which answers property, index and method lookups. Method lookups go
 * through publicMethods, whose static cache, like the compiled scripts, lasts until clear().
 */
package kd.data.idi.engine;

import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.script.Bindings;
import javax.script.CompiledScript;
import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.AbstractJSObject;
import org.openjdk.nashorn.api.scripting.JSObject;
import org.openjdk.nashorn.api.scripting.NashornScriptEngine;
import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;
import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;

/**
 * 检查脚本的执行引擎（JavaScript），全局唯一。
 * 上下文中的对象在脚本中按属性取值：单据取字段，分录按下标取行（不带下标时取各行的值），基础资料逐级取属性，
 * 多语言字段取当前语言的文本，日期取毫秒数，其他对象可调用其公共方法；
 * IDIFormulaFunctions 的函数可按名称调用。脚本中赋值的变量执行后写回上下文。
 */
public class ScriptEngine {

    /**
     * Created when the class loads, so the Nashorn engine and the function table are built once
     * and shared by every caller of getEngine.
     */
    private static final ScriptEngine ENGINE = new ScriptEngine();

    /**
     * Sentinel that coerce returns when an argument cannot fit a parameter; invoke compares it by
     * identity, so it is never confused with a real argument, null included.
     */
    private static final Object NO_MATCH = new Object();

    /**
     * Lower-case names with a comma on both sides, so a lookup of ',name,' matches only a whole
     * entry: ',istoday,' does not match inside ',istodaybefore,'.
     */
    private static final String DATE_FUNCS = ",istoday,isyesterday,istomorrow,isthisweek,islastweek,isthismonth,islastmonth,"
            + "isnextweek,isnextmonth,istodaybefore,istodayafter,datediffunit,comparedate,";

    /**
     * Public methods per class and method name, keyed as 'className#methodName'; static, so all
     * scripts share it and only clear() empties it. Empty lists are cached too, so a missing
     * member is searched for once.
     */
    private static final Map<String, List<Method>> METHODS = new ConcurrentHashMap<>();

    private final NashornScriptEngine jsEngine = (NashornScriptEngine) new NashornScriptEngineFactory().getScriptEngine();

    /**
     * Keyed by the exact script text, so two scripts that differ only in spacing are compiled and
     * cached separately.
     */
    private final Map<String, CompiledScript> compiledScripts = new ConcurrentHashMap<>();

    /**
     * Filled once in the constructor and only read afterwards by eval.
     */
    private final Map<String, Object> functions = new HashMap<>();

    /**
     * Registers one ScriptFunction per declared method name that IDIFormulaFunctions reports as a
     * function. Overloaded names are put again under the same key, leaving one entry per name, and
     * all entries share one IDIFormulaFunctions instance.
     */
    private ScriptEngine() {
        IDIFormulaFunctions formulaFunctions = new IDIFormulaFunctions();
        for (Method method : IDIFormulaFunctions.class.getDeclaredMethods()) {
            if (formulaFunctions.existFunction(method.getName())) {
                functions.put(method.getName(), new ScriptFunction(method.getName(), formulaFunctions));
            }
        }
    }

    public static ScriptEngine getEngine() {
        return ENGINE;
    }

    /**
     * 释放执行过程中缓存的编译脚本
     */
    public void clear() {
        // Later eval calls recompile their scripts, and later method lookups scan the class
        // hierarchy again.
        compiledScripts.clear();
        METHODS.clear();
    }

    /**
     * 执行脚本，返回脚本最后一个表达式的值
     */
    public Object eval(String script, Map<String, Object> ctx) {
        // A syntax error surfaces as KDBizException ScriptEngine_0 carrying the parser message; a
        // script that fails to compile is not cached, so it is compiled again on each call.
        CompiledScript compiled = compiledScripts.get(script);
        if (compiled == null) {
            try {
                compiled = jsEngine.compile(script);
            } catch (ScriptException e) {
                throw new KDBizException(e, new ErrorCode("ScriptEngine_0", String.format(ResManager.loadKDString(
                        "脚本语法错误：%s", "ScriptEngine_0", "data-idi-core"), e.getMessage())));
            }
            compiledScripts.put(script, compiled);
        }
        // Bindings are fresh on each call, so variables a script assigns do not carry over to the
        // next evaluation. Functions go in first, so a context key with a function's name replaces
        // that function for this run.
        Bindings bindings = jsEngine.createBindings();
        bindings.putAll(functions);
        Map<String, Object> values = new LinkedHashMap<>(ctx.size());
        ctx.forEach((key, value) -> {
            // 带点的变量名（如附件模板字段 idi1_billObj.field）按层级组成对象
            String[] names = key.split("\\.");
            Map<String, Object> parent = values;
            // Example: keys 'idi1_billObj.field' and 'idi1_billObj.other' both land in one
            // LinkedHashMap under 'idi1_billObj'. toScript wraps that map as a JavaObject whose
            // getMember reads map keys, so the script can write idi1_billObj.field.
            for (int i = 0; i < names.length - 1; i++) {
                parent = (Map<String, Object>) parent.computeIfAbsent(names[i], k -> new LinkedHashMap<>());
            }
            parent.put(names[names.length - 1], value);
        });
        // Each top-level value, the nested maps built above included, is converted once here; the
        // entries in ctx are left as they are until write-back.
        values.forEach((key, value) -> bindings.put(key, toScript(value)));
        Object result;
        try {
            result = compiled.eval(bindings);
        } catch (ScriptException | RuntimeException e) {
            // Walks the cause chain so that a KDException raised inside a formula function or a
            // Java method reaches the caller as it is, not hidden behind the generic
            // ScriptEngine_1 error.
            for (Throwable t = e; t != null; t = t.getCause()) {
                if (t instanceof KDException) {
                    throw (KDException) t;
                }
            }
            throw new KDBizException(e, new ErrorCode("ScriptEngine_1",
                    ResManager.loadKDString("脚本执行出错，无法执行检查", "ScriptEngine_1", "data-idi-core")));
        }
        // 脚本中赋值的变量（如 __MatchRuleIndex__、scriptPass）写回上下文
        bindings.forEach((key, value) -> {
            // A binding is copied back only when it is a plain value. Wrapped Java objects, script
            // objects and arrays (all JSObject), the registered functions, and values equal to
            // what the context already held are skipped. Comparing against toScript of the old
            // value keeps, for example, a Long 5 in ctx from being replaced by the Integer 5 that
            // toJava would produce from 5.0.
            if (!(value instanceof JSObject) && !functions.containsKey(key)
                    && !(ctx.containsKey(key) && Objects.equals(value, toScript(ctx.get(key))))) {
                ctx.put(key, toJava(value));
            }
        });
        // The last expression's value goes through toJava, so a whole number comes back as Integer
        // or Long and undefined comes back as null.
        return toJava(result);
    }

    /**
     * Strings, booleans, Integer, Double and JSObject values pass through as they are; every other
     * value is converted or wrapped below.
     */
    static Object toScript(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean || value instanceof Integer
                || value instanceof Double || value instanceof JSObject) {
            return value;
        }
        // Multilingual text becomes the string for the current locale, so scripts compare it like
        // any other string.
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        // Dates become epoch milliseconds as a double; this is why ScriptFunction turns numbers
        // back into Dates for the date functions.
        if (value instanceof Date) {
            return (double) ((Date) value).getTime();
        }
        // Long, BigDecimal and other numbers become double: a BigDecimal 1200.50 arrives as
        // 1200.5, and digits beyond double precision are lost.
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        // Any other value is wrapped in JavaObject, so property, index and method access go
        // through its overrides.
        return value instanceof Character ? value.toString() : new JavaObject(value);
    }

    /**
     * Reverse of toScript, used for results, written-back variables and call arguments.
     */
    static Object toJava(Object value) {
        if (value instanceof JavaObject) {
            return ((JavaObject) value).target;
        }
        if (value instanceof Double) {
            double d = (Double) value;
            // Whole doubles within long range become whole numbers: 3.0 gives Integer 3 and 3.0E10
            // gives Long 30000000000. 2.5, NaN and Infinity stay Double because each fails one of
            // the two tests.
            if (d == Math.rint(d) && Math.abs(d) <= Long.MAX_VALUE) {
                return d >= Integer.MIN_VALUE && d <= Integer.MAX_VALUE ? (Object) (int) d : (Object) (long) d;
            }
            return value;
        }
        // A script array becomes a new ArrayList with each element converted the same way, so
        // nested arrays become nested lists.
        if (value instanceof ScriptObjectMirror && ((ScriptObjectMirror) value).isArray()) {
            List<Object> list = new ArrayList<>();
            ((ScriptObjectMirror) value).values().forEach(v -> list.add(toJava(v)));
            return list;
        }
        // Undefined becomes null; other script objects are returned as they are.
        return ScriptObjectMirror.isUndefined(value) ? null : value;
    }

    /**
     * Adapts one script argument to a parameter type, or returns NO_MATCH so that invoke tries the
     * next method.
     */
    private static Object coerce(Object arg, Class<?> type) {
        Object value = toJava(arg);
        // wrap() maps a primitive to its box (int to Integer) and leaves reference types as they
        // are, so both kinds are checked the same way.
        Class<?> boxed = MethodType.methodType(type).wrap().returnType();
        if (value == null || boxed.isInstance(value)) {
            // Null suits any reference parameter but no primitive one.
            return value == null && type.isPrimitive() ? NO_MATCH : value;
        }
        // Numbers are converted between types because toJava may already have turned 2.0 into
        // Integer 2. A double parameter then gets 2.0, a BigDecimal parameter gets new
        // BigDecimal("2"), and a Date parameter gets the date 2 milliseconds after the epoch.
        if (value instanceof Number) {
            Number number = (Number) value;
            if (boxed == Integer.class) {
                return number.intValue();
            } else if (boxed == Long.class) {
                return number.longValue();
            } else if (boxed == Double.class) {
                return number.doubleValue();
            } else if (boxed == BigDecimal.class) {
                return new BigDecimal(number.toString());
            } else if (boxed == Date.class) {
                return new Date(number.longValue());
            }
        }
        // Any other pairing, such as a string for an int parameter, does not match.
        return NO_MATCH;
    }

    /**
     * Searches the class, its superclasses and its interfaces breadth-first, taking methods only
     * from public types. The class's own matches come first, so invoke tries them first, and a
     * method reachable through several types can appear more than once.
     */
    private static List<Method> publicMethods(Class<?> cls, String name) {
        return METHODS.computeIfAbsent(cls.getName() + '#' + name, k -> {
            // 非公共类（如内部集合类）的方法从其公共父类和接口上调用
            List<Method> methods = new ArrayList<>(2);
            Deque<Class<?>> types = new ArrayDeque<>();
            types.add(cls);
            while (!types.isEmpty()) {
                Class<?> type = types.poll();
                if (Modifier.isPublic(type.getModifiers())) {
                    Arrays.stream(type.getMethods()).filter(m -> m.getName().equals(name)).forEach(methods::add);
                }
                if (type.getSuperclass() != null) {
                    types.add(type.getSuperclass());
                }
                types.addAll(Arrays.asList(type.getInterfaces()));
            }
            return methods;
        });
    }

    /**
     * 脚本中的 Java 对象
     */
    static final class JavaObject extends AbstractJSObject {

        /**
         * toJava hands back this same reference, so the wrapped object comes through a round trip
         * unchanged.
         */
        private final Object target;

        JavaObject(Object target) {
            this.target = target;
        }

        @Override
        public Object getMember(String name) {
            // Lookup order is a DynamicObject property, then a Map key, then public methods. For a
            // list with no method of that name, 'length' gives its size and any other name
            // collects that field from every row. An unknown member gives Java null, not
            // undefined.
            if (target instanceof DynamicObject && ((DynamicObject) target).containsProperty(name)) {
                return toScript(((DynamicObject) target).get(name));
            }
            if (target instanceof Map && ((Map<?, ?>) target).containsKey(name)) {
                return toScript(((Map<?, ?>) target).get(name));
            }
            List<Method> methods = publicMethods(target.getClass(), name);
            if (target instanceof List && methods.isEmpty()) {
                return "length".equals(name) ? ((List<?>) target).size() : toScript(project((List<?>) target, name));
            }
            // The returned function keeps the method list found above; each call converts its
            // arguments in invoke and wraps the result with toScript.
            return methods.isEmpty() ? null : new AbstractJSObject() {
                @Override
                public boolean isFunction() {
                    return true;
                }

                @Override
                public Object call(Object thiz, Object... args) {
                    return toScript(invoke(methods, args));
                }
            };
        }

        @Override
        public Object getSlot(int index) {
            // Index access works only on lists; a negative index, an index past the end or a
            // non-list target gives null instead of throwing.
            List<?> list = target instanceof List ? (List<?>) target : null;
            return list != null && index >= 0 && index < list.size() ? toScript(list.get(index)) : null;
        }

        @Override
        public boolean hasSlot(int slot) {
            return target instanceof List && slot >= 0 && slot < ((List<?>) target).size();
        }

        /**
         * 基础资料与数值比较时取其主键
         */
        @Override
        public Object getDefaultValue(Class<?> hint) {
            // A DynamicObject gives its primary key converted by toScript; any other object gives
            // its String.valueOf text.
            return target instanceof DynamicObject ? toScript(((DynamicObject) target).getPkValue()) : String.valueOf(target);
        }

        /**
         * 不带下标的分录取字段：取各行的字段值
         */
        private static List<Object> project(List<?> rows, String name) {
            // Keeps one value per row in row order, null where a row lacks the field, and recurses
            // into nested lists; rows with qty 1 and 2 give [1, 2].
            List<Object> values = new ArrayList<>(rows.size());
            for (Object row : rows) {
                if (row instanceof List) {
                    values.add(project((List<?>) row, name));
                } else if (row instanceof DynamicObject && ((DynamicObject) row).containsProperty(name)) {
                    values.add(((DynamicObject) row).get(name));
                } else {
                    values.add(null);
                }
            }
            return values;
        }

        /**
         * Tries the methods in the order publicMethods found them and calls the first one whose
         * parameter count matches and whose every argument coerces; coercion stops at the first
         * NO_MATCH.
         */
        private Object invoke(List<Method> methods, Object[] args) {
            for (Method method : methods) {
                Class<?>[] types = method.getParameterTypes();
                if (types.length != args.length) {
                    continue;
                }
                Object[] javaArgs = new Object[args.length];
                for (int i = 0; i < args.length && javaArgs != null; i++) {
                    javaArgs[i] = coerce(args[i], types[i]);
                    javaArgs = javaArgs[i] == NO_MATCH ? null : javaArgs;
                }
                if (javaArgs == null) {
                    continue;
                }
                try {
                    return method.invoke(target, javaArgs);
                } catch (InvocationTargetException e) {
                    // A RuntimeException thrown by the method is rethrown unwrapped, so a
                    // KDException can reach the cause-chain search in eval; checked exceptions are
                    // wrapped in IllegalStateException.
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                            : new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
            // Reached when no method fits; methods is not empty here because getMember creates a
            // callable only when it found at least one method.
            throw new IllegalArgumentException(String.format("no method %s.%s for %d arguments",
                    target.getClass().getName(), methods.get(0).getName(), args.length));
        }
    }

    /**
     * 脚本中按名称调用的函数
     */
    static final class ScriptFunction extends AbstractJSObject {

        private final String name;

        private final IDIFormulaFunctions formulaFunctions;

        ScriptFunction(String name, IDIFormulaFunctions formulaFunctions) {
            this.name = name;
            this.formulaFunctions = formulaFunctions;
        }

        @Override
        public boolean isFunction() {
            return true;
        }

        @Override
        public Object call(Object thiz, Object... args) {
            // Decides once per call, ignoring case, whether this is a date function, by matching
            // the whole name against DATE_FUNCS.
            boolean dateFunc = DATE_FUNCS.contains(',' + name.toLowerCase() + ',');
            List<Object> params = new ArrayList<>(args.length);
            // For a date function, every numeric argument becomes a Date from its millisecond
            // value; all other arguments are passed as toJava converted them.
            for (Object arg : args) {
                Object value = toJava(arg);
                // 日期在脚本中为毫秒数，日期函数按日期传入
                params.add(dateFunc && value instanceof Number ? new Date(((Number) value).longValue()) : value);
            }
            try {
                // The result is converted with toScript. Checked exceptions are wrapped in
                // IllegalStateException, keeping their message and cause, while runtime exceptions
                // pass through for eval to inspect.
                return toScript(formulaFunctions.evalFunction(name, params));
            } catch (Exception e) {
                throw e instanceof RuntimeException ? (RuntimeException) e : new IllegalStateException(e.getMessage(), e);
            }
        }
    }
}
