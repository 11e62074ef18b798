/*
 * Runs a background task that pushes one DateTime to every UpdateEntry in a list, with up to four
 * device connections open at once, and tells a Listener about progress and completion. Each
 * entry's shouldSetTime and isSettingTime flags are the shared state. The worker thread sleeps on
 * the task's monitor until no entry still has shouldSetTime set, and each finished device wakes
 * it. The fragment is retained across configuration changes. If the task finishes while no resumed
 * listener is attached, the result is stored and delivered later from onAttach or onResume.
 */
package com.mivivio.prime.mobius.settings.firmwareUpdate;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.c2.comm.Comm;
import com.c2.comm.Connector;
import com.c2.comm.model.DateTime;
import com.c2.comm.utilities.List;

public class SetTimeFragment extends DialogFragment {

    /**
     * Implemented by the host activity or a parent fragment; onAttach throws if neither does.
     * timeSettingProgress fires as entries finish and when the fragment reattaches, and
     * finishedSettingTime fires once the result is delivered.
     */
    public interface Listener {
        void finishedSettingTime();
        void timeSettingProgress();
    }

    /**
     * The same devices list is read and its entries' flags are written by the task and by
     * connection callbacks, so callers see each entry's flags change while the task runs.
     */
    public static class TaskParams {
        final List<UpdateEntry> devices;
        final DateTime time;
        public TaskParams(List<UpdateEntry> devices, DateTime time) {
            this.devices = devices;
            this.time = time;
        }
    }

    private class Task extends AsyncTask<TaskParams, Void, Object> {
        /**
         * Starts the first batch of connections, then loops until the count of entries with
         * shouldSetTime is zero. While entries remain it blocks in wait(). The method is
         * synchronized, so wait() releases the monitor and onProgressUpdate can take it to call
         * notifyAll.
         */
        @Override
        protected synchronized Object doInBackground(TaskParams... a) {
            setTimeOnNextDevice(a[0].devices, a[0].time);
            boolean allComplete = false;
            while (!allComplete) {
                // The condition is re-checked after every wake-up, so a notify that arrives while
                // some devices are unfinished just sends the loop back to waiting.
                allComplete = (a[0].devices.count(u -> u.shouldSetTime)) == 0;
                if (!allComplete) {
                    try {
                        this.wait();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return 1;
        }

        /**
         * Reached in two ways: on the main thread through publishProgress, or directly from
         * connection callbacks on whatever thread they run. Either way it takes the task's monitor
         * and wakes the loop in doInBackground so it can recount.
         */
        @Override
        protected synchronized void onProgressUpdate(Void... a) {
            try {
                if (listener != null) {
                    listener.timeSettingProgress();
                }
                this.notifyAll();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Runs on the main thread with the value 1 returned by doInBackground and passes it to
         * handleResult, which may hold it until the fragment is resumed.
         */
        @Override
        protected void onPostExecute(Object a) {
            super.onPostExecute(a);
            System.out.println("POST EXECUTE");
            handleResult(a);
        }

        /**
         * Starts at most one new entry per call, then recurses to fill the remaining slots.
         * Example with six pending entries: calls start entries 0, 1, 2 and 3, then the fifth call
         * sees four active and does nothing. Each completion clears its entry's flags and calls
         * again, which starts entry 4. When nothing is active or pending, the last branch
         * publishes progress so the waiting loop sees a zero count.
         */
        private void setTimeOnNextDevice(List<UpdateEntry> devices, DateTime time) {
            List<UpdateEntry> currentlyActive = devices.filter(u -> u.isSettingTime);
            List<UpdateEntry> notStarted = devices.filter(u -> u.shouldSetTime && !u.isSettingTime);
            if ((currentlyActive.size() < 4) && !notStarted.isEmpty()) {
                UpdateEntry entry = notStarted.get(0);
                // The entry is marked active before the connection is requested, so the recursive
                // call below already counts it and does not pick it again.
                entry.isSettingTime = true;
                // A null device is treated as finished: its flags are cleared without sending the
                // time, so an unreachable device does not keep the loop waiting.
                Connector.create(entry.device, device -> {
                    if (device != null) {
                        time.setDate(time.date());
                        time.saveTime(SetTimeFragment.this.getContext(), device, false, s -> {
                            entry.isSettingTime = false;
                            entry.shouldSetTime = false;
                            // Must come after both flags are cleared, so the woken loop counts
                            // this entry as done.
                            onProgressUpdate();
                            Comm.disconnect(device);
                            setTimeOnNextDevice(devices, time);
                        });
                    } else {
                        entry.isSettingTime = false;
                        entry.shouldSetTime = false;
                        onProgressUpdate();
                        setTimeOnNextDevice(devices, time);
                    }
                });
                // publishProgress posts onProgressUpdate to the main thread, so the listener hears
                // that another entry has started.
                publishProgress();
                setTimeOnNextDevice(devices, time);
            } else if (currentlyActive.isEmpty() && notStarted.isEmpty()) {
                publishProgress();
            }
        }
    }

    /**
     * Set by startProcess before the fragment attaches; stays null for an instance the system
     * restores on its own, which onCreate uses to dismiss it.
     */
    private Task task;
    private Listener listener;
    /**
     * A finished result that could not yet reach a resumed listener; cleared once it is handed
     * over.
     */
    private Object result;

    /**
     * commit() is asynchronous, so startProcess runs before the fragment attaches and task is set
     * by then. A fragment the system restores after killing the process has no task and closes.
     */
    public static void create(FragmentManager fragmentManager, List<UpdateEntry> devices, DateTime time) {
        SetTimeFragment fragment = new SetTimeFragment();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(fragment, "background_fragment").commit();
        TaskParams params = new TaskParams(devices, time);
        fragment.startProcess(params);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A plain Dialog with no dimming that cannot be cancelled by touching outside it or by
        // pressing back.
        Dialog dialog = new Dialog(getActivity());
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        // The back key's release is consumed. Its press returns false, but setCancelable(false)
        // already keeps back from closing the dialog.
        dialog.setOnKeyListener((d, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    return true;
                }
            }
            return false;
        });

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Window window = getDialog().getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        System.out.println("ATTACH");
        // The listener comes from the activity first, then the parent fragment. After picking it,
        // a stored result is delivered, or else onProgressUpdate is called so the new listener
        // refreshes its progress view.
        if (context instanceof Listener) {
            listener = (Listener)context;
            if (result != null) {
                handleResult(result);
                result = null;
            } else if (task != null) {
                task.onProgressUpdate();
            }
        } else if (getParentFragment() instanceof Listener) {
            listener = (Listener)getParentFragment();
            if (result != null) {
                handleResult(result);
                result = null;
            } else if (task != null) {
                task.onProgressUpdate();
            }
        } else {
            throw new IllegalStateException("Parent activity must implement Listener");
        }
    }


    /**
     * @param savedInstanceState Bundle
     * This method will only be called once when the retained
     * UIFragment is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Retain this UIFragment when activity is re-initialized
        //(ie, if device is rotated)
        setRetainInstance(true);

        // Restored after the process was killed: the task and its devices are gone, so nothing
        // is left to wait for.
        if (task == null) {
            dismiss();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        if (listener != null && result != null) {
            handleResult(result);
            result = null;
        }
    }

    public void startProcess(TaskParams params) {
        task = new Task();
        task.execute(params);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling with true asks AsyncTask to interrupt the worker thread, which may be blocked
        // in wait().
        if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
            task.cancel(true);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        System.out.println("DETACH");
        listener = null;
    }

    private void handleResult(Object result) {
        // The listener is only called while the fragment is attached, added and resumed. Otherwise
        // the result is parked in the field and retried from onAttach or onResume.
        if (listener != null && getActivity() != null && isResumed() && !isDetached() && isAdded()) {
            System.out.println("DO NOW");
            listener.finishedSettingTime();
            dismiss();
        } else {
            System.out.println("DO LATER");
            this.result = result;
        }
    }

}
