package com.c2.comm.otap;

import android.content.Context;

import com.c2.comm.M;
import com.c2.comm.model.TDevice;

/**
 * Told how an Otap process goes: each state of each image, the progress of its transfer, and
 * the end of the whole process. Called on the main thread. Its context (null once it has none)
 * sends the frames.
 */
public interface OtapDelegate {
    void otapState(TDevice device, M.FirmwareType firmware, OtapUpdate.State state);

    void otapProgress(TDevice device, M.FirmwareType firmware, double progress);

    void otapFinished(TDevice device, OtapUpdate.FinishState state);

    Context context();
}
