package kd.tmc.fpm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * How a field of one side of an inner trade is matched with a field of the other side
 * (entry_match_relation of an accurate match scheme).
 */
public enum MatchRelationEnum {
    EQUAL("equal", "等于");

    private final String relation;
    private final Name name;

    MatchRelationEnum(String relation, String name) {
        this.relation = relation;
        this.name = new Name(name, "MatchRelationEnum_" + ordinal());
    }

    /** The stored value of the relation. */
    public String getRelation() {
        return relation;
    }

    public Name getName() {
        return name;
    }

    /** The relation with that stored value, or null. */
    public static MatchRelationEnum getRelation(String relation) {
        for (MatchRelationEnum matchRelation : values()) {
            if (matchRelation.relation.equals(relation)) {
                return matchRelation;
            }
        }
        return null;
    }

    /** The shown name of the relation with that stored value, or an empty text. */
    public static String getDescName(String relation) {
        MatchRelationEnum matchRelation = getRelation(relation);
        return matchRelation == null ? "" : matchRelation.name.loadKDString();
    }

    /** A shown name, translated when it is read. */
    public static final class Name {

        private final String text;
        private final String resourceId;

        Name(String text, String resourceId) {
            this.text = text;
            this.resourceId = resourceId;
        }

        public String loadKDString() {
            return ResManager.loadKDString(text, resourceId, "tmc-fpm-common", new Object[0]);
        }
    }
}
