package kd.tmc.fpm.business.task;

/**
 * Named to a job form as its click handler: what opens when a person clicks the finished job in
 * the background job list. This host runs jobs at once and has no such list, so it is never
 * called here.
 */
public class ReportImportDataClickTask {
}
