/*
 * Builds a ReportTemplate from one fpm_template record. First it copies the ids the template
 * covers and its subject settings onto the model. Then convertToDim turns each layoutentry row
 * into a TemplateDim, which is filed under page, row or column and sorted by level. convertToDim
 * reads the model's subject and currency ids, so those lists must be filled before the layout loop
 * runs. Every multi base data field is read through ids as its fbasedataid ids.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.common.enums.RowColType;

/**
 * Turns a stored template (an fpm_template record) into the template model.
 */
public class TemplatePOConverter {

    /**
     * The template: the orgs (user), report types, currencies (currencymember) and subjects
     * (subjectmember) it covers, its subject settings (subjecttentry) and its layout
     * (layoutentry): each laid-out dimension at its place and level, with the members of its
     * dimension row (dimsettingentry), or the template's currencies or subjects.
     */
    public static ReportTemplate convertToTemplate(DynamicObject template) {
        ReportTemplate model = new ReportTemplate();
        model.setId(template.getLong("id"));
        model.setName(template.getString("name"));
        model.setSystemId(template.getLong("model.id"));
        model.setTemplateType(TemplateType.getByNumber(template.getString("templatetype")));
        model.setTemplateUse(TemplateUseType.getByNumber(template.getString("templateuses")));
        model.setMaxLineCount(template.getInt("maxlinecount"));
        model.setUserIdList(ids(template.getDynamicObjectCollection("user")));
        model.getReportTypeIds().addAll(ids(template.getDynamicObjectCollection("reporttype")));
        model.getCurrencyIds().addAll(ids(template.getDynamicObjectCollection("currencymember")));
        model.getSubjectIds().addAll(ids(template.getDynamicObjectCollection("subjectmember")));
        for (DynamicObject row : template.getDynamicObjectCollection("subjecttentry")) {
            TemplateAccountSetting setting = new TemplateAccountSetting();
            setting.setAccountMemId(row.getLong("subject.id"));
            DynamicObject subTemplate = row.getDynamicObject("subtemplate");
            // A subject row without a sub template keeps a null child id, not zero.
            setting.setChildTemplateId(subTemplate == null ? null : subTemplate.getLong("id"));
            model.getAccountSettings().add(setting);
        }
        for (DynamicObject row : template.getDynamicObjectCollection("layoutentry")) {
            TemplateDim dim = convertToDim(template, model, row);
            // Only PAGE and ROW are tested; any other location, COL or not, lands in the column
            // list.
            List<TemplateDim> place = dim.getLocation() == DimLocation.PAGE ? model.getPageDimList()
                    : dim.getLocation() == DimLocation.ROW ? model.getRowDimList() : model.getColDimList();
            place.add(dim);
        }
        // Sorting is by dimlevel alone, and List.sort is stable, so layout rows with equal levels
        // keep their layoutentry order; levels 2, 1, 1 come out as the two level-1 rows in entry
        // order, then the level-2 row.
        Comparator<TemplateDim> byLevel = Comparator.comparingInt(TemplateDim::getLevel);
        model.getPageDimList().sort(byLevel);
        model.getRowDimList().sort(byLevel);
        model.getColDimList().sort(byLevel);
        return model;
    }

    private static TemplateDim convertToDim(DynamicObject template, ReportTemplate model, DynamicObject row) {
        DynamicObject dimension = row.getDynamicObject("layoutdim");
        TemplateDim dim = new TemplateDim();
        dim.setDimensionId(dimension.getLong("id"));
        dim.setDimensionName(dimension.getString("name"));
        dim.setDimType(DimensionType.getDimsionByNumber(dimension.getString("basedata")));
        // The dimtype text becomes a RowColType constant, and its name picks the DimLocation
        // constant of the same name; a name with no matching DimLocation makes valueOf throw
        // IllegalArgumentException.
        dim.setLocation(DimLocation.valueOf(RowColType.get(row.getString("dimtype")).name()));
        dim.setLevel(row.getInt("dimlevel"));
        dim.setFilterDim(row.getBoolean("isfilter"));
        dim.setExpand(row.getBoolean("isexpand"));
        // Subject and currency dimensions take their scope from the template's subjectmember and
        // currencymember ids read earlier, and dimsettingentry is not consulted for them.
        if (dim.getDimType() == DimensionType.SUBJECTS) {
            dim.getMemberScope().addAll(model.getSubjectIds());
        } else if (dim.getDimType() == DimensionType.CURRENCY) {
            dim.getMemberScope().addAll(model.getCurrencyIds());
        } else {
            // Every dimsettingentry row whose dim equals this dimension's id adds its
            // plantemplatemember ids in turn, so two matching rows concatenate their members,
            // duplicates kept, and no matching row leaves the scope empty.
            template.getDynamicObjectCollection("dimsettingentry").stream()
                    .filter(setting -> setting.getLong("dim") == dim.getDimensionId())
                    .forEach(setting -> dim.getMemberScope().addAll(ids(setting.getDynamicObjectCollection("plantemplatemember"))));
        }
        return dim;
    }

    /** The ids a multi base data field refers to. */
    private static List<Long> ids(DynamicObjectCollection rows) {
        // Each row of a multi base data collection points to its referenced record through
        // fbasedataid; the ids come out in row order.
        return rows.stream().map(row -> row.getLong("fbasedataid.id")).collect(Collectors.toList());
    }
}
