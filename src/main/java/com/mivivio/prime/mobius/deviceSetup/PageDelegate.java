/*
 * What the pager needs from each page: labels, the controller, and the current flag.
 */
package com.mivivio.prime.mobius.deviceSetup;

public interface PageDelegate
{
	int getTitleId();
	void setPageInterface(PagerControllerDelegate delegate);
	int getSubtitleId();
	boolean isValid();
	void setCurrent(boolean current);
	boolean getCurrent();
	
}
