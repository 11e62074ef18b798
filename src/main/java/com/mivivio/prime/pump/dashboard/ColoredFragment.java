/*
 * A test screen for the tab stacker: each instance fills its layout with a random opaque color and
 * has one button that pushes a fresh instance onto the stack and one that pops the current one.
 * createInstance stores the three color channels in the argument bundle, and onCreateView reads
 * them back to paint the inflated view. The view is handed to the parent's TabStacker.restoreView
 * from onCreateView or onAttach, whichever runs once both the view and the parent interface exist.
 * onSaveTabFragmentInstance returns that same view.
 */
package com.mivivio.prime.pump.dashboard;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.mivivio.prime.R;
import com.mivivio.prime.pump.dashboard.tabstacker.TabStacker;
import com.mivivio.prime.pump.dashboard.tabstacker.TabStackerRootInterface;

import java.util.Random;

/**
 * Test fragment for the TabStacker.
 *
 */
public class ColoredFragment
extends Fragment
implements TabStacker.TabStackInterface {
    //============================================================================================
    //  PRIVATE VARIABLES
    //============================================================================================
    private View mView;
    /**
     * Set in onAttach from the parent fragment; it stays null when there is no parent, and the
     * click handlers call it without a null check.
     */
    private TabStackerRootInterface mTabInterface;

    //============================================================================================
    //  PUBLIC METHODS
    //============================================================================================
    public static ColoredFragment createInstance() {
        Bundle args = new Bundle();
        Random rnd = new Random();
        // nextInt(256) yields 0 to 255 inclusive, the full range of one color channel.
        args.putInt("red", rnd.nextInt(256));
        args.putInt("green", rnd.nextInt(256));
        args.putInt("blue", rnd.nextInt(256));

        ColoredFragment fragment = new ColoredFragment();
        fragment.setArguments(args);

        return(fragment);
    }

    //============================================================================================
    //  LIFECYCLE
    //============================================================================================
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mView = inflater.inflate(R.layout.fragment_colored, container, false);
        Bundle args = getArguments();
        if (args != null) {
            // Alpha 255 keeps the color fully opaque, and a missing channel key reads as 0, so a
            // bundle holding only "red" = 200 paints pure red (200, 0, 0).
            int color = Color.argb(255, args.getInt("red", 0), args.getInt("green", 0), args.getInt("blue", 0));
            mView.setBackgroundColor(color);
        }

        ((Button)mView.findViewById(R.id.button))
        .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTabInterface.push(createInstance());
            }
        });

        ((Button)mView.findViewById(R.id.button1))
        .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTabInterface.pop();
            }
        });

        // Covers the order where onAttach ran before any view existed, so the view is restored
        // only once it has been inflated.
        if (mTabInterface != null) {
            mTabInterface.getTabStacker().restoreView(this, mView);
        }

        return(mView);
    }

    /** **********************************************************************************
     * onAttach(Context context)
     *
     * @param context
     *
     * PUBLIC:
     *
     * This is called whenever the fragment is added to an activity
     *
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // A null parent casts to null; a parent that is not a TabStackerRootInterface throws
            // ClassCastException, which the catch below logs while leaving mTabInterface
            // unchanged.
            mTabInterface = (TabStackerRootInterface) getParentFragment();
            if (mView != null && mTabInterface != null) {
                mTabInterface.getTabStacker().restoreView(this, mView);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    //============================================================================================
    //  TabStacker.TabStackInterface
    //============================================================================================
    @Override
    public void onTabFragmentPresented(FragmentActivity activity, TabStacker.PresentReason reason) {
        // Clears the activity title while this fragment is shown.
        activity.setTitle("");
    }

    @Override
    public void onTabFragmentDismissed(TabStacker.DismissReason reason) {}

    @Override
    public boolean onBackPressed() {return(true);}

    /**
     * Returns the live view and writes nothing to outState, so the color survives only through the
     * view and the arguments.
     */
    @Override
    public View onSaveTabFragmentInstance(Bundle outState) {return(mView);}

    @Override
    public void onRestoreTabFragmentInstance(Bundle savedInstanceState) {}

}
