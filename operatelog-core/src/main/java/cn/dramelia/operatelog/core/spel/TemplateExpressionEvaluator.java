package cn.dramelia.operatelog.core.spel;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.context.expression.AnnotatedElementKey;
import org.springframework.context.expression.BeanFactoryResolver;
import org.springframework.context.expression.CachedExpressionEvaluator;
import org.springframework.context.expression.MethodBasedEvaluationContext;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.Expression;
import org.springframework.expression.common.LiteralExpression;

/**
 * 解析并缓存操作日志的表达式，创建方法执行的上下文
 */
public class TemplateExpressionEvaluator extends CachedExpressionEvaluator {

    /**
     * Stands for a template that is not set, such as fail after a success.
     */
    private static final Expression NULL_EXPRESSION = new LiteralExpression(null);

    private final Map<ExpressionKey, Expression> expressionCache = new ConcurrentHashMap<>(64);

    private final SpelFunctionExpressionParser parser;

    public TemplateExpressionEvaluator(SpelFunctionExpressionParser parser) {
        super(parser);
        this.parser = parser;
    }

    /**
     * Cached per method and string.
     */
    public Expression getExpression(String expression, AnnotatedElementKey elementKey) {
        return expression == null ? NULL_EXPRESSION : getExpression(expressionCache, elementKey, expression);
    }

    /**
     * Holds the method's parameters by name, the custom functions and the bean resolver, which may
     * be null.
     */
    public EvaluationContext createEvaluationContext(Method method, Object[] args, BeanFactoryResolver beanResolver) {
        MethodBasedEvaluationContext context = new MethodBasedEvaluationContext(null, method, args, getParameterNameDiscoverer());
        context.setBeanResolver(beanResolver);
        parser.getFunctionFactory().registerFunctions(context);
        return context;
    }
}
