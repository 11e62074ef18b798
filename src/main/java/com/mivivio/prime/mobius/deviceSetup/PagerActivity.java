/*
 * Hosts a sequence of fragments as pages, each in its own full-size FrameLayout below a progress
 * bar, showing one at a time. On a fresh start it builds the pages from pages() and adds each
 * under the tag "page_i". After recreation it rebuilds the containers with their saved ids and
 * finds the fragments again by tag. goToPage does all navigation: it calls the
 * prepareForPageChange hook, updates the progress, and slides the old and new containers. Only
 * then does it set the title, subtitle, current flag and visibility. Pages navigate through
 * PagerControllerDelegate and use the action-bar buttons, which are hidden on each page change.
 */
package com.mivivio.prime.mobius.deviceSetup;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.mivivio.prime.R;
import com.mivivio.prime.launcher.BaseActivity;
import com.c2.comm.utilities.List;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public class PagerActivity extends BaseActivity implements PagerControllerDelegate
{
	private static final String KEY_CURRENT_PAGE_INDEX = "CURRENT_PAGE_INDEX";
	private static final String KEY_CONTAINER_IDS = "CONTAINER_IDS";
	
	private TextView mTitleText;
	private SeekBar mProgressView;
	
	private TextView mSubtitleText;
	private Button mLeftButton;
	private Button mRightButton;
	
	private final List<FrameLayout> mPageContainers = new List<>();
	/**
	 * Parallel to mPageContainers: the page at index i lives in container i.
	 */
	protected List<Fragment> mPages = new List<>();
	
	
	private int mCurrentPageIndex = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_device_setup);

		RelativeLayout mParent = findViewById(R.id.parent);
		
		mTitleText = findViewById(R.id.titleText);
		mSubtitleText = findViewById(R.id.subtitleText);
		mProgressView = findViewById(R.id.progressBar);
		
		//Prevent the SeekBar from being modified by the user
		mProgressView.setOnTouchListener((v, event) -> true);
		
		
		showActionBar();
		
		FragmentManager tempFragmentManager = getSupportFragmentManager();
		
		/// First Check if it is resuming
		if (savedInstanceState != null)
		{
			// Only the index is restored here; onResume shows that page.
			mCurrentPageIndex = savedInstanceState.getInt(KEY_CURRENT_PAGE_INDEX);
			
			// Containers are recreated with their old ids and in their old order, so the fragments
			// the FragmentManager restores find their containers.
			List<Integer> pageIds = new Gson().fromJson(savedInstanceState.getString(KEY_CONTAINER_IDS), new TypeToken<List<Integer>>()
			{
			}.getType());
			
			
			if (pageIds != null)
			{
				for (int i : pageIds)
				{
					//region LayoutParams
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
					params.addRule(RelativeLayout.BELOW, R.id.progressBar);
					//endregion
					
					FrameLayout pageParent = new FrameLayout(this);
					
					pageParent.setLayoutParams(params);
					
					pageParent.setVisibility(View.GONE);
					
					pageParent.setId(i);
					
					mParent.addView(pageParent);
					
					mPageContainers.add(pageParent);
				}
			}
		}
		
		/// Now use FragmentManager to generate the page objects
		for (int i = 0; i < 100; ++i)
		{
			Fragment fragment = tempFragmentManager.findFragmentByTag("page_" + i);
			if (fragment == null)
			{
				break;
			}
			mPages.add(fragment);
		}
		
		if (mPages.size() == 0) /// Generating the view hierarchy failed. just regenerate all the views.
		{
			mPages = pages();
			for (int i = 0; i < mPages.size(); ++i)
			{
				//region LayoutParams
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				params.addRule(RelativeLayout.BELOW, R.id.progressBar);
				//endregion
				
				FrameLayout pageParent = new FrameLayout(this);
				
				pageParent.setLayoutParams(params);
				
				pageParent.setVisibility(View.GONE);
				
				// Each container gets a generated id, and the page fragment is added into it under
				// its index tag.
				pageParent.setId(View.generateViewId());
				
				mParent.addView(pageParent);
				
				mPageContainers.add(pageParent);
				
				tempFragmentManager.beginTransaction().add(pageParent.getId(), mPages.get(i), "page_" + i).commit();
			}
		}
		
		// goToPage casts every page to PageDelegate, so all pages are expected to implement it.
		for (Fragment page : mPages)
		{
			if (page instanceof PageDelegate)
			{
				((PageDelegate) page).setPageInterface(this);
			}
		}
	}
	
	/**
	 * Subclasses override this; it is called only when no pages were restored.
	 */
	protected List<Fragment> pages()
	{
		return new List<>();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Shows the current page without animation, page 0 on a first start, and resets any slide
		// offset.
		goToPage(mCurrentPageIndex, false, false);
	}
	
	private void showActionBar()
	{
		LayoutInflater inflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		ActionBar.LayoutParams titleLayoutParam = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		ActionBar actionBar = getSupportActionBar();
		
		if ((actionBar != null) && (inflator != null))
		{
			View customView = inflator.inflate(R.layout.action_bar_device_setup, null);
			
			// The buttons exist only when the activity has an action bar to hold this custom view.
			mLeftButton = customView.findViewById(R.id.left_button);
			mRightButton = customView.findViewById(R.id.right_button);
			
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setCustomView(customView, titleLayoutParam);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		outState.putInt(KEY_CURRENT_PAGE_INDEX, mCurrentPageIndex);
		
		// Container ids are saved in page order, which the restore in onCreate relies on.
		outState.putString(KEY_CONTAINER_IDS, new Gson().toJson(mPageContainers.map(FrameLayout::getId)));
	}
	
	@Override
	public void close()
	{
		finish();
	}
	
	@Override
	public void forward(int skippable)
	{
		// Moves by skippable pages, for example from index 1 with 2 to index 3. A target out of
		// range is ignored by goToPage.
		goToPage(mCurrentPageIndex + skippable, true);
	}
	
	@Override
	public void backward(int skippable)
	{
		goToPage(mCurrentPageIndex - skippable, false);
	}
	
	@Override
	public int getIndex(PageDelegate delegate)
	{
		return mPages.indexOf(delegate);
	}
	
	private void goToPage(int index, boolean forward)
	{
		goToPage(index, forward, true);
	}
	
	
	private void goToPage(int index, boolean forward, boolean animated)
	{
		View currentFocus = this.getCurrentFocus();
		
		// Hides the soft keyboard before switching, even when the target index turns out to be
		// invalid.
		InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		
		if ((currentFocus != null) && (imm != null))
		{
			imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
		}
		
		
		if (index >= 0 && index < mPages.size())
		{
			// The flag passed is whether the index changes, not the direction: re-showing the same
			// page passes false.
			prepareForPageChange(mPages.get(index).getClass(), index != this.mCurrentPageIndex);
			
			// Both buttons are hidden on each change; the pages show the ones they need through
			// getLeftButton and getRightButton.
			mLeftButton.setVisibility(View.GONE);
			mRightButton.setVisibility(View.GONE);
			
			// Integer percentage of position, for example index 1 of 5 pages gives (2 * 100) / 5 =
			// 40, and the last page gives 100.
			mProgressView.setProgress(((index + 1) * 100) / mPages.size());
			
			if (animated)
			{
				TranslateAnimation animate;
				
				// The old container slides a full parent width left when moving forward or right
				// when going back; the new one enters from the opposite side.
				animate = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, (forward ? -1 : 1), Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
				
				
				TranslateAnimation animate2;
				
				animate2 = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, (forward ? 1 : -1), Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
				
				
				animate.setDuration(300);
				animate2.setDuration(300);
				
				animate.setAnimationListener(new Animation.AnimationListener()
				{
					@Override
					public void onAnimationStart(Animation animation)
					{
					}
					
					@Override
					public void onAnimationEnd(Animation animation)
					{
						// mCurrentPageIndex already holds the new index here, because it is set
						// right after the animations start. Labels and visibility switch when the
						// 300 ms slide ends.
						mTitleText.setText(((PageDelegate) mPages.get(mCurrentPageIndex)).getTitleId());
						mSubtitleText.setText(((PageDelegate) mPages.get(mCurrentPageIndex)).getSubtitleId());
						
						
						for (int i = 0; i < mPages.size(); ++i)
						{
							((PageDelegate) mPages.get(i)).setCurrent((i == mCurrentPageIndex));
							mPageContainers.get(i).setVisibility((i == mCurrentPageIndex) ? View.VISIBLE : View.INVISIBLE);
						}
					}
					
					@Override
					public void onAnimationRepeat(Animation animation)
					{
						
					}
				});
				
				
				// When the index equals the current one, both animations run on the same
				// container.
				mPageContainers.get(this.mCurrentPageIndex).startAnimation(animate);
				
				mPageContainers.get(index).startAnimation(animate2);
				
				mCurrentPageIndex = index;
			}
			else
			{
				mCurrentPageIndex = index;
				
				mTitleText.setText(((PageDelegate) mPages.get(index)).getTitleId());
				mSubtitleText.setText(((PageDelegate) mPages.get(mCurrentPageIndex)).getSubtitleId());
				
				for (int i = 0; i < mPages.size(); ++i)
				{
					((PageDelegate) mPages.get(i)).setCurrent((i == mCurrentPageIndex));
					mPageContainers.get(i).setVisibility((i == mCurrentPageIndex) ? View.VISIBLE : View.INVISIBLE);
					// Clears any leftover offset so the shown page sits in place.
					mPageContainers.get(i).setTranslationX(0);
				}
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Clears the options menu so the wizard shows no menu items.
		menu.clear();
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onBackPressed()
	{
		// Back acts as the left button only when that button is visible and enabled; otherwise it
		// does nothing and the activity stays open.
		if (mLeftButton.getVisibility() == View.VISIBLE && mLeftButton.isEnabled())
		{
			mLeftButton.callOnClick();
		}
	}
	
	@Override
	public Button getLeftButton()
	{
		return mLeftButton;
	}
	
	@Override
	public Button getRightButton()
	{
		return mRightButton;
	}
	
	/**
	 * Hook run before each switch with the target page's class; it is empty here.
	 */
	public void prepareForPageChange(Class<? extends Fragment> next, boolean forward)
	{
	}
}
