package kd.tmc.fpm.common.enums;

/**
 * How the two-tree selection dialog moves nodes: with their place in the source hierarchy, or
 * as a flat list.
 */
public enum TreeDataSelectedType {
    SETPARENT, NOTREESTRU
}
