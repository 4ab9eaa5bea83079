package kd.tmc.fpm.business.mvc.controller.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportVerifyCheckEffectEnum;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.VerifyReport;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.mvc.controller.IReportVerifyController;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.mvc.repository.impl.PlanChangeRepository;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.mvc.service.dto.ReportRuleCheckDTO;
import kd.tmc.fpm.business.mvc.service.dto.ReportVerifyRuleNotifyDTO;
import kd.tmc.fpm.business.mvc.view.IReportVerifyView;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportDataManagerV2;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;

/**
 * Checks reports against the verify rules of their body system and reports to its view.
 * <p>
 * A rule (fpm_reportcheckrule) compares its left and right expression with its operator (&gt;,
 * &gt;=, =, &lt;=, &lt;, !=). An expression is a sum of terms joined by " + " or " - " (with spaces,
 * as member numbers hold hyphens); a term is the number of a subject member of the body system,
 * whose amount is its own stored plan amount or else the total of its children (as the sheet
 * shows it), or a number. The rule is checked once for each combination of the other dimensions'
 * members (org, currency, period, ...) among the report's stored values; each combination where it
 * does not hold becomes a notice.
 */
public class ReportVerifyControllerImpl implements IReportVerifyController {

    private static final String PLUS = "+";
    private static final String MINUS = "-";

    private final IReportVerifyView view;
    private final Long reportId;

    public ReportVerifyControllerImpl(IReportVerifyView view) {
        this(view, null);
    }

    /**
     * A controller of a page showing one of several reports (an adjustment bill's): only that
     * report's check refuses a submit with the page's unsaved edits.
     */
    public ReportVerifyControllerImpl(IReportVerifyView view, Long reportId) {
        this.view = view;
        this.reportId = reportId;
    }

    /**
     * A report without a check (its body system has no enabled rule) is not checked. A failing rule
     * cancels the operation and opens the result dialog; a check outside a submit that passes says
     * so; a rule that cannot be read, or a submit from a page with unsaved edits, cancels the
     * operation with a warning.
     */
    @Override
    public void ruleCheck(ReportRuleCheckDTO checkDTO, BeforeDoOperationEventArgs args) {
        if (checkDTO == null) {
            return;
        }
        String managerJson = checkDTO.getReportManagerJson();
        if (checkDTO.isCommit() && managerJson != null && (reportId == null || reportId.equals(checkDTO.getReportId()))
                && FpmSerializeUtil.deserialize(managerJson, ReportDataManagerV2.class).isDirty()) {
            // The rules read the stored values: a submit with unsaved edits would pass them unchecked
            view.showWarnMessage(ResManager.loadKDString("有发生数据变更，请先保存。", "ReportVerifyControllerImpl_2", "tmc-fpm-business", new Object[0]));
            args.setCancel(true);
            return;
        }
        VerifyReport report = checkDTO.getReport();
        FundPlanSystem system = new DimensionRepository().loadSystem(report.getSystemId());
        Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        Map<Map<Long, Object>, Map<Long, BigDecimal>> combinations = subjectAmounts(report.getReportId(), checkDTO.getAdjustId(), system, subjectDim.getId());
        List<ReportVerifyRuleNotifyDTO> notices = new ArrayList<>();
        DynamicObject[] rules = BusinessDataServiceHelper.load("fpm_reportcheckrule", "id,number,leftexpress,operator,rightexpress,checkeffect",
                new QFilter[]{new QFilter("id", "in", checkDTO.getRuleIds())});
        for (DynamicObject rule : rules) {
            String operator = rule.getString("operator");
            if (operator == null || !operator.matches(">|>=|=|<=|<|!=")) {
                warnUnreadable(rule, operator);
                args.setCancel(true);
                return;
            }
            Map<DimMember, Integer> left = new LinkedHashMap<>();
            Map<DimMember, Integer> right = new LinkedHashMap<>();
            BigDecimal leftConstant = parse(rule, rule.getString("leftexpress"), subjectDim, left);
            BigDecimal rightConstant = leftConstant == null ? null : parse(rule, rule.getString("rightexpress"), subjectDim, right);
            if (rightConstant == null) {
                args.setCancel(true);
                return;
            }
            List<Object> subjectIds = new ArrayList<>();
            left.keySet().forEach(member -> subjectIds.add(member.getId()));
            right.keySet().stream().filter(member -> !left.containsKey(member)).forEach(member -> subjectIds.add(member.getId()));
            combinations.forEach((combination, amounts) -> {
                BigDecimal leftValue = leftConstant.add(sum(left, amounts));
                BigDecimal rightValue = rightConstant.add(sum(right, amounts));
                if (!holds(operator, leftValue.compareTo(rightValue))) {
                    notices.add(notice(checkDTO, rule, system, combination, subjectIds, leftValue, rightValue));
                }
            });
        }
        if (!notices.isEmpty()) {
            args.setCancel(true);
            Map<String, String> params = new HashMap<>();
            params.put("fromCommit", String.valueOf(checkDTO.isCommit()));
            params.put("batchCommit", String.valueOf(checkDTO.isFromList()));
            params.put("allCommitReportNum", String.valueOf(checkDTO.getReportCount()));
            params.put("dataVerifyResult", JSON.toJSONString(notices));
            view.showVerifyResultDialog(params);
        } else if (!checkDTO.isCommit() && !checkDTO.isFromList()) {
            view.showSuccessMessage(ResManager.loadKDString("数据校验通过。", "ReportVerifyControllerImpl_0", "tmc-fpm-business", new Object[0]));
        }
    }

    /**
     * The stored plan amounts of the report by subject member (with the adjustments of the bill
     * added, when one is given), for each combination of the other dimensions' members (dimension
     * id to member id or value).
     */
    private static Map<Map<Long, Object>, Map<Long, BigDecimal>> subjectAmounts(Long reportId, Long adjustId, FundPlanSystem system, Long subjectDimId) {
        Map<Long, TemplateDim> dims = new HashMap<>();
        for (Dimension dimension : system.getDimList()) {
            TemplateDim dim = new TemplateDim();
            dim.setDimensionId(dimension.getId());
            dim.setDimType(dimension.getDimType());
            dims.put(dimension.getId(), dim);
        }
        Map<Map<Long, Object>, Map<Long, BigDecimal>> combinations = new LinkedHashMap<>();
        List<ReportData> values = new ArrayList<>(new ReportRepository().loadReportData(reportId, dims));
        if (adjustId != null) {
            values.addAll(new PlanChangeRepository().loadAdjustData(adjustId, reportId, dims));
        }
        for (ReportData value : values) {
            Map<Long, Object> combination = value.getDimValMap();
            Object subjectId = combination.remove(subjectDimId);
            Map<Long, BigDecimal> amounts = combinations.computeIfAbsent(combination, key -> new HashMap<>());
            BigDecimal amount = value.getAdjustAmt() != null ? value.getAdjustAmt() : value.getPlanAmt();
            if (subjectId instanceof Long && amount != null) {
                amounts.merge((Long) subjectId, amount, BigDecimal::add);
            }
        }
        return combinations;
    }

    /**
     * Reads an expression into its subject members (with their sign, 1 or -1, added up) and returns
     * the sum of its numbers; null, after a warning, when a term is neither a subject member's number
     * nor a number, or terms and signs do not alternate.
     */
    private BigDecimal parse(DynamicObject rule, String expression, Dimension subjectDim, Map<DimMember, Integer> members) {
        BigDecimal constant = BigDecimal.ZERO;
        String[] tokens = expression == null ? new String[0] : expression.trim().split("\\s+");
        int sign = 1;
        for (int i = 0; i < tokens.length; i++) {
            String token = tokens[i];
            if (i % 2 == 1) {
                if (!PLUS.equals(token) && !MINUS.equals(token)) {
                    warnUnreadable(rule, token);
                    return null;
                }
                sign = PLUS.equals(token) ? 1 : -1;
                continue;
            }
            DimMember member = subjectDim.getAllDimMemberList().stream().filter(m -> token.equals(m.getNumber())).findFirst().orElse(null);
            if (member != null) {
                members.merge(member, sign, Integer::sum);
            } else if (token.matches("-?\\d+(\\.\\d+)?")) {
                constant = constant.add(new BigDecimal(token).multiply(BigDecimal.valueOf(sign)));
            } else {
                warnUnreadable(rule, token);
                return null;
            }
        }
        if (tokens.length % 2 == 0) {
            warnUnreadable(rule, expression);
            return null;
        }
        return constant;
    }

    private void warnUnreadable(DynamicObject rule, String text) {
        view.showWarnMessage(String.format(ResManager.loadKDString("校验规则“%1$s”无法识别“%2$s”，请检查规则。", "ReportVerifyControllerImpl_1",
                "tmc-fpm-business", new Object[0]), rule.getString("number"), text));
    }

    /** The signed sum of the members' amounts in one combination. */
    private static BigDecimal sum(Map<DimMember, Integer> members, Map<Long, BigDecimal> amounts) {
        BigDecimal sum = BigDecimal.ZERO;
        for (Map.Entry<DimMember, Integer> member : members.entrySet()) {
            sum = sum.add(amount(member.getKey(), amounts).multiply(BigDecimal.valueOf(member.getValue())));
        }
        return sum;
    }

    /** A member's own amount, else the total of its children's. */
    private static BigDecimal amount(DimMember member, Map<Long, BigDecimal> amounts) {
        BigDecimal own = amounts.get(member.getId());
        if (own != null) {
            return own;
        }
        return member.getChildren().stream().map(child -> amount(child, amounts)).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    private static boolean holds(String operator, int compare) {
        switch (operator) {
            case ">":
                return compare > 0;
            case ">=":
                return compare >= 0;
            case "=":
                return compare == 0;
            case "<=":
                return compare <= 0;
            case "<":
                return compare < 0;
            default:
                return compare != 0;
        }
    }

    private static ReportVerifyRuleNotifyDTO notice(ReportRuleCheckDTO checkDTO, DynamicObject rule, FundPlanSystem system, Map<Long, Object> combination,
                                                    List<Object> subjectIds, BigDecimal leftValue, BigDecimal rightValue) {
        ReportVerifyRuleNotifyDTO notice = new ReportVerifyRuleNotifyDTO();
        notice.setReportNumber(checkDTO.getReport().getNumber());
        notice.setOrgName(checkDTO.getReport().getOrgName());
        notice.setRuleId(rule.getLong("id"));
        notice.setCheckResult(String.valueOf(false));
        notice.setCheckEffect(ReportVerifyCheckEffectEnum.DISABLE.getCode().equals(rule.getString("checkeffect"))
                ? ReportVerifyCheckEffectEnum.DISABLE : ReportVerifyCheckEffectEnum.REPORT);
        notice.setFromCommit(checkDTO.isCommit());
        notice.setLeftExpressResult(leftValue);
        notice.setRightExpressResult(rightValue);
        notice.setReportOrgDimensionId(member(system, DimensionType.ORG, combination));
        notice.setCurrencyDimensionId(member(system, DimensionType.CURRENCY, combination));
        notice.setSubjectDimensionId(subjectIds);
        notice.setPeriodDimensionId(member(system, DimensionType.PERIOD, combination));
        notice.setSettlementTypeDimensionId(member(system, DimensionType.SETTLEMENT_TYPE, combination));
        notice.setCompanyDimensionId(member(system, DimensionType.COMPANY, combination));
        return notice;
    }

    /** The member of the combination in the system's dimension of that kind, as a one-item list; empty when it has none. */
    private static List<Object> member(FundPlanSystem system, DimensionType type, Map<Long, Object> combination) {
        Dimension dimension = system.getMainDimensionByDimType(type);
        Object member = dimension == null ? null : combination.get(dimension.getId());
        return member == null ? Collections.emptyList() : Collections.singletonList(member);
    }
}
