/*
 * Wires operate logging into Spring AOP through an advisor that sends calls to @OperateLog methods
 * through an OperateLogInterceptor. The interceptor is built from a chain of beans: SpelFunction
 * beans go into a function factory, then an expression parser, then a template evaluator. The
 * operator service and recorder are also handed to the interceptor. Each of these four beans has a
 * default that backs off when the application defines its own. The tenant comes from the importing
 * class's @EnableOperateLog attributes, which setImportMetadata stores for advisor() to read.
 */
package cn.dramelia.operatelog.autoconfigure.configuration;

import cn.dramelia.operatelog.autoconfigure.annotation.EnableOperateLog;
import cn.dramelia.operatelog.core.annotation.OperateLog;
import cn.dramelia.operatelog.core.interceptor.OperateLogInterceptor;
import cn.dramelia.operatelog.core.service.DefaultOperateLogRecorder;
import cn.dramelia.operatelog.core.service.DefaultOperatorServiceImpl;
import cn.dramelia.operatelog.core.service.OperateLogRecorder;
import cn.dramelia.operatelog.core.service.OperatorService;
import cn.dramelia.operatelog.core.spel.SpelFunction;
import cn.dramelia.operatelog.core.spel.SpelFunctionExpressionParser;
import cn.dramelia.operatelog.core.spel.SpelFunctionFactory;
import cn.dramelia.operatelog.core.spel.TemplateExpressionEvaluator;

import java.util.List;
import java.util.Map;

import org.springframework.aop.support.DefaultBeanFactoryPointcutAdvisor;
import org.springframework.aop.support.annotation.AnnotationMatchingPointcut;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.ImportAware;
import org.springframework.core.type.AnnotationMetadata;

/**
 * <p>操作日志 Spring Proxy 自动配置</p>
 */
@Configuration
public class OperateLogProxyAutoConfiguration implements ImportAware {

    private String tenant;

    /**
     * The parser, operator service and recorder passed here are either the defaults below or
     * application-defined beans of the same types.
     */
    @Bean
    public DefaultBeanFactoryPointcutAdvisor advisor(OperatorService operatorService,
                                                     OperateLogRecorder recorder,
                                                     SpelFunctionExpressionParser expressionParser,
                                                     BeanFactory beanFactory) {
        DefaultBeanFactoryPointcutAdvisor advisor = new DefaultBeanFactoryPointcutAdvisor();
        // A null class annotation matches every class, so only methods annotated with @OperateLog
        // are intercepted.
        advisor.setPointcut(new AnnotationMatchingPointcut(null, OperateLog.class));
        // The evaluator is created here rather than registered as a bean, so applications cannot
        // swap it without replacing this advisor.
        TemplateExpressionEvaluator expressionEvaluator = new TemplateExpressionEvaluator(expressionParser);
        // The tenant is read once here, so every intercepted call logs the same tenant.
        OperateLogInterceptor interceptor = new OperateLogInterceptor(tenant, operatorService, recorder, expressionEvaluator);
        // The interceptor receives the container's bean factory before it is installed as advice.
        interceptor.setBeanFactory(beanFactory);
        advisor.setAdvice(interceptor);
        return advisor;
    }

    /**
     * Because the list is optional, the factory is still created when the context holds no
     * SpelFunction beans.
     */
    @Bean
    @ConditionalOnMissingBean(SpelFunctionFactory.class)
    public SpelFunctionFactory spelFunctionFactory(@Autowired(required = false) List<SpelFunction> parseFunctions) {
        return new SpelFunctionFactory(parseFunctions);
    }

    /**
     * The parser is built on whichever SpelFunctionFactory is present, default or custom.
     */
    @Bean
    @ConditionalOnMissingBean(SpelFunctionExpressionParser.class)
    public SpelFunctionExpressionParser operateLogTemplateParser(SpelFunctionFactory functionFactory) {
        return new SpelFunctionExpressionParser(functionFactory);
    }

    /**
     * Applies only when the application supplies no OperatorService of its own.
     */
    @Bean
    @ConditionalOnMissingBean(OperatorService.class)
    public OperatorService defaultOperatorService() {
        return new DefaultOperatorServiceImpl();
    }

    /**
     * Applies only when the application supplies no OperateLogRecorder of its own.
     */
    @Bean
    @ConditionalOnMissingBean(OperateLogRecorder.class)
    public OperateLogRecorder defaultOperateLogRecorder() {
        return new DefaultOperateLogRecorder();
    }

    @Override
    public void setImportMetadata(AnnotationMetadata importMetadata) {
        // Attributes are looked up by the annotation's fully qualified name; the lookup yields
        // null when the importing class lacks @EnableOperateLog.
        Map<String, Object> annotationAttributes = importMetadata.getAnnotationAttributes(EnableOperateLog.class.getName());
        // This check runs only with assertions enabled; without them, missing attributes fail on
        // the next line.
        assert annotationAttributes != null;
        // The attribute defaults to "tenant", so it is present whenever the annotation is.
        this.tenant = annotationAttributes.get("tenant").toString();
    }
}
