package cn.dramelia.operatelog.core.service;

import cn.dramelia.operatelog.core.Operator;

/**
 * 默认的实现，不知道当前操作人
 *
 */
public class DefaultOperatorServiceImpl implements OperatorService {
    @Override
    public Operator getOperator() {
        // With no OperatorService of the application's own, records hold no operator.
        return null;
    }
}
