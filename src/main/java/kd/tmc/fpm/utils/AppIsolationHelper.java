package kd.tmc.fpm.utils;

import kd.tmc.fpm.common.enums.AppTypeEnum;

/**
 * The apps keep some data apart (the period members, by fpm_member.appid): the cash-flow
 * forecast app has its own, every other app uses the fund plan's.
 */
public class AppIsolationHelper {

    /** The app whose data a form opened in this app uses. */
    public static String convertAppId(String appId) {
        return AppTypeEnum.CFF.getCode().equals(appId) ? AppTypeEnum.CFF.getCode() : AppTypeEnum.FPM.getCode();
    }
}
