package kd.tmc.fpm.business.mvc.repository;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;

/**
 * Loads body systems with their dimensions.
 */
public interface IDimensionRepository {

    /** The body system with its dimensions and members, or null when there is none with that id. */
    FundPlanSystem loadSystem(Long systemId);
}
