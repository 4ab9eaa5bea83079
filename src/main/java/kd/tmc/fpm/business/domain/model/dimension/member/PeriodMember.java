package kd.tmc.fpm.business.domain.model.dimension.member;

/**
 * A member of the period dimension.
 */
public class PeriodMember extends DimMember {
}
