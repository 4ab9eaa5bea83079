package kd.tmc.fpm.common.utils;

import kd.bos.db.DB;

/**
 * Ids unique across the system, e.g. for background jobs.
 */
public class GlobalIdUtil {

    public static String genStringId() {
        return String.valueOf(genGlobalLongId());
    }

    public static long genGlobalLongId() {
        return DB.genLongIds("t_fpm_globalid", 1)[0];
    }
}
