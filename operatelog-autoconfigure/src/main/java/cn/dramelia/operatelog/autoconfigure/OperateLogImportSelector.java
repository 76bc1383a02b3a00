package cn.dramelia.operatelog.autoconfigure;

import cn.dramelia.operatelog.autoconfigure.configuration.OperateLogProxyAutoConfiguration;

import org.springframework.context.annotation.DeferredImportSelector;
import org.springframework.core.type.AnnotationMetadata;

/**
 * <p>@EnableOperateLog 导入的配置.</p>
 * Both modes import the proxy configuration: no AspectJ weaving is done. Deferred, so the
 * application's own beans are registered before the @ConditionalOnMissingBean defaults.
 */
public class OperateLogImportSelector implements DeferredImportSelector {

    @Override
    public String[] selectImports(AnnotationMetadata importingClassMetadata) {
        return new String[]{OperateLogProxyAutoConfiguration.class.getName()};
    }
}
