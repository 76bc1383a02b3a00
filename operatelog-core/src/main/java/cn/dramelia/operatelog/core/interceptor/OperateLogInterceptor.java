/*
 * Wraps each call to an @OperateLog method. Before the call it builds a SpEL evaluation context
 * from the arguments, binds any before variables and pushes a per-thread log context. After the
 * method runs it adds _ret or _errorMsg and evaluates the condition. If the condition passes, it
 * renders content or fail, plus category and detail, into a body and hands it to the recorder.
 * Expression and recorder errors are logged and swallowed, so once the method has run with an
 * exception or a return value, the caller gets that same outcome.
 */
package cn.dramelia.operatelog.core.interceptor;

import cn.dramelia.operatelog.core.OperateLogBody;
import cn.dramelia.operatelog.core.Operator;
import cn.dramelia.operatelog.core.annotation.OperateLog;
import cn.dramelia.operatelog.core.context.OperateLogContext;
import cn.dramelia.operatelog.core.context.OperateLogContextHolder;
import cn.dramelia.operatelog.core.service.OperateLogRecorder;
import cn.dramelia.operatelog.core.service.OperatorService;
import cn.dramelia.operatelog.core.spel.TemplateExpressionEvaluator;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.framework.AopProxyUtils;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.context.expression.AnnotatedElementKey;
import org.springframework.context.expression.BeanFactoryResolver;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.Expression;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * 操作日志拦截器
 */
public class OperateLogInterceptor implements MethodInterceptor, BeanFactoryAware {

    private static final Logger log = LoggerFactory.getLogger(OperateLogInterceptor.class);

    /**
     * 注解方法的缓存Map
     */
    private final Map<AnnotatedElementKey, Method> targetMethodCache = new ConcurrentHashMap<>(64);

    /**
     * 租户信息，当前租户的唯一标识
     */
    private final String tenantId;

    /**
     * 获取当前操作者
     */
    private final OperatorService operatorService;

    /**
     * 日志记录器
     */
    private final OperateLogRecorder recorder;

    /**
     * 表达式解析器
     */
    private final TemplateExpressionEvaluator expressionEvaluator;

    /**
     * 附加到SpEL表达式中的bean解析器，通过"@bean"的方式调用，以"@"开头
     */
    private BeanFactoryResolver beanResolver;

    /**
     * tenantId is not asserted and may be null; a null for any of the other three makes
     * Assert.notNull throw IllegalArgumentException.
     */
    public OperateLogInterceptor(String tenantId,
                                 OperatorService operatorService,
                                 OperateLogRecorder recorder,
                                 TemplateExpressionEvaluator expressionEvaluator) {
        Assert.notNull(expressionEvaluator, "expressionEvaluator can not be empty");
        Assert.notNull(operatorService, "operatorService can not be empty");
        Assert.notNull(recorder, "OperateLogRecorder can not be empty");
        this.tenantId = tenantId;
        this.recorder = recorder;
        this.operatorService = operatorService;
        this.expressionEvaluator = expressionEvaluator;
    }

    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {
        // getThis() is null for a static method invocation, so requireNonNull throws
        // NullPointerException there; ultimateTargetClass looks past proxy layers to the real bean
        // class.
        Object target = Objects.requireNonNull(invocation.getThis());
        Class<?> targetClass = AopProxyUtils.ultimateTargetClass(target);
        // Maps the invoked method, such as an interface method, to its implementation on the
        // target class, so execute reads the annotation from that method.
        Method targetMethod = getTargetMethod(targetClass, invocation.getMethod());
        return execute(invocation, targetClass, targetMethod, invocation.getArguments());
    }

    /**
     * Order matters here: before expressions run against the arguments ahead of proceed, so they
     * capture values the method may later change. _ret and _errorMsg exist only after proceed, so
     * the condition and templates can use them but before expressions cannot.
     */
    protected Object execute(MethodInvocation invoker, Class<?> targetClass, Method method, Object[] args) throws Throwable {

        // Takes the first merged @OperateLog; the method must carry one, or next() throws
        // NoSuchElementException before anything else runs.
        OperateLog operateLogAnnotation = AnnotatedElementUtils.getAllMergedAnnotations(method, OperateLog.class).iterator().next();

        // 注解中的必要的属性
        OperateLogContext context = createLogContext(method, targetClass, args);

        // 获取spel表达式解析器的上下文，供本方法使用(参数，_ret, _errorMsg等)
        EvaluationContext evaluationContext = context.getEvaluationContext();
        AnnotatedElementKey annotatedElementKey = new AnnotatedElementKey(method, targetClass);

        // 增加before属性支持
        resolveBefore(operateLogAnnotation.before(), evaluationContext, annotatedElementKey);

        // 将上下文信息放入当前线程，供目标方法中使用
        OperateLogContextHolder.setContext(context);

        MethodExecuteResult methodExecuteResult;
        // 执行目标方法，得到返回值或者异常
        try {
            // An exception thrown above this line, while building the context or in a before
            // expression, propagates without the method running and with nothing pushed, so
            // nothing needs popping.
            Object returnValue = invoker.proceed();
            // _ret is set only on success, so on failure a template that reads #_ret gets null.
            evaluationContext.setVariable("_ret", returnValue);
            methodExecuteResult = new MethodExecuteResult(returnValue);
        } catch (Exception e) {

            // Checked and unchecked exceptions alike are held here and rethrown unchanged later;
            // _errorMsg is null when the exception has no message.
            methodExecuteResult = new MethodExecuteResult(e);
            // 需要记录异常信息
            evaluationContext.setVariable("_errorMsg", e.getMessage());
        } catch (Throwable e) {
            // An Error is passed on unrecorded, once this call's context is popped.
            OperateLogContextHolder.clearContext();
            // The finally below belongs to the later try and is not reached on this path, which is
            // why the pop happens here.
            throw e;
        }

        // 在处理返回值后，需要记录（如果不明确需要记录，则不需要记录，例如：使用了condition属性，而实际上不需要记录，非预期效果了）
        try {
            // The condition sees _ret or _errorMsg. The annotation default "true" always passes,
            // and a null result counts as false, so no log is written.
            if (conditionPassed(operateLogAnnotation.condition(), evaluationContext, annotatedElementKey)) {
                // 创建解析模版
                OperateLogTemplate template = getOperateLogTemplate(operateLogAnnotation, context);
                // 设置获取预期的内容模版
                if (!methodExecuteResult.isSuccess()) {
                    // On failure only the fail template is set and content stays null; on success
                    // it is the other way round. fail defaults to an empty string.
                    template.setFailTemplate(operateLogAnnotation.fail());

                } else {
                    template.setContentTemplate(operateLogAnnotation.content());
                }
                // 解析表达式，得到需要保存的结果，并记录
                OperateLogBody operateLogBody = getOperateLogBody(template, context, annotatedElementKey);
                recordLog(operateLogBody);
            }
        } catch (Exception e) {
            // Like recorder failures, expression failures never change the method's result or exception.
            log.error("operate log expression error", e);
        } finally {
            // Pops this call's context whether the condition passed, failed or threw, leaving any
            // outer call's context on top.
            OperateLogContextHolder.clearContext();
        }

        // 处理返回值或者错误
        if (!methodExecuteResult.isSuccess()) {
            // Rethrows the original exception object, so callers see the same type, including
            // checked exceptions, as they would without the interceptor.
            throw methodExecuteResult.getThrowable();
        } else {
            return methodExecuteResult.getReturnValue();
        }

    }

    /**
     * Each non-blank entry is split at its first '='. For example,
     * "originReal=#employeeDTO.getRealName()" binds #originReal to the value of that expression.
     * The default {""} is skipped by hasText.
     */
    private void resolveBefore(String[] beforeTemplates, EvaluationContext evaluationContext, AnnotatedElementKey annotatedElementKey) {
        for (String template : beforeTemplates) {
            if (StringUtils.hasText(template)) {

                // Each entry must contain '=': without one, indexOf gives -1 and substring(0, -1)
                // throws StringIndexOutOfBoundsException.
                int delimiterIndex = template.indexOf("=");

                // The name is not trimmed, so "a = x" binds a variable named "a " to the
                // expression " x".
                String variableName = template.substring(0, delimiterIndex);
                String expressionStr = template.substring(delimiterIndex + 1);

                Expression expression = getExpressionEvaluator().getExpression(expressionStr, annotatedElementKey);
                Object value = expression.getValue(evaluationContext, Object.class);
                // Each variable is set as soon as it is evaluated, so later entries can read
                // earlier ones; a repeated name overwrites the earlier value.
                evaluationContext.setVariable(variableName, value);
            }
        }
    }

    private OperateLogTemplate getOperateLogTemplate(OperateLog operateLogAnnotation, OperateLogContext context) {
        // Replaces the operator captured before the call with a fresh lookup, so the recorded
        // operator reflects the state after the method ran.
        context.setOperator(getOperatorService().getOperator());
        return OperateLogTemplate.builder()
                .categoryTemplate(operateLogAnnotation.category())
                .detailTemplate(operateLogAnnotation.detail())
                .build();
    }

    protected void recordLog(OperateLogBody operateLogBody) {
        try {
            // Recorder exceptions are logged and dropped here, so a storage failure never reaches
            // the caller.
            recorder.record(operateLogBody);
        } catch (Exception e) {
            log.error("operate log record error", e);
        }
    }

    /**
     * All four templates are evaluated against the one shared context, so each can use the
     * arguments, the before variables and _ret or _errorMsg. Tenant, operator and time are copied
     * from the log context, not evaluated.
     */
    private OperateLogBody getOperateLogBody(OperateLogTemplate template, OperateLogContext context, AnnotatedElementKey annotatedElementKey) {
        EvaluationContext evaluationContext = context.getEvaluationContext();
        TemplateExpressionEvaluator evaluator = getExpressionEvaluator();

        Expression contentExpression = evaluator.getExpression(template.getContentTemplate(), annotatedElementKey);
        Expression detailExpression = evaluator.getExpression(template.getDetailTemplate(), annotatedElementKey);
        Expression failExpression = evaluator.getExpression(template.getFailTemplate(), annotatedElementKey);
        Expression categoryExpression = evaluator.getExpression(template.getCategoryTemplate(), annotatedElementKey);

        return OperateLogBody.builder()
                .content(contentExpression.getValue(evaluationContext, String.class))
                .fail(failExpression.getValue(evaluationContext, String.class))
                .detail(detailExpression.getValue(evaluationContext, String.class))
                .category(categoryExpression.getValue(evaluationContext, String.class))
                .tenant(context.getTenant())
                .operator(context.getOperator())
                .operatingTime(context.getOperatingTime())
                .build();
    }

    private boolean conditionPassed(String condition, EvaluationContext context, AnnotatedElementKey annotatedElementKey) {

        Expression expression = getExpressionEvaluator().getExpression(condition, annotatedElementKey);

        // Boolean.TRUE.equals treats a null result as false.
        return Boolean.TRUE.equals(expression.getValue(context, Boolean.class));
    }

    /**
     * 创建部分需要的属性信息
     */
    protected OperateLogContext createLogContext(Method targetMethod, Class<?> targetClass, Object[] args) {

        // Built before the method runs; before variables, _ret and _errorMsg are all added later
        // to this same instance.
        EvaluationContext evaluationContext = createEvaluationContext(targetMethod, args);

        Operator operator = getOperatorService().getOperator();
        // Taken before the method runs, so the recorded time marks the start of the call, not its
        // end.
        Date operatingTime = new Date();

        return OperateLogContext.builder()
                .tenant(getTenantId())
                .operatingTime(operatingTime)
                .operator(operator)
                .evaluationContext(evaluationContext).build();
    }

    private EvaluationContext createEvaluationContext(Method targetMethod, Object[] args) {

        return getExpressionEvaluator().createEvaluationContext(
                targetMethod,
                args,
                getBeanResolver());
    }

    /**
     * The key includes the target class, so one interface method on two implementations is cached
     * twice. Concurrent first calls may both compute the method, and each put stores the same
     * result.
     */
    private Method getTargetMethod(Class<?> targetClass, Method method) {
        AnnotatedElementKey methodKey = new AnnotatedElementKey(method, targetClass);
        Method targetMethod = targetMethodCache.get(methodKey);
        if (targetMethod == null) {
            targetMethod = AopUtils.getMostSpecificMethod(method, targetClass);
            targetMethodCache.put(methodKey, targetMethod);
        }
        return targetMethod;
    }

    @Override
    public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
        // Until Spring calls this, beanResolver stays null and is passed as null to
        // createEvaluationContext.
        this.beanResolver = new BeanFactoryResolver(beanFactory);
    }

    public Map<AnnotatedElementKey, Method> getTargetMethodCache() {
        // Returns the live cache itself, so changes made through it affect later lookups.
        return targetMethodCache;
    }

    public String getTenantId() {
        return tenantId;
    }

    public OperatorService getOperatorService() {
        return operatorService;
    }

    public OperateLogRecorder getRecorder() {
        return recorder;
    }

    public TemplateExpressionEvaluator getExpressionEvaluator() {
        return expressionEvaluator;
    }

    public BeanFactoryResolver getBeanResolver() {
        return beanResolver;
    }
}
