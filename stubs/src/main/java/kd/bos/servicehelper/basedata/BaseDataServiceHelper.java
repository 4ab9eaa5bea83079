// Stands in for the host platform: base data control by org; this host shares all base data with every org.
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    /** The filter of the base data an org may use: here all of it. */
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return new QFilter("1", "=", 1);
    }
}
