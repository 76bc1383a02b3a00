package cn.dramelia.operatelog.core.spel;

/**
 * 自定义Spel函数表达式
 *
 * 例如
 *
 * public class CurrentDateTimeFunction implements SpelFunction {
 *
 *     @Override
 *     public String functionName() {
 *         return "currentDateTime"; // #currentDateTime
 *     }
 *
 *     @Override
 *     public Object apply(Object value) {
 *         return LocalDateTime.now().toString();
 *     }
 * }
 */
public interface SpelFunction {

    /**
     * 方法名，例如 currentDateTime
     */
	String functionName();

    /**
     * 生效逻辑
     *
     * @param value 形参
     * @return 结果
     */
    Object apply(Object value);
}
