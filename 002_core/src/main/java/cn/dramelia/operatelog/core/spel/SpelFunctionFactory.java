package cn.dramelia.operatelog.core.spel;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.List;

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
     * Null when the application has no SpelFunction bean.
     */
    private final List<SpelFunction> functions;

    public SpelFunctionFactory(List<SpelFunction> functions) {
        this.functions = functions;
    }

    /**
     * Sets each function as a variable holding its bound apply method, which SpEL calls as a
     * function.
     */
    public void registerFunctions(EvaluationContext context) {
        if (functions != null) {
            for (SpelFunction function : functions) {
                context.setVariable(function.functionName(), APPLY.bindTo(function));
            }
        }
    }
}
