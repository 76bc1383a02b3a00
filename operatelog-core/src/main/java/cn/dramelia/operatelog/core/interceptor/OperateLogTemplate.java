/*
 * Raw SpEL templates for one log entry; the interceptor sets category and detail, then only
 * content or fail.
 */
package cn.dramelia.operatelog.core.interceptor;

import lombok.Builder;
import lombok.Data;

/**
 * 日志SpEl模版，用来生成赋值后的打印模版
 */
@Data
@Builder
public class OperateLogTemplate {

    private String contentTemplate;

    private String failTemplate;

    /**
     * 日志分类模版，支持配置化表达式
     */
    private String categoryTemplate;

    /**
     * 日志详情模版，支持配置化表达式
     */
    private String detailTemplate;

}
