package kd.tmc.fpm.business.domain.enums;

/**
 * The direction of an in/out plan item: in, out or other.
 */
public enum InoutDirectionType implements ITypeEnum {
    IN("in"), OUT("out"), OTHER("other");

    private final String number;

    InoutDirectionType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }
}
