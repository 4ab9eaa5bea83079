/*
 * Dialog that changes the declare deadline on a set of records passed in by the parent form. When
 * the dialog opens, it caches the ids from the modify_declare_time parameter and limits the date
 * picker to dates after the current time if any of those records exist. On the comfirm operation,
 * it reads the ids back from the page cache and loads the records from the form named by theForm,
 * or fpm_report by default. It writes the chosen time only when that time is later than now. It
 * then returns the result to the parent and closes.
 */
package kd.tmc.fpm.formplugin.report;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;

/*
 *作用:修改停报截止日期控件
 *
 * */
public class ModifyDeclareTimeEdit extends AbstractFormPlugin {

    /**
     * Custom parameter key naming the form whose records are updated; when absent, both handlers
     * fall back to fpm_report.
     */
    private static final String THEFORM = "theForm";


    /**
     * 修改停报截止日期控件的数据绑定:截止日期最小值设为当前服务器时间
     * */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter fsp = this.getView().getFormShowParameter();
        List<Object> ids = (List<Object>)fsp.getCustomParam("modify_declare_time");
        // With no ids, nothing is cached, so a later confirm returns without updating anything.
        if (EmptyUtil.isEmpty(ids)){
            return;
        }

        //ids写入页面缓存
        this.getView().getPageCache().put("ids_pagecache", FpmSerializeUtil.serialize(ids));

        String customParam = (String)fsp.getCustomParam(ModifyDeclareTimeEdit.THEFORM);
        //如果未传递则为默认上报
        if (null == customParam){
            customParam = "fpm_report";
        }
        // The minimum date is applied only when at least one of the ids exists in that form.
        boolean exists = QueryServiceHelper.exists(customParam, new QFilter[]{new QFilter("id", "in", ids)});
        if (exists){
            DateTimeEdit dateTimeEdit = (DateTimeEdit) this.getControl("declaretime");
            dateTimeEdit.setMinDate(new Date());
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        super.afterDoOperation(event);
        String operateKey = event.getOperateKey();
        if (Objects.equals(operateKey,"comfirm")){
            String idJson = this.getView().getPageCache().get("ids_pagecache");
            if (EmptyUtil.isEmpty(idJson)){
                return;
            }
            // Ids are deserialized as plain Object values and used as-is in the in filter.
            List<Object> ids = FpmSerializeUtil.deserializeList(idJson,Object.class);

            String customParam = (String)this.getView().getFormShowParameter().getCustomParam(ModifyDeclareTimeEdit.THEFORM);
            //如果未传递则为默认上报
            if (null == customParam){
                customParam = "fpm_report";
            }
            // Only id and declaredeadline are loaded, so the update writes just the deadline.
            DynamicObject[] reports = BusinessDataServiceHelper.load(customParam,
                    String.join(",","id","declaredeadline")
                    ,new QFilter[]{new QFilter("id","in",ids)});
            Date declaretime = (Date)this.getModel().getValue("declaretime");
            Date now = new Date() ;
            // The check uses a new current time, so the picker's minimum set when the dialog
            // opened does not guarantee a pass; for example, 10:00 chosen when the dialog opened
            // at 9:59 is rejected if confirm runs at 10:01.
            if (declaretime.after(now)) {
                Arrays.stream(reports).forEach(o->o.set("declaredeadline", declaretime));
                SaveServiceHelper.update(reports);
                // success is always returned; the deadline itself is returned as well only when
                // the caller passed theForm, and both happen before close.
                this.getView().returnDataToParent("success");
                //传递了表单标识时额外回传截止时间
                if (null != this.getView().getFormShowParameter().getCustomParam(ModifyDeclareTimeEdit.THEFORM) ){
                    this.getView().returnDataToParent(declaretime);
                }
                this.getView().close();
            }else {
                // On rejection, the dialog stays open and shows both times in yyyy-MM-dd HH:mm:ss.
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("新指定的停报截止时间%1$s不得早于当前系统时间%2$s。", "ModifyDeclareTimeEdit_1", "tmc-fpm-formplugin"), DateUtils.formatString(declaretime,"yyyy-MM-dd HH:mm:ss"), DateUtils.formatString(now,"yyyy-MM-dd HH:mm:ss")));
            }
        }
    }
}
