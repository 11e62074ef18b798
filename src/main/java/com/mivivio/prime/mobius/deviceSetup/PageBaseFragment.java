/*
 * Default PageDelegate for pager pages: empty title and subtitle, not valid, and a stored
 * controller. It keeps the current flag across recreation and turns onPause/onResume into
 * pauseCurrent/resumeCurrent calls that only the current page receives.
 */
package com.mivivio.prime.mobius.deviceSetup;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.mivivio.prime.R;

public class PageBaseFragment extends Fragment implements PageDelegate
{
	private static final String KEY_CURRENT = "CURRENT";
	
	protected PagerControllerDelegate delegate;
	
	protected boolean current = false;
	
	private boolean isPaused = false;
	
	@Override
	public int getTitleId()
	{
		return R.string.empty_string;
	}
	
	@Override
	public void setPageInterface(PagerControllerDelegate delegate)
	{
		this.delegate = delegate;
	}
	
	@Override
	public int getSubtitleId()
	{
		return R.string.empty_string;
	}
	
	@Override
	public boolean isValid()
	{
		// Defaults to false; pages that can be valid must override this.
		return false;
	}
	
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		if (savedInstanceState != null)
		{
			current = savedInstanceState.getBoolean(KEY_CURRENT, false);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		outState.putBoolean(KEY_CURRENT, current);
	}
	
	@Override
	public void setCurrent(boolean current)
	{
		this.current = current;
	}
	
	@Override
	public boolean getCurrent()
	{
		return current;
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		pause(true);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		pause(false);
	}

	/**
	 * isPaused makes each hook fire at most once per pause/resume pair. A page that is not current
	 * clears the flag, so it gets no resumeCurrent later.
	 */
	private void pause(boolean pause)
	{
		if (current)
		{
			if (pause && !isPaused)
			{
				isPaused = true;
				pauseCurrent();
			}
			else if (!pause && isPaused)
			{
				isPaused = false;
				resumeCurrent();
			}
		}
		else
		{
			isPaused = false;
		}
	}

	/**
	 * Empty hooks for subclasses; called only while the page is current.
	 */
	public void pauseCurrent()
	{
	}

	public void resumeCurrent()
	{
	}
}
