/*
 * Exercises UITableView's expandable rows through a delegate that serves one section of two rows;
 * only the first row can expand, into two child rows. table wires both delegates and lays the view
 * out at a fixed 480x1600. Each test taps cells found through getCell, lays out again and reads
 * the adapter's item count. The counts show the order the widget follows: a tap goes to
 * didSelectRow first, and a row is toggled only when that returns false and the row can expand.
 * Rows added to the data are counted only after reloadData.
 */
package com.c2development.uitableview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UITableViewTest {

    /** One section of rows that each hold child rows, like the firmware update and verify lists. */
    private static class Rows implements UITableView.UITableViewDelegate, UITableView.UITableViewChildDelegate {
        /**
         * These two rows supply the cell texts; a test adds a third to show that the table ignores
         * the change until reloadData.
         */
        final List<String> rows = new ArrayList<>(Arrays.asList("light", "pump"));
        /**
         * Expansion state lives here, not in the table: isExpanded reads it and toggle flips it,
         * indexed by row.
         */
        final boolean[] expanded = new boolean[2];
        /**
         * This is what didSelectRow returns; true tells the table the tap was handled, so the row
         * is not toggled.
         */
        boolean selectHandles = false;
        final List<String> selected = new ArrayList<>();

        public int numberOfSections(UITableView t) { return 1; }
        public int numberOfRows(UITableView t, int section) { return rows.size(); }
        public String titleForHeader(UITableView t, int section) { return "Devices"; }
        public String titleForFooter(UITableView t, int section) { return null; }
        /**
         * Ids 1 and 2 only let cellForId tell a row from a child row; id 2 gets a ChildViewHolder.
         */
        public int cellLayoutId(UITableView t, IndexPath p) { return 1; }
        public int childLayoutId(UITableView t, IndexPath p) { return 2; }
        public RecyclerView.ViewHolder cellForId(UITableView t, int id) {
            TextView view = new TextView(t.getContext());
            return id == 2 ? new ChildViewHolder(view) : new RecyclerView.ViewHolder(view) {};
        }
        public void updateRow(UITableView t, RecyclerView.ViewHolder h, IndexPath p) {
            ((TextView) h.itemView).setText(rows.get(p.row));
        }
        public void updateChild(UITableView t, RecyclerView.ViewHolder h, IndexPath p) {
            ((TextView) h.itemView).setText(rows.get(p.row) + " firmware " + p.childIndex);
        }
        public boolean didSelectRow(UITableView t, IndexPath p) {
            selected.add(rows.get(p.row));
            return selectHandles;
        }
        /**
         * Only row 0, the light, can expand, so a tap on the pump in row 1 is only recorded.
         */
        public boolean canExpand(UITableView t, IndexPath p) { return p.row == 0; }
        public boolean isExpanded(UITableView t, IndexPath p) { return expanded[p.row]; }
        public void toggle(UITableView t, IndexPath p) { expanded[p.row] = !expanded[p.row]; }
        public int numberOfChildren(UITableView t, IndexPath p) { return 2; }
        public void didSelectChild(UITableView t, IndexPath p) { selected.add("child " + p.childIndex); }
    }

    /**
     * Laying out right after the delegates are set creates the first cells, so getCell can return
     * them at once.
     */
    private static UITableView table(Rows rows) {
        UITableView table = new UITableView(Robolectric.buildActivity(Activity.class).setup().get());
        table.delegate = rows;
        table.childDelegate = rows;
        layout(table);
        return table;
    }

    private static void layout(UITableView table) {
        table.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        table.layout(0, 0, 480, 1600);
    }

    private static String text(RecyclerView.ViewHolder holder) {
        return ((TextView) holder.itemView).getText().toString();
    }

    @Test
    public void unhandledTapOpensAndClosesTheChildRows() {
        Rows rows = new Rows();
        UITableView table = table(rows);
        // With nothing expanded the adapter holds 4 items; expanding the light below adds its 2
        // children, making 6.
        assertEquals(4, table.getAdapter().getItemCount());
        // Child 1 of row 0 is not shown yet, so getCell returns null.
        assertNull(table.getCell(new IndexPath(0, 0, 1)));

        table.getCell(new IndexPath(0, 0)).itemView.performClick();
        // Layout runs again after each tap so the new cells exist before getCell looks them up.
        layout(table);
        assertEquals(6, table.getAdapter().getItemCount());
        assertEquals("light firmware 1", text(table.getCell(new IndexPath(0, 0, 1))));
        assertEquals("pump", text(table.getCell(new IndexPath(0, 1))));

        // A tap on a child goes to didSelectChild, which records "child 1"; the count stays at 6.
        table.getCell(new IndexPath(0, 0, 1)).itemView.performClick();
        // A row that can't expand only reports the tap.
        table.getCell(new IndexPath(0, 1)).itemView.performClick();
        layout(table);
        assertEquals(Arrays.asList("light", "child 1", "pump"), rows.selected);
        assertEquals(6, table.getAdapter().getItemCount());

        // A second unhandled tap on the light toggles it closed, bringing the count back to 4.
        table.getCell(new IndexPath(0, 0)).itemView.performClick();
        layout(table);
        assertEquals(4, table.getAdapter().getItemCount());
    }

    @Test
    public void handledTapAndStaleDataLeaveTheRowsAsLoaded() {
        Rows rows = new Rows();
        rows.selectHandles = true;
        UITableView table = table(rows);

        table.getCell(new IndexPath(0, 0)).itemView.performClick();
        layout(table);
        // The handled tap leaves the light closed, so the count stays at 4.
        assertEquals(4, table.getAdapter().getItemCount());

        // Counts are kept until reloadData, so the data may change first.
        rows.rows.add("doser");
        layout(table);
        assertEquals(4, table.getAdapter().getItemCount());
        // After reloadData the added row is counted, 4 + 1 = 5, and the doser's cell at row 2
        // exists.
        table.reloadData();
        layout(table);
        assertEquals(5, table.getAdapter().getItemCount());
        assertNotNull(table.getCell(new IndexPath(0, 2)));
    }
}
