package kd.tmc.fpm.common.enums;

/**
 * The apps that share the fund-plan forms: fund plan and cash-flow forecast. The code is the
 * app id a form is opened in; the value is kept in int fields such as apptypevalue.
 */
public enum AppTypeEnum {
    FPM("fpm", 1), CFF("cff", 2);

    private final String code;
    private final Integer value;

    AppTypeEnum(String code, Integer value) {
        this.code = code;
        this.value = value;
    }

    public String getCode() {
        return code;
    }

    public Integer getValue() {
        return value;
    }

    /** The app with that id, or null. */
    public static AppTypeEnum getByCode(String code) {
        for (AppTypeEnum app : values()) {
            if (app.code.equals(code)) {
                return app;
            }
        }
        return null;
    }
}
