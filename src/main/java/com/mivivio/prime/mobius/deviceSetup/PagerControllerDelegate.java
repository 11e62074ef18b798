/*
 * Navigation and action-bar buttons the pager offers its pages; skippable counts pages moved.
 */
package com.mivivio.prime.mobius.deviceSetup;

import android.widget.Button;

public interface PagerControllerDelegate
{
	Button getLeftButton();
	Button getRightButton();

	void backward(int skippable);
	void forward(int skippable);
	void close();

	int getIndex(PageDelegate delegate);
}
