/*
 * Opens AppInfoActivity, lays out its UITableView at a fixed size so its cells exist, and checks
 * the labels, the version and which rows open a link. Tapping the version row starts nothing,
 * while tapping the licenses row starts a view intent for the licenses page.
 */
package com.mivivio.prime.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.c2development.uitableview.GenericViewHolder;
import com.c2development.uitableview.IndexPath;
import com.c2development.uitableview.UITableView;
import com.mivivio.prime.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppInfoActivityTest {

    private static GenericViewHolder cell(UITableView table, int section, int row) {
        return (GenericViewHolder) table.getCell(new IndexPath(section, row));
    }

    @Test
    public void showsVersionAndLinksAndOpensTheTappedLink() {
        AppInfoActivity activity = Robolectric.buildActivity(AppInfoActivity.class).setup().visible().get();
        UITableView table = activity.findViewById(R.id.tableView);
        // Measuring and laying out at 480 by 1600 binds the cells that cell then reads.
        table.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        table.layout(0, 0, 480, 1600);

        // Two sections, each with a header and a footer around its rows.
        assertEquals(7, table.getAdapter().getItemCount());
        // Two headers and two footers make 4 items, plus 1 row in section 0 and 2 in section 1,
        // which gives the 7 checked above.
        assertEquals("App Version", cell(table, 0, 0).label.getText().toString());
        assertEquals("3.21 (64)", cell(table, 0, 0).description.getText().toString());
        // The version row shows no badge.
        assertEquals(View.GONE, cell(table, 0, 0).badge.getVisibility());
        assertEquals("Privacy Policy", cell(table, 1, 0).label.getText().toString());
        assertEquals("Libraries We Use", cell(table, 1, 1).label.getText().toString());

        cell(table, 0, 0).itemView.performClick();
        ShadowLooper.idleMainLooper();
        // Checked after idling, so any activity posted by the version row would already be
        // recorded.
        assertNull(shadowOf(activity).getNextStartedActivity());

        cell(table, 1, 1).itemView.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // Only the path of the opened link is checked, not its host or scheme.
        assertEquals("/softwarelicenses/licenses.html", opened.getData().getPath());
    }
}
