package cn.dramelia.operatelog.core.spel;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.expression.EvaluationContext;

/**
 * 自定义Spel函数的集合，每个函数以"#functionName(value)"调用
 */
public class SpelFunctionFactory {

    private static final MethodHandle APPLY;

    static {
        try {
            APPLY = MethodHandles.publicLookup().findVirtual(SpelFunction.class, "apply",
                    MethodType.methodType(Object.class, Object.class));
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Each function's apply method bound to it, by function name; bound once, not on every call.
     */
    private final Map<String, MethodHandle> functions = new LinkedHashMap<>();

    /**
     * The list is null when the application has no SpelFunction bean.
     */
    public SpelFunctionFactory(List<SpelFunction> functions) {
        if (functions != null) {
            for (SpelFunction function : functions) {
                this.functions.put(function.functionName(), APPLY.bindTo(function));
            }
        }
    }

    /**
     * Sets each function as a variable holding its bound apply method, which SpEL calls as a
     * function.
     */
    public void registerFunctions(EvaluationContext context) {
        functions.forEach(context::setVariable);
    }
}
