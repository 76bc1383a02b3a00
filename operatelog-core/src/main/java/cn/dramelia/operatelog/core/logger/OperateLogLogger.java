/*
 * Contract for turning a template and its operation context into a log entry.
 */
package cn.dramelia.operatelog.core.logger;

import cn.dramelia.operatelog.core.context.OperateLogContext;

public interface OperateLogLogger {

    void handle(OperateLogTemplate template, OperateLogContext context);
}
