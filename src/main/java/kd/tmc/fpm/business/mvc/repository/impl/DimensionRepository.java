/*
 * Assembles one FundPlanSystem in a fixed sequence: the system record, then all its fpm_member
 * rows grouped by dimension, then its fpm_dimension rows converted with those groups, then its
 * detail fields, then the report types of its applyrereportentry rows. Main and detail dimensions
 * share one dimList, with main dimensions first.
 */
package kd.tmc.fpm.business.mvc.repository.impl;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.mvc.converter.DimensionPOConverter;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;

/**
 * Reads a body system from fpm_bodysysmanage, its main dimensions from fpm_dimension (by id)
 * with their fpm_member members, and its detail fields from fpm_detailplanfields.
 */
public class DimensionRepository implements IDimensionRepository {

    @Override
    public FundPlanSystem loadSystem(Long systemId) {
        // A null id skips the load entirely; both a null id and an id with no record give null.
        DynamicObject system = systemId == null ? null : BusinessDataServiceHelper.loadSingle(systemId, "fpm_bodysysmanage");
        if (system == null) {
            return null;
        }
        FundPlanSystem model = new FundPlanSystem();
        model.setId(systemId);
        model.setNumber(system.getString("number"));
        model.setName(system.getString("name"));
        // One filter serves both the member and the dimension query, since both entities link to
        // the system through bodysystem.
        QFilter ofSystem = new QFilter("bodysystem", "=", systemId);
        // Members are read once from the cache and grouped by dimension.id, so each dimension
        // finds its list with a map lookup rather than a query of its own.
        Map<Long, List<DynamicObject>> members = BusinessDataServiceHelper.loadFromCache("fpm_member", "id,number,name,level,sortcode,parent,flow,dimension",
                new QFilter[]{ofSystem}).values()
                .stream().collect(Collectors.groupingBy(member -> member.getLong("dimension.id")));
        DynamicObject[] dimensions = BusinessDataServiceHelper.load("fpm_dimension", "id,bodysystem,number,name,cffname,basedata", new QFilter[]{ofSystem});
        for (DynamicObject dimension : dimensions) {
            model.getDimList().add(DimensionPOConverter.convertToMainDimension(dimension,
                    members.getOrDefault(dimension.getLong("id"), Collections.emptyList())));
        }
        // Detail fields link to the system through bodysys rather than bodysystem.
        for (DynamicObject field : BusinessDataServiceHelper.load("fpm_detailplanfields", "id,bodysys,detaildimtype,name,datatype,option,ismustinput,isshow",
                new QFilter[]{new QFilter("bodysys", "=", systemId)})) {
            model.getDimList().add(DimensionPOConverter.convertToDetailDimension(field));
        }
        for (DynamicObject row : system.getDynamicObjectCollection("applyrereportentry")) {
            DynamicObject reportType = row.getDynamicObject("rerporttype");
            // Rows without a report type are skipped; each report type brings its chain of detail
            // period types through convertToPeriodType.
            if (reportType != null) {
                model.getPeriodTypeList().add(DimensionPOConverter.convertToPeriodType(reportType));
            }
        }
        return model;
    }
}
