package cn.dramelia.operatelog.core.context;

import java.util.Stack;

/**
 * 设置当前线程的上下文信息，供日志记录时使用，业务代码中无需使用
 */
public class OperateLogContextHolder {

    /**
     * One stack per thread, so nested logged calls each push a context and the innermost sits on
     * top. Threads started while a stack is set inherit a copy of it, so they see the outer
     * contexts but push and pop their own.
     */
    private static final InheritableThreadLocal<Stack<OperateLogContext>> contextStack = new InheritableThreadLocal<>() {
        @Override
        protected Stack<OperateLogContext> childValue(Stack<OperateLogContext> parentValue) {
            Stack<OperateLogContext> stack = new Stack<>();
            stack.addAll(parentValue);
            return stack;
        }
    };

    /**
     * Returns the innermost context; a context must already be set on this thread.
     */
    public static OperateLogContext getContext() {
        return contextStack.get().peek();
    }

    public static void setContext(OperateLogContext context) {
        Stack<OperateLogContext> operateLogContexts = contextStack.get();
        if (operateLogContexts == null) {
            Stack<OperateLogContext> stack = new Stack<>();
            stack.push(context);
            contextStack.set(stack);
        } else {
            operateLogContexts.push(context);
        }
    }

    /**
     * Removing the thread local once empty leaves pooled threads holding nothing.
     */
    public static void clearContext() {
        Stack<OperateLogContext> stack = contextStack.get();
        if (stack != null) {
            stack.pop();
            if (stack.size() == 0) {
                contextStack.remove();
            }
        }
    }
}
