/*
 * Shows a white list with a header row and two rows giving the all-request and large-request rates
 * from BleDiagnostics, and ties into the parent fragment's TabStacker so the same inflated view
 * can be kept and restored across tab switches. onAttach picks up the parent as the tab root,
 * onCreateView inflates the list and hands the view to the stacker, and onSaveTabFragmentInstance
 * gives that same view back. The rates are read each time a row is bound, not cached.
 */
package com.mivivio.prime.pump.settings.diagnostics;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.mivivio.prime.R;
import com.mivivio.prime.pump.dashboard.tabstacker.TabStacker;
import com.mivivio.prime.pump.dashboard.tabstacker.TabStackerRootInterface;
import com.c2.comm.bluetooth.BleDiagnostics;

public class DiagnosticsFragment extends ListFragment implements TabStacker.TabStackInterface {

    /**
     * The inflated list view, kept so the tab stacker can be given the same instance on save and
     * restore.
     */
    private View                    mView;
    /**
     * The parent fragment cast to the tab root; stays null when there is no parent fragment or the
     * cast fails.
     */
    private TabStackerRootInterface mTabInterface;

/*------------------------------- Start - Constructor ------------------------------*/

    public static DiagnosticsFragment createInstance() {
        // The bundle is empty, so no arguments are carried.
        Bundle bundle = new Bundle();
        DiagnosticsFragment frag = new DiagnosticsFragment();
        frag.setArguments( bundle );
        return frag;
    }

    @Override
    public View onCreateView( @NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        super.onCreateView( inflater, container, savedInstanceState );

        // The platform list layout holds the view with id android.R.id.list that ListFragment
        // binds the adapter to.
        mView = inflater.inflate( android.R.layout.list_content, container, false );
        setListAdapter( new DiagnosticsAdapter() );
        // Covers the order where the fragment is attached before its view exists; onAttach covers
        // the opposite order.
        if( mTabInterface != null ) mTabInterface.getTabStacker()
                                                 .restoreView( this, mView );
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set in onResume because the list view only exists once onCreateView has returned.
        getListView().setBackgroundColor( Color.WHITE );
    }

/*------------------------------- Start - Tab Fragment Interface ------------------------------*/

    @Override
    public boolean onBackPressed() {
        // Returns true for every back press.
        return true;
    }

    @Override
    public void onTabFragmentPresented( FragmentActivity activity, TabStacker.PresentReason reason ) {
        // Clears the activity title each time this tab is shown.
        activity.setTitle( "" );
    }

    @Override
    public void onTabFragmentDismissed( TabStacker.DismissReason reason ) {

    }

    @Override
    public View onSaveTabFragmentInstance( Bundle state ) {
        // Nothing is written to the bundle; the live view itself is what the stacker keeps.
        return mView;
    }

    @Override
    public void onRestoreTabFragmentInstance( Bundle state ) {

    }


/*------------------------------- Start - ListView ------------------------------*/

    private class DiagnosticsAdapter extends BaseAdapter {
        /**
         * Row type constants; each also serves as the row's item id and item object, so position 1
         * gives id 2.
         */
        static final int DIAGNOSTICS_HEADER = 1;
        static final int DIAGNOSTICS_CELL_1 = 2;
        static final int DIAGNOSTICS_CELL_2 = 3;

        @Override
        public int getCount() {
            return getCells().length;
        }

        @Override
        public long getItemId( int i ) {
            return getCells()[i];
        }

        /**
         * Get an array with all of the cells we are interested in showing
         */
        public int[] getCells() {
            // A new array is built on every call; the order fixes the rows as header, all-request
            // rate, large-request rate, so the count is 3.
            return new int[]{
                    DIAGNOSTICS_HEADER,
                    DIAGNOSTICS_CELL_1,
                    DIAGNOSTICS_CELL_2,
            };
        }

        @Override
        public Object getItem( int i ) {
            return getCells()[i];
        }

        @Override
        public View getView( int position, View convertView, ViewGroup parent ) {
            if( convertView == null ) {
                // Only inflates when nothing can be recycled; a recycled view may come from any
                // row type.
                convertView = getLayoutInflater().inflate( R.layout.list_item_generic, null );
            }
            // Get all of the view items
            convertView.setBackgroundResource( R.drawable.list_item_background );
            // The variable named header holds the R.id.footer view and the one named footer holds
            // the R.id.header view, so the header row below shows the R.id.header view.
            TextView header      = ( TextView ) convertView.findViewById( R.id.footer );
            TextView footer      = ( TextView ) convertView.findViewById( R.id.header );
            ImageView  icon        = ( ImageView ) convertView.findViewById( R.id.icon );
            TextView   label       = ( TextView ) convertView.findViewById( R.id.label );
            TextView   description = ( TextView ) convertView.findViewById( R.id.description );
            Switch     switcher    = ( Switch ) convertView.findViewById( R.id.list_switch );

            // Set them to invisible.  Only show those that are set.
            header.setVisibility( View.GONE );
            footer.setVisibility( View.GONE );
            icon.setVisibility( View.GONE );
            label.setVisibility( View.GONE );
            description.setVisibility( View.GONE );
            switcher.setVisibility( View.GONE );

            // Every subview was hidden first because a recycled view may still show fields from a
            // different row type.
            switch( getCells()[position] ) {
                case DIAGNOSTICS_HEADER:
                    footer.setText( "" );
                    footer.setVisibility( View.VISIBLE );
                    // This colour replaces the list_item_background set above; since that resource
                    // is reapplied on every bind, a recycled header view does not carry the colour
                    // into other rows.
                    convertView.setBackgroundColor( getResources().getColor( R.color.list_header_background ) );
                    break;
                case DIAGNOSTICS_CELL_1:
                    label.setText( R.string.all_request_rate );
                    label.setVisibility( View.VISIBLE );

                    // The rate is fetched from BleDiagnostics each time the row is bound, so it
                    // changes on screen only when the row is bound again.
                    description.setText( BleDiagnostics.allRequestRate( getContext() ) );
                    description.setVisibility( View.VISIBLE );
                    break;
                case DIAGNOSTICS_CELL_2:
                    label.setText( R.string.large_request_rate );
                    label.setVisibility( View.VISIBLE );

                    description.setText( BleDiagnostics.largeRequestRate( getContext() ) );
                    description.setVisibility( View.VISIBLE );
                    break;
                // An unknown row type leaves every subview hidden.
                default:
                    break;
            }
            return convertView;
        }
    }

    @Override
    public void onAttach( Context context ) {
        super.onAttach( context );
        try {
            // If the parent does not implement the interface, the ClassCastException is caught and
            // printed and mTabInterface keeps its previous value; a null parent simply gives null.
            mTabInterface = ( TabStackerRootInterface ) getParentFragment();
            // On a re-attach the view already exists, so it is handed back to the stacker here.
            if( mView != null && mTabInterface != null )
                mTabInterface.getTabStacker()
                             .restoreView( this, mView );
        } catch( Exception e ) {
            e.printStackTrace();
        }
    }
}
