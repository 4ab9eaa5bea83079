package kd.tmc.fpm.business.domain.enums;

/**
 * The preset detail fields of a detail template (fpm_detailplanfields.detaildimtype). A field
 * that refers to base data names that entity as its extra value.
 */
public enum DetailDimType implements ITypeEnum {
    COUNTERPARTY_NAME("counterpartyname", null), PLAN_AMOUNT("planamount", null),
    BANK_CATE("bankcate", "bd_bankcgsetting"), BUSINESS_PARTNER("businesspartner", "bd_bizpartner");

    private final String number;
    private final String extVal;

    DetailDimType(String number, String extVal) {
        this.number = number;
        this.extVal = extVal;
    }

    @Override
    public String getNumber() {
        return number;
    }

    /** The entity the field refers to, or null. */
    public String getExtVal() {
        return extVal;
    }

    /** The field with that number, or null. */
    public static DetailDimType getDimsionByNumber(String number) {
        return ITypeEnum.getByNumber(number, DetailDimType.class);
    }
}
