package kd.tmc.fpm.common.enums;

/**
 * The preset detail fields by their stored value (fpm_detailplanfields.detaildimtype); the
 * values are those of the business layer's DetailDimType.
 */
public enum DetailDimTypeEnum {
    COUNTERPARTY_NAME("counterpartyname"), PLAN_AMOUNT("planamount");

    private final String value;

    DetailDimTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
