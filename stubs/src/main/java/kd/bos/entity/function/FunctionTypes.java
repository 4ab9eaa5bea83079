// Stands in for the host platform: the functions an expression of the condition and formula editors may call.
package kd.bos.entity.function;

import java.util.Arrays;
import java.util.List;

public class FunctionTypes {

    private final List<String> names;

    private FunctionTypes(List<String> names) {
        this.names = names;
    }

    /** The host's functions. */
    public static FunctionTypes get() {
        return new FunctionTypes(Arrays.asList("ISNULL", "LEN", "SUBSTRING", "ROUND", "TODAY"));
    }

    /** The functions as the editors read them: one FunctionType element a function. */
    public static String serializeToXML(FunctionTypes functionTypes) {
        StringBuilder xml = new StringBuilder("<FunctionTypes>");
        functionTypes.names.forEach(name -> xml.append("<FunctionType Id=\"").append(name).append("\"/>"));
        return xml.append("</FunctionTypes>").toString();
    }
}
