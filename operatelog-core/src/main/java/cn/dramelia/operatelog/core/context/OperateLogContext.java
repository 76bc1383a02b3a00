package cn.dramelia.operatelog.core.context;

import cn.dramelia.operatelog.core.Operator;

import java.util.Date;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import org.springframework.expression.EvaluationContext;

/**
 * 操作日志上下文，携带着日志记录必须要的属性
 */
@Getter
@Setter
@Builder
public class OperateLogContext {

    /**
     * 租户ID
     */
    private String tenant;

    /**
     * 当前执行人
     */
    private Operator operator;

    /**
     * 操作时间
     */
    private Date operatingTime;

    /**
     * 操作表达式执行器，SpEL执行器
     */
    private EvaluationContext evaluationContext;

}
