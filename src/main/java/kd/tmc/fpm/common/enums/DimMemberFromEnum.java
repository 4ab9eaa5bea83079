package kd.tmc.fpm.common.enums;

/**
 * Where the members of a dimension come from (fpm_dimension.memberfrom): base data, or typed in.
 * The code stored is the constant's name.
 */
public enum DimMemberFromEnum {
    BASE_INFO, CUSTOM;

    public String getCode() {
        return name();
    }
}
