package cn.dramelia.operatelog.core.service;

import cn.dramelia.operatelog.core.OperateLogBody;

/**
 * 操作日志记录器
 *
 */
public interface OperateLogRecorder {

    /**
     * 记录日志
     *
     * @param body 要记录的日志内容
     */
    void record(OperateLogBody body);


}
