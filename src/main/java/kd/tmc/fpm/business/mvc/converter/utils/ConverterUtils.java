package kd.tmc.fpm.business.mvc.converter.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.service.sumreport.service.impl.SummaryConfigServiceImpl;

/**
 * Turns stored records into the models of the fund-plan domain: summary configs
 * (fpm_summaryconfig) into SumPlanParamConfig.
 */
public class ConverterUtils {

    /**
     * The models of the rows, in their order; with reload the rows give only the ids and the
     * records are loaded from the entity first.
     */
    public static <T> List<T> convert(Class<T> modelType, DynamicObjectCollection rows, boolean reload, String entity) {
        List<DynamicObject> records = new ArrayList<>(rows);
        if (reload) {
            Object[] ids = rows.stream().map(row -> row.get("id")).toArray();
            records = Arrays.asList(BusinessDataServiceHelper.load(ids, MetadataServiceHelper.getDataEntityType(entity)));
        }
        if (modelType != SumPlanParamConfig.class) {
            throw new IllegalArgumentException("No model " + modelType.getName() + " is made of " + entity);
        }
        List<T> models = new ArrayList<>();
        SummaryConfigServiceImpl configService = new SummaryConfigServiceImpl();
        records.forEach(record -> models.add(modelType.cast(configService.convert(record))));
        return models;
    }
}
