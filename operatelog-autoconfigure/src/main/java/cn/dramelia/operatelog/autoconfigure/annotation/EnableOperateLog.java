package cn.dramelia.operatelog.autoconfigure.annotation;

import cn.dramelia.operatelog.autoconfigure.OperateLogImportSelector;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.AdviceMode;
import org.springframework.context.annotation.Import;

/**
 * <P>启用操作日志.</P>
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Import(OperateLogImportSelector.class)
public @interface EnableOperateLog {
    /**
     * 标记当前业务是属于哪个租户
     */
    String tenant() default "tenant";

    /**
     * 切面代理模式<br>
     *
     * @return 默认走 Spring Proxy
     * 可手动指定AspectJ 动态代理
     */
    AdviceMode mode() default AdviceMode.PROXY;
}
