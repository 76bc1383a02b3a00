/*
 * Holds the expression strings that a logger evaluates into a log body's fields.
 */
package cn.dramelia.operatelog.core.logger;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

@Data
@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class OperateLogTemplate {
    private String contentTemplate;
    private String failTemplate;
    private String categoryTemplate;
    private String detailTemplate;
}
