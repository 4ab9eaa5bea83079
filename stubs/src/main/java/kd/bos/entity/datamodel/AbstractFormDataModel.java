// Stands in for the host platform: the base of the data models of forms.
package kd.bos.entity.datamodel;

public abstract class AbstractFormDataModel implements IDataModel {
}
