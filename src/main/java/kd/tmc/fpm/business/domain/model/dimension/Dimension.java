package kd.tmc.fpm.business.domain.model.dimension;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.MemberType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;

/**
 * A dimension of a body system: a main dimension (fpm_dimension) with its members, or a detail
 * field of a detail template (fpm_detailplanfields), whose members are free values.
 */
public class Dimension {

    private Long id;
    private Long systemId;
    private String number;
    private String name;
    private String cffName;
    private DimensionType dimType;
    private DetailDimType detailDimType;
    private MemberType memberType;
    private List<String> memberValList = new ArrayList<>();
    private boolean mustInput;
    private boolean visible = true;
    private List<DimMember> memberList = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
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

    /** The name in the cash-flow forecast app. */
    public String getCffName() {
        return cffName;
    }

    public void setCffName(String cffName) {
        this.cffName = cffName;
    }

    public DimensionType getDimType() {
        return dimType;
    }

    public void setDimType(DimensionType dimType) {
        this.dimType = dimType;
    }

    /** The preset detail field this is, or null. */
    public DetailDimType getDetailDimType() {
        return detailDimType;
    }

    public void setDetailDimType(DetailDimType detailDimType) {
        this.detailDimType = detailDimType;
    }

    public MemberType getMemberType() {
        return memberType;
    }

    public void setMemberType(MemberType memberType) {
        this.memberType = memberType;
    }

    /** The values an ENUM detail field offers. */
    public List<String> getMemberValList() {
        return memberValList;
    }

    public void setMemberValList(List<String> memberValList) {
        this.memberValList = memberValList;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** Every member of the dimension, roots and children alike. */
    public List<DimMember> getAllDimMemberList() {
        return memberList;
    }

    /** The members of that kind. */
    public <T extends DimMember> List<T> getAllDimMemberList(Class<T> type) {
        return memberList.stream().filter(type::isInstance).map(type::cast).collect(Collectors.toList());
    }

    /** The member with that id, or null. */
    public DimMember getDimMemberById(Long memberId) {
        return memberList.stream().filter(member -> member.getId().equals(memberId)).findFirst().orElse(null);
    }
}
