package com.mivivio.prime.mobius;

import static com.mivivio.comm.LocalHttpsServer.await;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.c2development.uitableview.IndexPath;
import com.c2development.uitableview.UITableView;
import com.mivivio.prime.R;

import org.robolectric.shadows.ShadowLooper;

/** The tank's table screens, read and tapped row by row as a user does. */
public abstract class TankScreens extends TankRun {

    /** The table of the screen on top, laid out in full. */
    protected UITableView table() {
        UITableView table = top().getView().findViewById(R.id.tableView);
        table.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        table.layout(0, 0, 480, 8000);
        return table;
    }

    /** The row whose texts include text, or null. */
    protected RecyclerView.ViewHolder row(String text) {
        UITableView table = table();
        for (int i = 0; i < table.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = table.getChildViewHolder(table.getChildAt(i));
            if (holder.getClass().getName().contains("SectionViewHolder"))
                continue;
            if (find(holder.itemView, text) != null)
                return holder;
        }
        return null;
    }

    /** The row at section and row of the table on top. */
    protected RecyclerView.ViewHolder row(int section, int row) {
        return table().getCell(new IndexPath(section, row));
    }

    /** The texts of the row that shows text, joined by " | ". */
    protected String texts(String text) {
        return texts(row(text));
    }

    protected static String texts(RecyclerView.ViewHolder row) {
        StringBuilder out = new StringBuilder();
        collect(row.itemView, out);
        return out.toString();
    }

    /** Taps the row that shows text and runs what it started. */
    protected void tap(String text) {
        row(text).itemView.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Waits until a row shows text. */
    protected void awaitRow(String text) throws InterruptedException {
        await(() -> top().getView() != null && row(text) != null);
    }

    /** The shown view of the screen on top that reads text, or null. */
    protected View view(String text) {
        return find(top().getView(), text);
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    private static void collect(View view, StringBuilder out) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0)
            out.append(out.length() > 0 ? " | " : "").append(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), out);
    }

    /** Opens the tank from the drawer and its settings tab. */
    protected void settings() throws InterruptedException {
        open();
        tab(R.id.tab_settings);
    }
}
