package kd.tmc.fpm.business.domain.model.dimension.member;

/**
 * A plan subject: a member of the subject dimension with its flow (fpm_member.flow).
 */
public class SubjectMember extends DimMember {

    private String flow;

    /** The flow number: inflow "1", outflow "2", balance "3". */
    public String getFlow() {
        return flow;
    }

    public void setFlow(String flow) {
        this.flow = flow;
    }
}
