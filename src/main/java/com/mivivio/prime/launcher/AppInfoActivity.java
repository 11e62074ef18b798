/*
 * Static information screen built on UITableView. Section 0 has one row with the app version and
 * no disclosure arrow. Section 1 has two rows that open web pages through an ACTION_VIEW intent.
 * It keeps no state: every delegate method works only from the section and row it is given.
 */
package com.mivivio.prime.launcher;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.mivivio.prime.R;
import com.c2development.uitableview.GenericViewHolder;
import com.c2development.uitableview.IndexPath;
import com.c2development.uitableview.UITableView;

public class AppInfoActivity extends AppCompatActivity
        implements UITableView.UITableViewDelegate {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_tableview);

        final UITableView tableView = findViewById(R.id.tableView);
        tableView.delegate = this;
    }

    // region UITableViewDelegate

    @Override
    public int numberOfSections(final UITableView tableView) {
        return 2;
    }

    @Override
    public int numberOfRows(final UITableView tableView, final int section) {
        // Section 0 has one row and every other section has two; numberOfSections limits the table
        // to sections 0 and 1.
        return section == 0 ? 1 : 2;
    }

    @Override
    public String titleForFooter(final UITableView tableView, final int section) {
        return "";
    }

    @Override
    public String titleForHeader(final UITableView tableView, final int section) {
        return "";
    }

    @Override
    public int cellLayoutId(UITableView tableView, IndexPath indexPath) {
        return R.layout.cell_generic;
    }

    @Override
    public RecyclerView.ViewHolder cellForId(final UITableView tableView, final int layoutId) {
        if (layoutId == R.layout.cell_generic) {
            final View cellView = LayoutInflater.from(AppInfoActivity.this).inflate(layoutId, tableView, false);
            return new GenericViewHolder(cellView);
        } else {
            throw new IllegalArgumentException("Layout ID Not Supported: " + layoutId);
        }
    }

    @Override
    public void updateRow(UITableView tableView, RecyclerView.ViewHolder viewHolder, IndexPath indexPath) {
        if (!(viewHolder instanceof GenericViewHolder)) return;
        final GenericViewHolder holder = (GenericViewHolder) viewHolder;
        // View holders are reused, so the description and badge are cleared first. The accessory
        // is set per row, and the version row clears it.
        holder.description.setText("");
        holder.badge.setVisibility(View.GONE);

        switch (indexPath.section) {
            case 0:
                holder.label.setText(R.string.app_version);
                holder.description.setText("3.21 (64)");
                holder.accessory.setImageBitmap(null);
                break;
            case 1:
                switch (indexPath.row) {
                    case 0:
                        holder.label.setText(R.string.privacy_policy);
                        holder.accessory.setImageResource(R.drawable.disclosure_indicator);
                        break;
                    case 1:
                        holder.label.setText(R.string.libraries_we_use);
                        holder.accessory.setImageResource(R.drawable.disclosure_indicator);
                        break;
                }
        }
    }

    @Override
    public boolean didSelectRow(UITableView tableView, IndexPath indexPath) {
        // Only section 1 reacts to taps: row 0 opens the privacy policy page and row 1 opens the
        // library licenses page, both in an external viewer.
        if (indexPath.section == 1) {
            switch (indexPath.row) {
                case 0:
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://www.vendor.example/privacy-statement-us?cmplz_region_redirect=true"));
                    startActivity(browserIntent);
                    break;
                case 1:
                    browserIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://my.vendor.example/softwarelicenses/licenses.html?platform=android&app=myai"));
                    startActivity(browserIntent);
                    break;
            }
        }
        // Returns true for every row, including the version row, which does nothing.
        return true;
    }

    // endregion
}
