package kd.tmc.fpm.business.mvc.converter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.MemberType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.dimension.member.SubjectMember;

/**
 * Turns the stored records of a body system's dimensions into the dimension model.
 */
public class DimensionPOConverter {

    /**
     * A main dimension (an fpm_dimension record) with its members (fpm_member records, in any
     * order); the members are linked into their tree by parent. Its members are base data.
     */
    public static Dimension convertToMainDimension(DynamicObject dimension, List<DynamicObject> members) {
        Dimension model = new Dimension();
        model.setId(dimension.getLong("id"));
        model.setSystemId(dimension.getLong("bodysystem.id"));
        model.setNumber(dimension.getString("number"));
        model.setName(dimension.getString("name"));
        model.setCffName(dimension.getString("cffname"));
        model.setDimType(DimensionType.getDimsionByNumber(dimension.getString("basedata")));
        model.setMemberType(MemberType.BASE_DATA);
        model.setMustInput(true);
        Map<Long, DimMember> byId = new HashMap<>();
        for (DynamicObject member : members) {
            DimMember dimMember = newMember(model.getDimType(), member);
            dimMember.setId(member.getLong("id"));
            dimMember.setNumber(member.getString("number"));
            dimMember.setName(member.getString("name"));
            dimMember.setLevel(member.getInt("level"));
            dimMember.setSortCode(member.getString("sortcode"));
            dimMember.setParentId(member.getLong("parent.id"));
            byId.put(dimMember.getId(), dimMember);
            model.getAllDimMemberList().add(dimMember);
        }
        for (DimMember member : model.getAllDimMemberList()) {
            DimMember parent = byId.get(member.getParentId());
            if (parent != null) {
                parent.getChildren().add(member);
            }
        }
        return model;
    }

    /**
     * A detail field (an fpm_detailplanfields record): its number and preset kind come from
     * detaildimtype, its member type from datatype; an ENUM field offers the values of option.
     */
    public static Dimension convertToDetailDimension(DynamicObject field) {
        Dimension model = new Dimension();
        model.setId(field.getLong("id"));
        model.setSystemId(field.getLong("bodysys.id"));
        model.setNumber(field.getString("detaildimtype"));
        model.setName(field.getString("name"));
        model.setDimType(DimensionType.DETAILDIM);
        model.setDetailDimType(DetailDimType.getDimsionByNumber(field.getString("detaildimtype")));
        model.setMemberType(MemberType.getDimsionByNumber(field.getString("datatype")));
        if (model.getMemberType() == MemberType.ENUM && field.getString("option") != null) {
            model.setMemberValList(Arrays.asList(field.getString("option").split(",")));
        }
        model.setMustInput(field.getBoolean("ismustinput"));
        model.setVisible(field.getBoolean("isshow"));
        return model;
    }

    /** A member of its kind: a period, a plan subject with its flow, or a plain member. */
    private static DimMember newMember(DimensionType dimType, DynamicObject member) {
        if (dimType == DimensionType.PERIOD) {
            return new PeriodMember();
        }
        if (dimType == DimensionType.SUBJECTS) {
            SubjectMember subject = new SubjectMember();
            subject.setFlow(member.getString("flow"));
            return subject;
        }
        return new DimMember();
    }

    /** A report type (an fpm_reporttype record) with the report type of its detail periods. */
    public static ReportPeriodType convertToPeriodType(DynamicObject reportType) {
        ReportPeriodType model = new ReportPeriodType();
        model.setId(reportType.getLong("id"));
        model.setRollIncludeDetailPeriod(reportType.getBoolean("isrollincludedetail"));
        DynamicObject detail = reportType.getDynamicObject("detailperiodtype");
        if (detail != null) {
            model.setDetailPeriodType(convertToPeriodType(detail));
        }
        return model;
    }
}
