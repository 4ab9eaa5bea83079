package kd.tmc.fpm.common.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * The plan subjects of one flow that a row of an internal cancel rule cancels or audits, with the
 * body system they belong to. It is kept in the rule row, and travels to the subject dialog, as
 * JSON.
 */
public class SubjectCancelConfig {

    private Long bodySysId;
    private String flow;
    private List<Subject> subjectList = new ArrayList<>();

    public SubjectCancelConfig() {
    }

    /** An empty config of the system for the subjects of that flow. */
    public SubjectCancelConfig(Long bodySysId, String flow) {
        this.bodySysId = bodySysId;
        this.flow = flow;
    }

    public Long getBodySysId() {
        return bodySysId;
    }

    public void setBodySysId(Long bodySysId) {
        this.bodySysId = bodySysId;
    }

    /** The flow of the subjects (fpm_member.flow). */
    public String getFlow() {
        return flow;
    }

    public void setFlow(String flow) {
        this.flow = flow;
    }

    public List<Subject> getSubjectList() {
        return subjectList;
    }

    public void setSubjectList(List<Subject> subjectList) {
        this.subjectList = subjectList;
    }

    /** A chosen plan subject (an fpm_member); seq is its row in the dialog. */
    public static class Subject {

        private Long id;
        private String number;
        private String name;
        private Long parentId;
        private int seq;

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public String getNumber() {
            return number;
        }

        public void setNumber(String number) {
            this.number = number;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        /** The parent subject's id, 0 for a top subject. */
        public Long getParentId() {
            return parentId;
        }

        public void setParentId(Long parentId) {
            this.parentId = parentId;
        }

        public int getSeq() {
            return seq;
        }

        public void setSeq(int seq) {
            this.seq = seq;
        }
    }
}
