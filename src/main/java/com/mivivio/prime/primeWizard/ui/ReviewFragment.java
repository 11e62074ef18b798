/*
 * Builds a review list from every page in the model's current sequence, sorted by weight, with a
 * connection-type row always appended last. On attach, the host must implement `Callbacks`; the
 * fragment registers as a model listener and builds the list at once. Later tree or data changes
 * rebuild it the same way. The adapter reads `mCurrentReviewItems` directly, and a click on any
 * row except the last asks the host to reopen that item's page by key.
 */
package com.mivivio.prime.primeWizard.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mivivio.prime.R;
import com.mivivio.prime.launcher.model.Device;
import com.mivivio.prime.primeWizard.model.AbstractWizardModel;
import com.mivivio.prime.primeWizard.model.ModelCallbacks;
import com.mivivio.prime.primeWizard.model.Page;
import com.mivivio.prime.primeWizard.model.ReviewItem;
import com.mivivio.prime.primeWizard.model.SelectNetworkPage;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/*
 * A review page showing a list of wizard items. Host activities must implement the {@link com.mivivio.prime.primeWizard.ui.ReviewFragment.Callbacks} interface.
 */

public class ReviewFragment extends ListFragment implements ModelCallbacks {

    /**
     * Replaced as a whole on each rebuild, and null until the first one.
     */
    private List<ReviewItem> mCurrentReviewItems;
    private Callbacks mCallbacks;
    private AbstractWizardModel mWizardModel;
    private ReviewAdapter mReviewAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // `onCreate` runs after `onAttach`, so the first rebuild in `onAttach` happens while the
        // adapter is still null, which is why the rebuild checks it.
        mReviewAdapter = new ReviewAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_page, container, false);
        ((TextView) rootView.findViewById(android.R.id.title)).setText(R.string.review);
        ((TextView) rootView.findViewById(android.R.id.title)).setTextColor(getResources().getColor(R.color.review_green));

        final ListView listView = (ListView) rootView.findViewById(android.R.id.list);
        setListAdapter(mReviewAdapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        return rootView;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        if (!(activity instanceof Callbacks)) {
            throw new ClassCastException("Activity must implement fragment's callbacks");
        }

        mCallbacks = (Callbacks) activity;
        mWizardModel = mCallbacks.onGetModel();
        mWizardModel.registerListener(this);
        // Building the list here means `getCount` has a non-null list before the view is first
        // drawn.
        onPageTreeChanged();
    }

    @Override
    public void onPageTreeChanged() {
        onPageDataChanged(null);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
        // The model reference is kept, so only this listener registration ends here.
        mWizardModel.unregisterListener(this);
    }

    @Override
    public void onPageDataChanged(Page changedPage) {
        // Stays DIRECT if no SelectNetworkPage is in the sequence; if several are present, the
        // last one wins.
        Device.connection connection_type = Device.connection.DIRECT;
        ArrayList<ReviewItem> reviewItems = new ArrayList<ReviewItem>();
        for (Page page : mWizardModel.getCurrentPageSequence()) {
            page.getReviewItems(reviewItems, getActivity().getBaseContext());

            if (page instanceof SelectNetworkPage) {
                Gson g = new Gson();
                // The page stores the connection as a JSON string, which Gson turns back into the
                // enum; a null result falls back to DIRECT.
                connection_type = g.fromJson(page.getData().getString("_6"), Device.connection.class);
                if (connection_type == null) {
                    connection_type = Device.connection.DIRECT;
                }
            }
        }

        // Sort reviewItems by weight values
        Collections.sort(reviewItems, new Comparator<ReviewItem>() {
            @Override
            public int compare(ReviewItem o1, ReviewItem o2) {
                // Sorts by ascending weight, and Collections.sort is stable, so weights 3, 1, 3
                // become 1, 3, 3 with the two 3s in their page order.
                return (o1.getWeight() > o2.getWeight() ? 1 : (o1.getWeight() < o2.getWeight() ? -1 : 0));
            }
        });

        // Any connection value other than DIRECT or LOCAL leaves this empty, which the adapter
        // then shows as the "none" text.
        String concat = "";

        if (connection_type == Device.connection.DIRECT) {
            concat = getString(R.string.type_direct);
        } else if (connection_type == Device.connection.LOCAL) {
            concat = getString(R.string.type_local);
        }

        // Added after sorting so it is last whatever its weight; the click handler depends on this
        // position.
        reviewItems.add(new ReviewItem(R.string.connection, concat, "review", true));

        mCurrentReviewItems = reviewItems;

        if (mReviewAdapter != null) {
            mReviewAdapter.notifyDataSetInvalidated();
        }
    }

    /**
     * With three page items and the connection row, the count is 4, so only a click at position 3
     * is ignored.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The last item (connection type) is not editable
        if (position != getListAdapter().getCount() - 1) {
            // Pass the key of this page to the host activity
            mCallbacks.onEditScreenAfterReview(mCurrentReviewItems.get(position).getPageKey());
        }
    }

    private class ReviewAdapter extends BaseAdapter {
        @Override
        public Object getItem(int position) {
            return mCurrentReviewItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids come from hashCode, and `hasStableIds` reports them as stable.
            return mCurrentReviewItems.get(position).hashCode();
        }

        @Override
        public View getView(final int position, View view, ViewGroup container) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            // A new row is inflated on every call, and the recycled view passed in is ignored.
            view = inflater.inflate(R.layout.list_item_review, container, false);

            ReviewItem reviewItem = mCurrentReviewItems.get(position);
            // A hidden item still gets a row, but its text views keep the layout's defaults.
            if (reviewItem.isShowing()) {
                String value = reviewItem.getDisplayValue();
                if (TextUtils.isEmpty(value)) {
                    value = getString(R.string.none);
                }
                ((TextView) view.findViewById(android.R.id.text1)).setText(reviewItem.getTitle());
                ((TextView) view.findViewById(android.R.id.text2)).setText(value);
            }

            return view;
        }

        @Override
        public int getItemViewType(int i) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public int getCount() {
            // This would throw if called before the first rebuild, which `onAttach` prevents.
            return mCurrentReviewItems.size();
        }
    }

    public interface Callbacks {

        AbstractWizardModel onGetModel();

        void onEditScreenAfterReview(String pageKey);
    }
}
