package kd.tmc.fpm.business.service.ie.gather.model;

import java.io.Serializable;

/**
 * What one smart-collection run did with one source bill row: the rows of a collection log,
 * kept serialized (Java serialization, Base64, gzipped) in the log's "opdetail_tag".
 */
public class GatherRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String sourceNumber;
    private final Long sourceBillId;
    private final Long sourceEntryId;
    private final String execDetail;
    private final String executeResult;

    /** The execute result is the value of the log detail's "executeresult" combo: "1" done, "0" failed. */
    public GatherRecord(String sourceNumber, Long sourceBillId, Long sourceEntryId, String execDetail, String executeResult) {
        this.sourceNumber = sourceNumber;
        this.sourceBillId = sourceBillId;
        this.sourceEntryId = sourceEntryId;
        this.execDetail = execDetail;
        this.executeResult = executeResult;
    }

    public String getSourceNumber() {
        return sourceNumber;
    }

    public Long getSourceBillId() {
        return sourceBillId;
    }

    public Long getSourceEntryId() {
        return sourceEntryId;
    }

    public String getExecDetail() {
        return execDetail;
    }

    public String getExecuteResult() {
        return executeResult;
    }
}
