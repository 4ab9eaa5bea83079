package kd.tmc.fpm.spread.plugin;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.IPageCache;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.form.spread.event.SpreadEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.cache.FpmPageCacheService;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.spread.command.chain.RowAndColVisibleCmdChain;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;
import kd.tmc.fpm.spread.command.event.AskExecuteEvent;
import kd.tmc.fpm.spread.command.event.CellValueEvent;
import kd.tmc.fpm.spread.widget.ContextMenuItemsEnum;
import kd.tmc.fpm.spread.widget.SpreadSelector;
import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * The base of a form with a spreadsheet control (getSpreadKey). The client events of that control
 * reach the form through the host's customEvent and are handed to the hooks below: cell values
 * entered ("updateValue"), rows to delete ("askExecute" with cmd "deleteRows"), a lookup cell's
 * type-ahead ("lookUpData"), double-click ("f7Click") and fill-back ("setF7Item"), and the
 * context-menu items clicked ("menuItemClick") on the cells last selected ("selectionChanged",
 * kept in the page cache). Commands go back to the control through getSpreadCommandInvoker; the
 * sheet's cells are read through getCellDataSource.
 */
public abstract class AbstractSpreadPlugin extends AbstractFormPlugin {

    private static final String SELECTOR_CACHE = "spread_selector";

    protected final Log logger = LogFactory.getLog(getClass());

    private SpreadCommandInvoker spreadCommandInvoker;
    private CellDataSource cellDataSource;

    /** The key of the spreadsheet control in the form. */
    protected abstract String getSpreadKey();

    public String getPageId() {
        return getView().getPageId();
    }

    /** The page cache of the form. */
    public IPageCache getCache() {
        return getView().getPageCache();
    }

    protected SpreadCommandInvoker getSpreadCommandInvoker() {
        if (spreadCommandInvoker == null) {
            spreadCommandInvoker = new SpreadCommandInvoker(getView(), getSpreadKey());
        }
        return spreadCommandInvoker;
    }

    protected CellDataSource getCellDataSource() {
        if (cellDataSource == null) {
            cellDataSource = new CellDataSource(new FpmPageCacheService(getPageId()));
        }
        return cellDataSource;
    }

    /** The cells last selected in the spreadsheet (the first cell before any selection). */
    protected SpreadSelector getSpreadSelector() {
        String selector = getPageCache().get(SELECTOR_CACHE);
        return selector == null ? new SpreadSelector() : JSON.parseObject(selector, SpreadSelector.class);
    }

    /** Shows or hides the rows, e.g. those without values. */
    protected void controlEmptyRow(boolean show, SpreadCommandInvoker invoker, List<Integer> rows) {
        new RowAndColVisibleCmdChain(invoker, rows, null, show).execCommand();
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        if (!getSpreadKey().equals(e.getKey())) {
            return;
        }
        switch (e.getEventName()) {
            case "updateValue":
                List<CellValueEvent> events = new ArrayList<>();
                for (Object item : JSON.parseArray(e.getEventArgs())) {
                    JSONObject cell = (JSONObject) item;
                    events.add(new CellValueEvent(new Cell(cell.getIntValue("r"), cell.getIntValue("c"), null), cell.get("v")));
                }
                cellValueUpdate(events);
                break;
            case "askExecute":
                JSONObject ask = JSON.parseObject(e.getEventArgs());
                if ("deleteRows".equals(ask.getString("cmd"))) {
                    deleteRows(new AskExecuteEvent(new ArrayList<>(ask.getJSONArray("params").toJavaList(Integer.class))));
                }
                break;
            case "lookUpData":
                JSONObject lookup = JSON.parseObject(e.getEventArgs());
                spreadF7LookUpData(new LookUpDataArgs(lookup.getIntValue("r"), lookup.getIntValue("c"), lookup.getString("value")));
                break;
            case "f7Click":
                JSONObject click = JSON.parseObject(e.getEventArgs());
                spreadF7Click(click.getIntValue("r"), click.getIntValue("c"));
                break;
            case "setF7Item":
                JSONObject item = JSON.parseObject(e.getEventArgs());
                setSpreadF7Item(new F7ItemFillBackArgs(item.getIntValue("r"), item.getIntValue("c"), item.getLong("id"),
                        item.getString("number"), item.getString("name")));
                break;
            case "selectionChanged":
                getPageCache().put(SELECTOR_CACHE, JSON.toJSONString(JSON.parseObject(e.getEventArgs(), SpreadSelector.class)));
                break;
            case "menuItemClick":
                menuItemClick(ContextMenuItemsEnum.getByNumber(JSON.parseObject(e.getEventArgs()).getString("item")), new SpreadEvent(this));
                break;
            default:
                break;
        }
    }

    private void menuItemClick(ContextMenuItemsEnum item, SpreadEvent event) {
        if (item == ContextMenuItemsEnum.LINKSEARCHEXECRECORD) {
            linkSearchExecRecord(event);
        } else if (item == ContextMenuItemsEnum.LINKSEARCHINOUTCOLLECT) {
            linkSearchInOutCollect(event);
        } else if (item == ContextMenuItemsEnum.LINKSEARCHSUBREPORTRECORD) {
            linkSearchSubReportRecord(event);
        }
    }

    /** Values were entered in cells. */
    public void cellValueUpdate(List<CellValueEvent> events) {
    }

    /** The person asks to delete rows. */
    public void deleteRows(AskExecuteEvent event) {
    }

    /** The person types in a lookup or drop-down cell; the page answers with setLookupData. */
    public void spreadF7LookUpData(LookUpDataArgs args) {
    }

    /** The person double-clicks a lookup cell to pick from its list. */
    public void spreadF7Click(int row, int col) {
    }

    /** The person picked a record in a lookup cell's type-ahead list. */
    public void setSpreadF7Item(F7ItemFillBackArgs args) {
    }

    /** Context-menu item: the execution records of the selected cells. */
    public void linkSearchExecRecord(SpreadEvent event) {
    }

    /** Context-menu item: the collection bills behind the selected cells. */
    public void linkSearchInOutCollect(SpreadEvent event) {
    }

    /** Context-menu item: the sub-reports of the selected cells. */
    public void linkSearchSubReportRecord(SpreadEvent event) {
    }
}
