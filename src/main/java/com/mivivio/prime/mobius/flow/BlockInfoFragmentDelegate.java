/*
 * Callbacks that BlockInfoFragment sends to its parent fragment for block edits, navigation,
 * deletion and mode choice.
 */
package com.mivivio.prime.mobius.flow;

public interface BlockInfoFragmentDelegate {

    void blockChanged();

    void blockChanging();

    void selectPrev();

    void selectNext();

    void deleteBlock();

    void pickMode();
}
