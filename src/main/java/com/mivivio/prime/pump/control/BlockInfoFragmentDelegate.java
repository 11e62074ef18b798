package com.mivivio.prime.pump.control;

/* This interface will be implemented by the parent fragment that
 * contains the block info fragment and slider views.
 */
public interface BlockInfoFragmentDelegate {
	// Sent when delete needs to be executed.
	void deleteBlock();
	// Pick previous block
	void selectPrev();
	// Pick the next block
	void selectNext();
	// Mode choosing!
	void pickMode();
	// Block is busy changing...
	void blockChanging();
	// Block finished changing!
	void blockChanged();
}
