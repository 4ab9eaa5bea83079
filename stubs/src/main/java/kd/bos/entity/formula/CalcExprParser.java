// Stands in for the host platform: reads the variables of a formula expression.
package kd.bos.entity.formula;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CalcExprParser {

    private static final Pattern NAME = Pattern.compile("'[^']*'|\"[^\"]*\"|([A-Za-z_][\\w]*(?:\\.[A-Za-z_][\\w]*)*)(\\s*\\()?");
    private static final List<String> WORDS = Arrays.asList("and", "or", "not", "true", "false", "null");

    /**
     * The distinct field paths an expression names, in order, e.g. "amount * 2 + org.name" gives
     * amount and org.name; text in quotes, function names and the words and/or/not/true/false/null
     * are none.
     */
    public static String[] getExprVariables(String expression) {
        Set<String> variables = new LinkedHashSet<>();
        Matcher matcher = NAME.matcher(expression);
        while (matcher.find()) {
            String name = matcher.group(1);
            if (name != null && matcher.group(2) == null && !WORDS.contains(name.toLowerCase())) {
                variables.add(name);
            }
        }
        return variables.toArray(new String[0]);
    }
}
