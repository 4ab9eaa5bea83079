/*
 * Shows the detail rows of one collection execution log and lets the user open the source bill
 * behind each row. After binding, it reads the log id from the form's custom parameters and loads
 * that log's compressed detail text. It unzips the text, Base64-deserializes it into GatherRecord
 * objects, and creates one entry row per record in a single batch. A click on a row's source bill
 * number then opens that bill read-only, so the caller must pass both "logid" and "sourcebill".
 */
package kd.tmc.fpm.formplugin.inoutpool;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.metadata.util.GzipUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;
import kd.tmc.fpm.business.service.ie.gather.model.GatherRecord;

/**
 * 采集执行记录
 */
public class CollectLogDetailEdit extends AbstractTmcBillEdit implements HyperLinkClickListener{
	private static final Log logger = LogFactory.getLog(CollectLogDetailEdit.class);
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The listener covers every hyperlink column of entryentity, so hyperLinkClick filters by
		// field name itself.
		EntryGrid entryGrid = (EntryGrid)this.getView().getControl("entryentity");
		entryGrid.addHyperClickListener(this);
	}
	
	@Override
	public void hyperLinkClick(HyperLinkClickEvent event) {
		String fieldName = event.getFieldName();
		if("sourcebillnumber".equals(fieldName)) {
			Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
			int rowIndex = event.getRowIndex();
			// The bill id is read from the row's sourcebillid column, which afterBindData filled
			// from the same GatherRecord, not from the clicked text.
			Long sourceBillId = (Long) this.getModel().getValue("sourcebillid", rowIndex);
			BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setPkId(sourceBillId);
            // The form to open comes from the caller's "sourcebill" custom parameter, so all rows
            // of one log open the same bill type.
            billShowParameter.setFormId((String) customParams.get("sourcebill"));
            billShowParameter.setStatus(OperationStatus.VIEW);
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(billShowParameter);
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		// Without a log id there is nothing to load, and the entry keeps whatever was bound.
		if(!customParams.containsKey("logid")) {
			return;
		}
		
		// Only opdetail_tag is fetched for the log with the given id, and only the first returned
		// row is used.
		DynamicObjectCollection collectLogs = LogORM.create().query("fpm_log_collectlog", "opdetail_tag", new QFilter[] {new QFilter("id", "=", customParams.get("logid"))}, 1, 0);
		if(EmptyUtil.isEmpty(collectLogs)) {
			return;
		}

		DynamicObject collectLog = collectLogs.get(0);
		String opDetails = collectLog.getString("opdetail_tag");
		if(EmptyUtil.isEmpty(opDetails)) {
			return;
		}
		// 执行明细为gzip压缩后的base64序列化内容
        List<GatherRecord> recordLists = new ArrayList<>(16);
        try {
            // Any failure while unzipping or deserializing is logged and leaves the list empty, so
            // the grid gets no rows instead of the form failing.
            String unOpDetails = GzipUtils.uncompress(opDetails, "UTF-8");
            recordLists = (List<GatherRecord>) SerializationUtils.deSerializeFromBase64(unOpDetails);
        } catch (Exception ex) {
            logger.error(ex);
        }
        AbstractFormDataModel dataModel = (AbstractFormDataModel)this.getModel();
        // Columns are declared in the same order as the values in each addRow array below;
        // execdetail and execdetail_tag both receive the exec detail text.
        TableValueSetter valueSetter = new TableValueSetter(new String[0]);
        valueSetter.addField("sourcebillnumber",new Object[0]);
        valueSetter.addField("sourcebillid",new Object[0]);
        valueSetter.addField("sourcebilleid",new Object[0]);
        valueSetter.addField("execdetail",new Object[0]);
        valueSetter.addField("execdetail_tag",new Object[0]);
        valueSetter.addField("executeresult",new Object[0]);
        for (GatherRecord record : recordLists) {
            valueSetter.addRow(new Object[]{record.getSourceNumber(),record.getSourceBillId(),record.getSourceEntryId(),record.getExecDetail(),record.getExecDetail(),record.getExecuteResult()});
        }
        // The rows are created inside the model's init mode, and updateView then sends them to the
        // client grid.
        dataModel.beginInit();
        dataModel.batchCreateNewEntryRow("entryentity",valueSetter);
        dataModel.endInit();
        this.getView().updateView("entryentity");
	}
}
