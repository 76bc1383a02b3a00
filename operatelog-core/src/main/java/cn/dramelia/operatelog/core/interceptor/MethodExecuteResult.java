/*
 * Holds the outcome of one intercepted call: the return value on success, or the thrown exception
 * and its message on failure.
 */
package cn.dramelia.operatelog.core.interceptor;

/**
 * 方法执行结果
 */
public class MethodExecuteResult {

    private final boolean success;

    private Object returnValue;

    private Throwable throwable;

    private String errorMsg;

    /**
     * Counts as success even when the return value is null; the throwable and message then stay
     * null.
     */
    public MethodExecuteResult(Object returnValue) {
        this.returnValue = returnValue;
        success = true;
    }

    public MethodExecuteResult(Throwable throwable) {
        this.throwable = throwable;
        errorMsg = throwable.getMessage();
        success = false;
    }


    public boolean isSuccess() {
        return success;
    }

    public Object getReturnValue() {
        return returnValue;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
