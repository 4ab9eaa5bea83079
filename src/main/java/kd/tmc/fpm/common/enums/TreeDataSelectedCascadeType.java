package kd.tmc.fpm.common.enums;

/**
 * How checking a node of the two-tree selection dialog's left tree spreads: DOWN checks the
 * nodes below it too.
 */
public enum TreeDataSelectedCascadeType {
    DOWN
}
