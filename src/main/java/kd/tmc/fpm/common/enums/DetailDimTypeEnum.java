package kd.tmc.fpm.common.enums;

/**
 * The preset detail fields of a detail template by their value (fpm_detailplanfields
 * .detaildimtype; the numbers of the business layer's DetailDimType).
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
