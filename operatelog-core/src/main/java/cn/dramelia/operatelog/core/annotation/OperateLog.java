package cn.dramelia.operatelog.core.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 *
 * 操作日志注解，使用SpEL语法. eg: "修改员工${#employeeName}"
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
public @interface OperateLog {

    /**
     * 操作日志内容
     *
     * @return 操作日志内容，eg： "修改员工${#employeeName}！"
     */
    String content();

    /**
     * 操作失败
     *
     * @return 操作失败日志内容，eg： "修改员工${#employeeName}！"
     */
    String fail() default "";

    /**
     * 操作分类
     * @return 分类名称，eg : "系统管理"
     */
    String category() default "";

    /**
     * 操作内容的详情，详细内容
     *
     * @return 变更详情，eg： "属性"员工姓名"从”张三“修改为”张小三“"
     */
    String detail() default "";

    /**
     * 记录操作日志必须满足的条件，使用SpEL语法
     *
     * @return 正确的SpEL表达式
     */
    String condition() default "true";

    /**
     * 可以前置预设一些字段，并填入到上下文(ExpressionContext)
     *
     * @return 前置的模版内容，需要填入上下文的key和内容。 eg: "originReal=#employeeDTO.getRealName()", "status=#employee.getStatus()"
     */
    String [] before() default {""};
}
