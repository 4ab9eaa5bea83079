package kd.tmc.fpm.business.cache.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.cache.FpmPageCacheService;

/**
 * The cells and layout of the report sheet a page shows, kept in its page cache between requests:
 * the controller writes them when it draws the sheet or changes cells, the page reads them.
 */
public class CellDataSource {

    private static final String META_KEY = "celldatasource_meta";
    private static final String CELLS_KEY = "celldatasource_cells";

    private final FpmPageCacheService cacheService;
    private CacheCellMeta meta;
    private Map<String, CacheCell> cells;

    public CellDataSource(FpmPageCacheService cacheService) {
        this.cacheService = cacheService;
    }

    /** The layout of the sheet, or null before one is drawn. */
    public CacheCellMeta getMeta() {
        if (meta == null) {
            meta = cacheService.get(META_KEY, CacheCellMeta.class);
        }
        return meta;
    }

    /** The cell at a row and column, or null. */
    public CacheCell getCell(int row, int col) {
        return cells().get(key(row, col));
    }

    /** Whether the place lies on the drawn sheet. */
    public boolean checkBounds(int row, int col) {
        CacheCellMeta layout = getMeta();
        return layout != null && row >= 0 && col >= 0 && row <= layout.getMaxRow() && col <= layout.getMaxCol();
    }

    public Collection<CacheCell> getAllCell() {
        return cells().values();
    }

    /** The data rows without any value. */
    public List<Integer> getAllEmptyValRows() {
        CacheCellMeta layout = getMeta();
        if (layout == null) {
            return new ArrayList<>(0);
        }
        return IntStream.rangeClosed(layout.getRowOffSet(), layout.getMaxRow()).boxed()
                .filter(row -> EmptyUtil.isEmpty(layout.getRowNonEmptyValMap().get(row)))
                .collect(Collectors.toList());
    }

    /** Keeps a newly drawn sheet: its layout and all its cells. */
    public void refresh(CacheCellMeta newMeta, Collection<CacheCell> newCells) {
        meta = newMeta;
        cells = new LinkedHashMap<>();
        newCells.forEach(cell -> cells.put(key(cell.getRow(), cell.getCol()), cell));
        save();
    }

    /** Keeps the layout and cells after cells were changed in place. */
    public void save() {
        cacheService.put(META_KEY, getMeta());
        cacheService.put(CELLS_KEY, new ArrayList<>(cells().values()));
    }

    /** Forgets the sheet. */
    public void clear() {
        cacheService.remove(META_KEY);
        cacheService.remove(CELLS_KEY);
        meta = null;
        cells = new LinkedHashMap<>();
    }

    private Map<String, CacheCell> cells() {
        if (cells == null) {
            cells = new LinkedHashMap<>();
            List<?> stored = cacheService.get(CELLS_KEY, List.class);
            if (stored != null) {
                stored.forEach(cell -> cells.put(key(((CacheCell) cell).getRow(), ((CacheCell) cell).getCol()), (CacheCell) cell));
            }
        }
        return cells;
    }

    private static String key(int row, int col) {
        return row + "," + col;
    }
}
