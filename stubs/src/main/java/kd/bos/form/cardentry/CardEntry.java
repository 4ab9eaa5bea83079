// Stands in for the host platform: an entry shown as cards, of which the person selects one or more.
package kd.bos.form.cardentry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

import host.FormView;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

public class CardEntry extends EntryGrid {

    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();

    public CardEntry(String key, IFormView view) {
        super(key, view);
    }

    /** Selects the card of a row (alone, or besides the ones selected when clearOthers is false). */
    public void selectRows(int row, boolean clearOthers) {
        int[] selected = getSelectRows();
        if (clearOthers) {
            selected = new int[]{row};
        } else if (Arrays.stream(selected).noneMatch(r -> r == row)) {
            selected = IntStream.concat(Arrays.stream(selected), IntStream.of(row)).toArray();
        }
        ((FormView) getView()).select(getKey(), selected);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    /** A person clicked the card of a row: each listener hears of it. */
    public void rowClick(int row) {
        RowClickEvent event = new RowClickEvent(this, row);
        new ArrayList<>(rowClickListeners).forEach(listener -> listener.entryRowClick(event));
    }
}
