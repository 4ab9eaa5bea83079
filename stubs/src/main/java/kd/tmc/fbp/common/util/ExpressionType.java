// Stands in for the TMC library: the kinds of expression a field tree is built for.
package kd.tmc.fbp.common.util;

public enum ExpressionType {
    /** A condition: its fields are compared, so a field of several base data cannot be used. */
    Condition
}
