/*
 * Base fragment for pages kept on a tab stack: it holds on to one root view and carries its own
 * state in its arguments bundle across presentations. On pause or dismissal, a fresh bundle filled
 * by saveInstanceState replaces the arguments. On creation, restoreInstanceState reads the saved
 * state, or the arguments when there is none, so a page rebuilt or shown again by the stack picks
 * up where it left off. onAttach looks up the parent fragment as the tab root, and later calls use
 * it for titles, popping and re-attaching the view. Subclasses override the empty hooks and
 * defaults.
 */
package com.mivivio.prime.mobius.dashboard;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.mivivio.prime.mobius.dashboard.tabstacker.TabStacker;
import com.mivivio.prime.mobius.dashboard.tabstacker.TabStackerRootInterface;

public class MobiusTabBaseFragment extends Fragment implements TabStacker.TabStackInterface {

    /**
     * Root view kept across detach and reattach; onCreateView returns it as is, so a subclass must
     * assign it, and it is handed to the tab stacker in onSaveTabFragmentInstance and restoreView
     * in onAttach.
     */
    protected View mView;

    /**
     * True only between onResume and onPause; subclasses check it before touching the UI from
     * callbacks.
     */
    protected boolean mResumed = false;

    /**
     * Stays null until onAttach finds a parent fragment of the root type; every use below checks
     * it except in subclasses.
     */
    protected TabStackerRootInterface mTabInterface = null;


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Android Lifecycle

    @Override
    public void onCreate( Bundle saved ) {

        super.onCreate( saved );

        // Needed so the home item reaches onOptionsItemSelected below.
        setHasOptionsMenu( true );

        Bundle arguments = getArguments();
        // On first creation saved is null, so state comes from the arguments, which onPause and
        // onTabFragmentDismissed overwrite with a new bundle built by saveInstanceState.
        restoreInstanceState( saved == null ? arguments : saved);
    }


    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle saved ) {

        // The super result is discarded; the fragment shows whatever mView holds, which is null
        // unless a subclass set it.
        super.onCreateView( inflater, container, saved );

        return mView;
    }


    @Override
    public void onResume() {

        super.onResume();
        mResumed = true;

        // The appear hook and title update run only when a view exists and the fragment still has
        // a context.
        if ( mView != null && getContext() != null ) {

            viewWillAppear();
            if ( mTabInterface != null ) {
                mTabInterface.setTitle( getTitle( getContext() ) );
            }
        }
    }


    @Override
    public void onPause() {

        super.onPause();
        mResumed = false;
        // A new bundle each time replaces the arguments wholesale, so only what saveInstanceState
        // writes survives to the next onCreate.
        Bundle args = new Bundle();
        saveInstanceState( args );
        setArguments( args );
        viewWillDisappear();
    }


    @Override
    public boolean onOptionsItemSelected( MenuItem menuItem ) {

        // The home (up) item pops this page off the tab stack; the result still comes from super.
        if ( menuItem.getItemId() == android.R.id.home ) {

            if ( mTabInterface != null ) {
                mTabInterface.pop();
            }
        }
        return super.onOptionsItemSelected( menuItem );
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Tab Lifecycle

    @Override
    public void onTabFragmentPresented( FragmentActivity fragmentActivity, TabStacker.PresentReason reason ) {

        System.out.println( "On Tab Fragment Presented: " + this + " " + mView );

        if ( mView != null && getContext() != null ) {

            viewWillAppear();
        }

        // The title is set even when mView is null, unlike the appear hook above.
        fragmentActivity.setTitle( getTitle( fragmentActivity ) );
    }


    @Override
    public void onTabFragmentDismissed( TabStacker.DismissReason reason ) {

        // Same state capture as onPause, for the case where the stack dismisses the page without
        // pausing it.
        Bundle args = new Bundle();
        saveInstanceState( args );
        setArguments( args );
        viewWillDisappear();
    }


    @Override
    public View onSaveTabFragmentInstance( Bundle outState ) {

        // Returning mView lets the stacker keep the existing view for later restore.
        saveInstanceState( outState );
        return mView;
    }


    @Override
    public void onRestoreTabFragmentInstance( Bundle savedInstanceState ) {

        restoreInstanceState( savedInstanceState );
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Android Lifecycle Cont...

    @Override
    public void onAttach( Context context ) {

        super.onAttach( context );

        // If the parent is not a TabStackerRootInterface, the cast throws, the exception is
        // printed, and mTabInterface keeps its previous value.
        try {

            mTabInterface = (TabStackerRootInterface) getParentFragment();

            if ( mView != null && mTabInterface != null ) {

                // Reattaches a view that survived an earlier detach instead of inflating a new
                // one.
                mTabInterface.getTabStacker().restoreView( this, mView );
            }

            if ( mTabInterface != null && mTabInterface.getTabStacker().getCurrentTopFragment() == this ) {

                if ( mView != null ) {

                    getContext();
                }
            }

        } catch ( Exception ex ) {

            ex.printStackTrace();
        }
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Default TabStackInterface override functions...

    // Rotation
    @Override
    public boolean canRotate() { return false; }

    // Title
    public String getTitle( Context context ) { return " "; }

    /**
     * Defaults: tab clicks act as back, tabs shown, large title, opaque toolbar, no scrolling;
     * subclasses override each one individually.
     */
    @Override
    public boolean tabsClickTriggersBack() { return true; }

    @Override
    public boolean tabsVisible( Context context ) { return true; }

    @Override
    public boolean isLargeTitle() { return true; }

    @Override
    public boolean isTransparentToolbar() { return false; }

    @Override
    public boolean isScrollEnabled () { return false; }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    public TabStackerRootInterface getTabInterface() { return mTabInterface; }


    protected void viewWillAppear() {}

    protected void viewWillDisappear() {}

    @Override
    public boolean onBackPressed() { return true; }


    ///////////////////////////////////////////////////////////////////////////////////////////////

    protected void saveInstanceState( Bundle args ) {}

    /**
     * args is the saved state, the arguments bundle, or the bundle passed by the tab stacker,
     * depending on the caller.
     */
    protected void restoreInstanceState( Bundle args ) {}
}
