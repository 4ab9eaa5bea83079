// Stands in for the host platform: the base of a report's data plug-in, which gives the rows of a query.
package kd.bos.entity.report;

import kd.bos.algo.DataSet;

public abstract class AbstractReportListDataPlugin {

    public abstract DataSet query(ReportQueryParam reportQueryParam, Object selectedObj) throws Throwable;
}
