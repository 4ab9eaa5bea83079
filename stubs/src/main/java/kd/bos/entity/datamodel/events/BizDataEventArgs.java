// Stands in for the host platform: the new data a form is about to show, which a plug-in may replace.
package kd.bos.entity.datamodel.events;

public class BizDataEventArgs {

    private Object dataEntity;

    /** The data a plug-in set to show instead of a new record; null when none did. */
    public Object getDataEntity() {
        return dataEntity;
    }

    public void setDataEntity(Object dataEntity) {
        this.dataEntity = dataEntity;
    }
}
