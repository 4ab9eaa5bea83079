package kd.tmc.fpm.business.service.innertrade;

import java.util.List;
import java.util.Map;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.service.dto.ReportInnerTradePoolMatchDataDTO;
import kd.tmc.fpm.business.mvc.service.dto.ReportInnerTradeQueryDTO;
import kd.tmc.fpm.business.mvc.service.dto.ReportInnerTradeQueryResultDTO;

/**
 * The inner-trade pool: the values the orgs of a body system plan with each other, paired by the
 * system's inner-audit rules (fpm_innertraderule) from the stored report data of both sides.
 */
public interface IReportInnerTradeCheckService {

    /** The pool rows of the query's org (and the orgs below it) in its periods, amounts converted; fails without a rate. */
    FpmOperateResult<List<ReportInnerTradeQueryResultDTO>> queryInnerTradePool(ReportInnerTradeQueryDTO queryDTO);

    /**
     * The pool rows of a report: its values on the page members given against the reports of the
     * other orgs of its system and period, by the rules given (every enabled inner-audit rule of
     * the system when none is given).
     */
    List<ReportInnerTradePoolMatchDataDTO> matchReport(Long reportId, List<Long> ruleIds, List<Long> pageDimValList);

    /** The values (dimension id to value) by which a value of the report org names the row's counterpart org. */
    Map<Long, Object> getCounterpartDimValues(FundPlanSystem system, ReportInnerTradePoolMatchDataDTO matchData);
}
