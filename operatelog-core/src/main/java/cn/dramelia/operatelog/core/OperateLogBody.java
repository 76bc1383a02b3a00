package cn.dramelia.operatelog.core;

import java.io.Serializable;
import java.util.Date;

import lombok.Builder;
import lombok.Data;

/**
 * 一条操作日志，交给OperateLogRecorder记录
 */
@Data
@Builder
public class OperateLogBody implements Serializable {

    /**
     * 操作日志内容，方法执行失败时为空
     */
    private String content;

    /**
     * 操作失败日志内容，方法执行成功时为空
     */
    private String fail;

    /**
     * 操作内容的详情
     */
    private String detail;

    /**
     * 操作分类
     */
    private String category;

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
}
