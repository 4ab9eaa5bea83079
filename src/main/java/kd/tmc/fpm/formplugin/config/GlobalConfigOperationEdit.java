/*
 * Loads and saves the global settings page, where each field is stored as one row of
 * fpm_global_config. initConfig treats every direct child container of "conentpanel" as a config
 * group, loads the rows for those groups into the model fields named by their configkey, and
 * caches a map from row number to id in the page cache. saveConfig reads that cached map back and
 * builds one record per model field found under each group. It updates rows whose number is
 * already in the map and inserts the rest, so initConfig must have run for existing rows to be
 * updated rather than inserted again. Every save is followed by initConfig so that newly inserted
 * ids reach the cache. The startmutilsync flag controls whether startmutilquery can be edited.
 */
package kd.tmc.fpm.formplugin.config;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 全局配置
 */
public class GlobalConfigOperationEdit extends  AbstractBasePlugIn  {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // 页面初始化
        this.initConfig();

        // 调整参数状态
        this.changeParam();
    }

    /**
     * Only the first entry of the change set is read. Turning startmutilsync off also clears
     * startmutilquery before changeParam disables it, so a locked field cannot stay checked.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();
        if (newValue == oldValue) {
            return;
        }
        if ("startmutilsync".equals(key)) {
            if (!Boolean.parseBoolean(newValue.toString())) {
                getModel().setValue("startmutilquery", Boolean.FALSE);
            }
            // 调整参数状态
            this.changeParam();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // For testcon the values on the page are saved and reloaded before the operation runs, so
        // the stored configuration matches the page and the cache holds the ids of any rows just
        // inserted.
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        if ("testcon".equals(key)) {
            this.saveConfig();
            this.initConfig();
        }
    }

    @Override
    public void afterDoOperation (AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // saveop is saved here, after the operation, rather than in beforeDoOperation. initConfig
        // then refreshes the cached number-to-id map, so a second save updates the rows instead of
        // inserting duplicates.
        if ("saveop".equals(operateKey)) {
            this.saveConfig();
            this.initConfig();
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "GlobalConfigOperationEdit_0", "tmc-fpm-formplugin", new Object[0]));
        }
        if ("refresh".equals(operateKey)) {
            this.getView().showLoading(new LocaleString(""));
            this.initConfig();
            this.getView().hideLoading();
        } else if ("testcon".equals(operateKey)) {
            boolean success = afterDoOperationEventArgs.getOperationResult().isSuccess();
            String message = afterDoOperationEventArgs.getOperationResult().getMessage();
            if (success) {
                this.getView().showSuccessNotification(message);
            } else {
                this.getView().showErrorNotification(message);
            }
        }
    }

    /**
     * 初始化配置
     */
    private void initConfig() {
        // 页面
        Container container = this.getControl("conentpanel");
        // Each direct child is cast to Container, so a child of any other type fails here. Each
        // child's key is used as a config group name.
        List<Control> groupControls = container.getItems();
        List<String> groups = new ArrayList<>(groupControls.size());
        for (Control groupControl : groupControls) {
            Container item = (Container) groupControl;
            groups.add(item.getKey());
        }
        // 查询config，并放到页面中
        Map<String, Long> configMap = new HashMap<>();
        String selectProp = String.join(",", "id", "number", "name",
                "configgroup", "configkey", "configvalue");
        // try-with-resources closes the DataSet even if setting a value throws. Rows are limited
        // to the groups that are currently on the page.
        try (DataSet configDataSet = QueryServiceHelper.queryDataSet(
                this.getClass().getName() + "." + "initConfig",
                "fpm_global_config",
                selectProp,
                new QFilter[]{ new QFilter("configgroup", "in", groups) },
                null)) {
            Iterator<Row> iterator = configDataSet.iterator();
            while (iterator.hasNext()) {
                Row row = iterator.next();
                String keyProp = row.getString("configkey");
                String value = row.getString("configvalue");
                // configkey must name a model field. configvalue is applied as a string.
                this.getModel().setValue(keyProp, value);
                // The key is the row's number, which saveConfig builds as group key + field key.
                // For example, group "g1" with field "startmutilsync" gives "g1startmutilsync".
                configMap.put(row.getString("number"), row.getLong("id"));
            }
        }
        // The whole map is replaced on each load. If no rows match, an empty map is cached, and
        // the next save then inserts every field.
        this.getView().getPageCache().put("configMap", SerializationUtils.serializeToBase64(configMap));
    }

    /**
     * 保存配置
     */
    private void saveConfig() {
        String configMapJson = this.getView().getPageCache().get("configMap");
        Map<String, Long> configMap = null;
        // With no cached map (initConfig never ran), configMap stays null, every id below stays
        // null, and all fields go to the insert list.
        if (!StringUtils.isEmpty(configMapJson)) {
            configMap = (Map<String, Long>) SerializationUtils.deSerializeFromBase64(configMapJson);
        }
        // 页面字段集合
        DataEntityPropertyCollection properties = this.getModel().getDataEntity().getDynamicObjectType().getProperties();
        Set<String> propertiesNameSet = properties.stream().map(IMetadata::getName).collect(Collectors.toSet());
        Container container = this.getControl("conentpanel");
        List<Control> groupControls = container.getItems();
        Map<String, String[]> groupMap = new HashMap<>(groupControls.size());
        for (Control groupControl : groupControls) {
            Container item = (Container) groupControl;
            String groupName = item.getKey();
            List<Control> values = item.getItems();
            // Only controls whose key is a property of the data entity become config keys, so
            // labels and other non-field controls are skipped.
            List<String> fieldName = this.findFieldName(propertiesNameSet, values);
            groupMap.put(groupName, fieldName.toArray(new String[]{}));
        }
        List<DynamicObject> saveConfigs = new ArrayList<>(groupMap.size());
        List<DynamicObject> updateConfigs = new ArrayList<>(groupMap.size());
        for (Map.Entry<String, String[]> group : groupMap.entrySet()) {
            String groupKey = group.getKey();
            String[] configKeys = group.getValue();
            for (String configKey : configKeys) {
                Long id = null;
                // Must match the number format that initConfig reads, or the id lookup misses and
                // the row is inserted again.
                String number = groupKey + configKey;
                if (Objects.nonNull(configMap)) {
                    id = configMap.get(number);
                }
                DynamicObject config = BusinessDataServiceHelper.newDynamicObject("fpm_global_config");
                config.set("id", id);
                config.set("number", number);
                config.set("configgroup", groupKey);
                config.set("configkey", configKey);
                config.set("configvalue", this.getModel().getValue(configKey));
                config.set("status", "C");
                config.set("enable", "1");
                // A null id means no row exists yet, so the record is inserted. Otherwise it
                // carries the existing id and is sent as an update.
                if (Objects.isNull(id)) {
                    saveConfigs.add(config);
                } else {
                    updateConfigs.add(config);
                }
            }
        }
        // Both calls run even when one list is empty.
        SaveServiceHelper.save(saveConfigs.toArray(new DynamicObject[]{}));
        SaveServiceHelper.update(updateConfigs.toArray(new DynamicObject[]{}));
    }

    /**
     * 找到对应的字段名
     * @param propertiesNameSet 页面属性集合
     * @param values 页面Control集合
     * @return 字段名
     */
    private List<String> findFieldName(Set<String> propertiesNameSet, List<Control> values) {
        // Walks the controls depth-first, flattening nested containers into one list in page
        // order, and keeps only keys found in propertiesNameSet.
        List<String> valueList = new ArrayList<>(16);
        for (Control value : values) {
            if (value instanceof Container) {
                List<Control> items = ((Container) value).getItems();
                List<String> fieldName = this.findFieldName(propertiesNameSet, items);
                if (!CollectionUtils.isEmpty(fieldName)) {
                    valueList.addAll(fieldName);
                }
                continue;
            }
            String valueControlName = value.getKey();
            if (!propertiesNameSet.contains(valueControlName)) {
                continue;
            }
            valueList.add(valueControlName);
        }
        return valueList;
    }

    /**
     * 调整参数状态
     */
    private void changeParam() {
        // parseBoolean gives true only for "true" in any case, so any other string leaves
        // startmutilquery disabled.
        boolean startQuery =  Boolean.parseBoolean(this.getModel().getValue("startmutilsync").toString());
        if (startQuery) {
            this.getView().setEnable(Boolean.TRUE, "startmutilquery");
        } else {
            this.getView().setEnable(Boolean.FALSE, "startmutilquery");
        }

    }
}
