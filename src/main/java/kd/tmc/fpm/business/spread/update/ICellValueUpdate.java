package kd.tmc.fpm.business.spread.update;

import kd.tmc.fpm.business.spread.update.bean.CellUpdateResult;

/**
 * Turns the value entered in a cell into the value the cell keeps.
 */
public interface ICellValueUpdate {

    CellUpdateResult update();
}
