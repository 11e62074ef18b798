/*
 * Callback through which the channel picker hands the chosen channel to its host.
 */
package com.mivivio.prime.directorSettings;

interface ChannelChangedListener {
    void onChannelChanged(int channel);
}
