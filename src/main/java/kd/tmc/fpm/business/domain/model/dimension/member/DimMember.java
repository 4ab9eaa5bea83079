package kd.tmc.fpm.business.domain.model.dimension.member;

import java.util.ArrayList;
import java.util.List;

/**
 * A member of a dimension (fpm_member), with its place in the member tree.
 */
public class DimMember {

    private Long id;
    private String number;
    private String name;
    private Integer level;
    private String sortCode;
    private Long parentId;
    private final List<DimMember> children = new ArrayList<>();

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

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    /** The sort code, the number when none is kept. */
    public String getSortCode() {
        return sortCode == null ? number : sortCode;
    }

    public void setSortCode(String sortCode) {
        this.sortCode = sortCode;
    }

    /** The id of the parent member; 0 for a root. */
    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    /** The direct children. */
    public List<DimMember> getChildren() {
        return children;
    }

    /** Every member below this one, the children before their own children. */
    public List<DimMember> getAllChildMember() {
        List<DimMember> all = new ArrayList<>(children);
        for (int i = 0; i < all.size(); i++) {
            all.addAll(all.get(i).getChildren());
        }
        return all;
    }
}
