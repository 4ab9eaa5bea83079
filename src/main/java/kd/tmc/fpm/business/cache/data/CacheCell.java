package kd.tmc.fpm.business.cache.data;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * A cell of the report sheet as the page keeps it: besides the cell, the ids of the bills its value
 * was fetched from.
 */
public class CacheCell extends Cell {

    private static final long serialVersionUID = 1L;

    private List<Long> sourceIdList = new ArrayList<>();

    public List<Long> getSourceIdList() {
        return sourceIdList;
    }

    public void setSourceIdList(List<Long> sourceIdList) {
        this.sourceIdList = sourceIdList;
    }
}
