/*
 * Evaluates each of the four template strings as an expression against the context's evaluation
 * context to fill the content, fail, detail and category fields, adds tenant, operator and time
 * straight from the context, and passes the resulting body to the recorder.
 */
package cn.dramelia.operatelog.core.logger;

import cn.dramelia.operatelog.core.OperateLogBody;
import cn.dramelia.operatelog.core.context.OperateLogContext;
import cn.dramelia.operatelog.core.service.OperateLogRecorder;

import org.springframework.expression.EvaluationContext;

public class DefaultOperateLogLogger implements OperateLogLogger {
    private final OperateLogRecorder recorder;

    public DefaultOperateLogLogger(OperateLogRecorder recorder) {
        this.recorder = recorder;
    }

    @Override
    public void handle(OperateLogTemplate template, OperateLogContext context) {
        // One evaluation context is shared by all four expressions, so they all see the same
        // variables.
        EvaluationContext evaluationContext = context.getEvaluationContext();
        // 根据模板计算各字段后交给记录器
        OperateLogBody logBody = OperateLogBody
                .builder()
                .content(context.getExpression(template.getContentTemplate()).getValue(evaluationContext, String.class))
                .fail(context.getExpression(template.getFailTemplate()).getValue(evaluationContext, String.class))
                .detail(context.getExpression(template.getDetailTemplate()).getValue(evaluationContext, String.class))
                .category(context.getExpression(template.getCategoryTemplate()).getValue(evaluationContext, String.class))
                .tenant(context.getTenantID())
                .operator(context.getOperator())
                .time(context.getTime())
                .build();

        // The body is fully built before this call, so an exception from any expression means
        // nothing is recorded.
        recorder.record(logBody);
    }
}
