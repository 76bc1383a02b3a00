package cn.dramelia.operatelog.core.service;

import cn.dramelia.operatelog.core.Operator;

/**
 * 获取操作人信息
 *
 */
public interface OperatorService {


    /**
     * 获取操作人
     *
     * @return 操作人
     */
    Operator getOperator();
}
