/*
 * Parses the strings of the log annotations: a string starting with # or @ is one plain SpEL
 * expression, anything else is a template whose ${...} parts are evaluated and the rest kept as
 * text. It also carries the function factory, so evaluators built on it can register the custom
 * functions.
 */
package cn.dramelia.operatelog.core.spel;

import org.springframework.expression.Expression;
import org.springframework.expression.ParserContext;
import org.springframework.expression.common.TemplateParserContext;
import org.springframework.expression.spel.standard.SpelExpressionParser;

/**
 * 操作日志表达式解析器：以"#"或"@"开头的是一个SpEL表达式，其余的是模版，"${...}"中的是SpEL
 */
public class SpelFunctionExpressionParser extends SpelExpressionParser {

    /**
     * "saved ${#_ret}" keeps "saved " as literal text and evaluates #_ret.
     */
    private static final ParserContext TEMPLATE = new TemplateParserContext("${", "}");

    private final SpelFunctionFactory functionFactory;

    public SpelFunctionExpressionParser(SpelFunctionFactory functionFactory) {
        this.functionFactory = functionFactory;
    }

    @Override
    public Expression parseExpression(String expressionString) {
        // A condition such as "#_ret != null" is thus parsed as a whole expression, not as literal
        // text.
        if (expressionString.startsWith("#") || expressionString.startsWith("@")) {
            return super.parseExpression(expressionString);
        }
        return super.parseExpression(expressionString, TEMPLATE);
    }

    public SpelFunctionFactory getFunctionFactory() {
        return functionFactory;
    }
}
