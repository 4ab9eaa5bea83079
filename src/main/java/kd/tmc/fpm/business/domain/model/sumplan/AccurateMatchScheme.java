package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.common.enums.MatchRelationEnum;

/**
 * How the records of the two sides of an inner trade are paired: each entry matches a field of
 * our side (an org dimension) with a field of the other side by an attribute (e.g. number) and a
 * relation; one entry tells the counterparty org. The name shows the first entry.
 */
public class AccurateMatchScheme implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private List<AccurateMatchSchemeEntry> schemeEntrys = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<AccurateMatchSchemeEntry> getSchemeEntrys() {
        return schemeEntrys;
    }

    public void setSchemeEntrys(List<AccurateMatchSchemeEntry> schemeEntrys) {
        this.schemeEntrys = schemeEntrys;
    }

    /**
     * One pair of fields: the number of our dimension, the number of the other side's dimension
     * (the detail type's number for a detail field), the attribute compared and the relation.
     */
    public static class AccurateMatchSchemeEntry implements Serializable {

        private static final long serialVersionUID = 1L;

        private MatchRelationEnum relation;
        private String attr;
        private String ourSideField;
        private String otherSideField;
        private boolean correspondenceOrg;

        public MatchRelationEnum getRelation() {
            return relation;
        }

        public void setRelation(MatchRelationEnum relation) {
            this.relation = relation;
        }

        public String getAttr() {
            return attr;
        }

        public void setAttr(String attr) {
            this.attr = attr;
        }

        public String getOurSideField() {
            return ourSideField;
        }

        public void setOurSideField(String ourSideField) {
            this.ourSideField = ourSideField;
        }

        public String getOtherSideField() {
            return otherSideField;
        }

        public void setOtherSideField(String otherSideField) {
            this.otherSideField = otherSideField;
        }

        /** Whether this pair tells the counterparty org of the record. */
        public boolean isCorrespondenceOrg() {
            return correspondenceOrg;
        }

        public void setCorrespondenceOrg(boolean correspondenceOrg) {
            this.correspondenceOrg = correspondenceOrg;
        }
    }
}
