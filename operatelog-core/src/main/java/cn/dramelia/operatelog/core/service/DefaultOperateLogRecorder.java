/*
 * Fallback recorder that writes each log body to standard output.
 */
package cn.dramelia.operatelog.core.service;

import cn.dramelia.operatelog.core.OperateLogBody;

/**
 * 默认的实现
 *
 */
public class DefaultOperateLogRecorder implements OperateLogRecorder {
    @Override
    public void record(OperateLogBody body) {
        // Output is whatever OperateLogBody's toString returns; nothing is stored.
        System.out.println(body.toString());
    }
}
