package com.c2development.uitableview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A list in sections, filled by a delegate the way a grouped table is: each section may have a
 * header and a footer title, each row comes from the cell layout the delegate names. A
 * childDelegate lets rows expand to show child rows; an editDelegate lets rows be deleted by a
 * swipe, moved by a long press and drag, or long pressed.
 * Counts are asked once and kept until reloadData(), so the delegate's data may change in between.
 */
public class UITableView extends RecyclerView {

    public interface UITableViewDelegate {
        int numberOfSections(UITableView tableView);

        int numberOfRows(UITableView tableView, int section);

        /** Title above the section; null or "" leaves a gap only. */
        String titleForHeader(UITableView tableView, int section);

        /** Title below the section; null or "" leaves a gap only. */
        String titleForFooter(UITableView tableView, int section);

        int cellLayoutId(UITableView tableView, IndexPath indexPath);

        /** A new holder for a layout id from cellLayoutId or childLayoutId. */
        RecyclerView.ViewHolder cellForId(UITableView tableView, int layoutId);

        void updateRow(UITableView tableView, RecyclerView.ViewHolder holder, IndexPath indexPath);

        /**
         * A row was tapped. Returning false leaves the tap to the table, which then opens or
         * closes the row's children if it can expand.
         */
        boolean didSelectRow(UITableView tableView, IndexPath indexPath);
    }

    public interface UITableViewChildDelegate {
        boolean canExpand(UITableView tableView, IndexPath indexPath);

        boolean isExpanded(UITableView tableView, IndexPath indexPath);

        /** Flip the row's expanded state; the table reloads after it. */
        void toggle(UITableView tableView, IndexPath indexPath);

        int numberOfChildren(UITableView tableView, IndexPath indexPath);

        int childLayoutId(UITableView tableView, IndexPath indexPath);

        void updateChild(UITableView tableView, RecyclerView.ViewHolder holder, IndexPath indexPath);

        void didSelectChild(UITableView tableView, IndexPath indexPath);
    }

    public interface UITableViewEditDelegate {
        /** Whether a swipe may delete the row. */
        boolean canDelete(UITableView tableView, IndexPath indexPath);

        /**
         * A row was swiped away. Returning true means the delegate confirms on its own and calls
         * delete() once confirmed, so the row comes back for now; false deletes it at once.
         */
        boolean verifyDelete(UITableView tableView, IndexPath indexPath);

        /** Remove the row from the data; called by delete(). */
        void didDelete(UITableView tableView, IndexPath indexPath);

        /** Whether a long press picks the row up to move it. */
        boolean canMove(UITableView tableView, IndexPath indexPath);

        boolean checkMove(UITableView tableView, IndexPath from, IndexPath to);

        /** Move the row in the data. */
        void moveRow(UITableView tableView, IndexPath from, IndexPath to);

        boolean canLongPress(UITableView tableView, IndexPath indexPath);

        void longPressedRow(UITableView tableView, IndexPath indexPath);
    }

    private static final int HEADER = 0;
    private static final int ROW = 1;
    private static final int CHILD = 2;
    private static final int FOOTER = 3;

    private static final int VIEW_TYPE_HEADER = -1;
    private static final int VIEW_TYPE_FOOTER = -2;

    public UITableViewDelegate delegate;
    public UITableViewChildDelegate childDelegate;
    public UITableViewEditDelegate editDelegate;
    public boolean hasHeaderSeparator = true;
    public boolean hasHeader = true;
    public boolean hasFooter = true;
    /** False lets the table shrink to its rows instead of filling the height it is given. */
    public boolean isFullHeight = true;

    private boolean mLight = false;
    private List<Item> mItems;
    private final TableAdapter mAdapter = new TableAdapter();
    private final ItemTouchHelper mTouchHelper = new ItemTouchHelper(new EditCallback());

    public UITableView(Context context) {
        super(context);
        init();
    }

    public UITableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public UITableView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setLayoutManager(new LinearLayoutManager(getContext()));
        setAdapter(mAdapter);
        mTouchHelper.attachToRecyclerView(this);
    }

    /**
     * Asks the delegates for everything again and redraws.
     */
    public void reloadData() {
        mItems = null;
        mAdapter.notifyDataSetChanged();
    }

    /**
     * The holder showing the row or child row, or null while it is not on screen.
     */
    public RecyclerView.ViewHolder getCell(IndexPath indexPath) {
        int position = positionOf(indexPath);
        return position < 0 ? null : findViewHolderForAdapterPosition(position);
    }

    /**
     * Deletes the row: the edit delegate removes it from its data, then the table reloads.
     */
    public void delete(IndexPath indexPath) {
        if (editDelegate != null)
            editDelegate.didDelete(this, indexPath);
        reloadData();
    }

    /**
     * Section titles and separators in colours for a light background (true) or a dark one.
     */
    public void setLight(boolean light) {
        mLight = light;
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        if (!isFullHeight && MeasureSpec.getMode(heightSpec) == MeasureSpec.EXACTLY)
            heightSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightSpec), MeasureSpec.AT_MOST);
        super.onMeasure(widthSpec, heightSpec);
    }

    private static class Item {
        final int kind;
        final IndexPath path;

        Item(int kind, IndexPath path) {
            this.kind = kind;
            this.path = path;
        }
    }

    /**
     * Headers, rows, the children of expanded rows and footers in display order. Nothing is kept
     * while there is no delegate yet.
     */
    private List<Item> items() {
        if (mItems != null)
            return mItems;
        List<Item> items = new ArrayList<>();
        if (delegate == null)
            return items;

        int sections = delegate.numberOfSections(this);
        for (int section = 0; section < sections; section++) {
            if (hasHeader)
                items.add(new Item(HEADER, new IndexPath(section, -1)));
            int rows = delegate.numberOfRows(this, section);
            for (int row = 0; row < rows; row++) {
                IndexPath path = new IndexPath(section, row);
                items.add(new Item(ROW, path));
                if (isOpen(path)) {
                    int children = childDelegate.numberOfChildren(this, path);
                    for (int child = 0; child < children; child++)
                        items.add(new Item(CHILD, new IndexPath(section, row, child)));
                }
            }
            if (hasFooter)
                items.add(new Item(FOOTER, new IndexPath(section, -1)));
        }
        mItems = items;
        return items;
    }

    private boolean isOpen(IndexPath path) {
        return childDelegate != null && childDelegate.canExpand(this, path) &&
                childDelegate.isExpanded(this, path);
    }

    private int positionOf(IndexPath indexPath) {
        List<Item> items = items();
        for (int i = 0; i < items.size(); i++) {
            Item item = items.get(i);
            if ((item.kind == ROW || item.kind == CHILD) && item.path.samePlace(indexPath))
                return i;
        }
        return -1;
    }

    private Item itemAt(RecyclerView.ViewHolder holder) {
        int position = holder.getAdapterPosition();
        List<Item> items = items();
        return position < 0 || position >= items.size() ? null : items.get(position);
    }

    private void rowTapped(RecyclerView.ViewHolder holder) {
        Item item = itemAt(holder);
        if (item == null)
            return;
        if (item.kind == CHILD) {
            if (childDelegate != null)
                childDelegate.didSelectChild(this, item.path);
        } else if (item.kind == ROW && delegate != null) {
            if (!delegate.didSelectRow(this, item.path) && childDelegate != null &&
                    childDelegate.canExpand(this, item.path)) {
                childDelegate.toggle(this, item.path);
                reloadData();
            }
        }
    }

    private boolean rowLongPressed(RecyclerView.ViewHolder holder) {
        Item item = itemAt(holder);
        if (item == null || editDelegate == null)
            return false;
        if (canDrag(item)) {
            mTouchHelper.startDrag(holder);
            return true;
        }
        if (editDelegate.canLongPress(this, item.path)) {
            editDelegate.longPressedRow(this, item.path);
            return true;
        }
        return false;
    }

    /**
     * Only rows with no open children move, so that one moved item keeps the list in step.
     */
    private boolean canDrag(Item item) {
        return item.kind == ROW && !isOpen(item.path) && editDelegate.canMove(this, item.path);
    }

    private int px(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }

    private class SectionViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final View separator;

        SectionViewHolder(LinearLayout layout, TextView title, View separator) {
            super(layout);
            this.title = title;
            this.separator = separator;
        }

        void bind(String text, boolean showSeparator) {
            boolean hasText = text != null && !text.isEmpty();
            title.setText(hasText ? text : "");
            title.setVisibility(hasText ? View.VISIBLE : View.GONE);
            title.setTextColor(mLight ? Color.rgb(0x6d, 0x6d, 0x72) : Color.rgb(0xb4, 0xb4, 0xb9));
            separator.setBackgroundColor(mLight ? Color.rgb(0xc8, 0xc7, 0xcc) : Color.rgb(0x3a, 0x3a, 0x3c));
            separator.setVisibility(showSeparator ? View.VISIBLE : View.GONE);
        }
    }

    private class TableAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            return items().size();
        }

        @Override
        public int getItemViewType(int position) {
            Item item = items().get(position);
            switch (item.kind) {
                case HEADER:
                    return VIEW_TYPE_HEADER;
                case FOOTER:
                    return VIEW_TYPE_FOOTER;
                case CHILD:
                    return childDelegate.childLayoutId(UITableView.this, item.path);
                default:
                    return delegate.cellLayoutId(UITableView.this, item.path);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == VIEW_TYPE_HEADER || viewType == VIEW_TYPE_FOOTER) {
                LinearLayout layout = new LinearLayout(parent.getContext());
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setLayoutParams(new RecyclerView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                layout.setPadding(0, px(viewType == VIEW_TYPE_HEADER ? 16 : 6), 0, 0);

                TextView title = new TextView(parent.getContext());
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                title.setPadding(px(16), 0, px(16), px(6));
                layout.addView(title);

                View separator = new View(parent.getContext());
                layout.addView(separator, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, px(0.5f))));
                return new SectionViewHolder(layout, title, separator);
            }
            RecyclerView.ViewHolder holder = delegate.cellForId(UITableView.this, viewType);
            holder.itemView.setOnClickListener(v -> rowTapped(holder));
            holder.itemView.setOnLongClickListener(v -> rowLongPressed(holder));
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Item item = items().get(position);
            switch (item.kind) {
                case HEADER:
                    ((SectionViewHolder) holder).bind(
                            delegate.titleForHeader(UITableView.this, item.path.section),
                            hasHeaderSeparator);
                    break;
                case FOOTER:
                    ((SectionViewHolder) holder).bind(
                            delegate.titleForFooter(UITableView.this, item.path.section), false);
                    break;
                case CHILD:
                    childDelegate.updateChild(UITableView.this, holder, item.path);
                    break;
                default:
                    delegate.updateRow(UITableView.this, holder, item.path);
            }
        }
    }

    private class EditCallback extends ItemTouchHelper.Callback {

        @Override
        public boolean isLongPressDragEnabled() {
            return false;
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder holder) {
            Item item = itemAt(holder);
            if (editDelegate == null || item == null || (item.kind != ROW && item.kind != CHILD))
                return 0;
            int swipe = editDelegate.canDelete(UITableView.this, item.path) ? ItemTouchHelper.START : 0;
            int drag = canDrag(item) ? ItemTouchHelper.UP | ItemTouchHelper.DOWN : 0;
            return makeMovementFlags(drag, swipe);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder from,
                              RecyclerView.ViewHolder to) {
            Item fromItem = itemAt(from);
            Item toItem = itemAt(to);
            if (fromItem == null || toItem == null || toItem.kind != ROW || isOpen(toItem.path) ||
                    !editDelegate.checkMove(UITableView.this, fromItem.path, toItem.path))
                return false;

            int fromPosition = from.getAdapterPosition();
            editDelegate.moveRow(UITableView.this, fromItem.path, toItem.path);
            mItems = null;
            int toPosition = positionOf(toItem.path);
            mAdapter.notifyItemMoved(fromPosition, toPosition);
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder holder, int direction) {
            Item item = itemAt(holder);
            if (item == null || editDelegate == null)
                return;
            if (editDelegate.verifyDelete(UITableView.this, item.path))
                mAdapter.notifyItemChanged(holder.getAdapterPosition());
            else
                delete(item.path);
        }
    }
}
