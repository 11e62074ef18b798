/*
 * A setup page that starts one DeviceSetupTask when it becomes current, shows the step reported
 * through setStatus, and on setResult either reveals the done button or offers a retry dialog.
 * Status, the started flag and the result are saved as JSON with Gson and restored in
 * onCreateView, so a recreated view shows the same state. mStarted keeps a second task from
 * starting, and retry clears it. View updates are posted with runOnUiThread so setStatus and
 * setResult can be called from any thread.
 */
package com.mivivio.prime.mobius.deviceSetup.progress;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivivio.prime.R;
import com.mivivio.prime.launcher.LauncherActivity;
import com.mivivio.prime.mobius.deviceSetup.PageBaseFragment;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.responses.Response;
import com.c2.comm.utilities.List;
import com.google.gson.Gson;

public class DeviceSetupProgressFragment extends PageBaseFragment implements RetrySetupDialog.OnClose
{
  //Inputs, set by DeviceSetupActivity before this page becomes current
  public Tank currentTank;
  public String tankName;
  public List<TDevice> devices = new List<>();

  //Constants
  private static final String KEY_STATUS = "KEY_STATUS";
  private static final String KEY_STARTED = "KEY_STARTED";
  private static final String KEY_RESULT = "KEY_RESULT";

  //Subviews
  private TextView mProgressTitle;
  private TextView mProgressSubTitle;
  private Button mDoneButton;
  private ImageView mFinishedImage;
  private ProgressBar mProgressBar;

  //Fields
  private DeviceSetupProgress mStatus = new DeviceSetupProgress(Status.CONNECT);
  private boolean mStarted = false;
  /**
   * Null while the task has not reported. Once set, the labels switch to the completion view.
   */
  private DeviceSetupTaskResult mResult = null;
  /**
   * Read through isDestroyed.
   */
  private boolean mDestroyed = false;

  enum Status {CONNECT, CREATE_NETWORK, GET_NETWORK_INFO, ADD_DEVICES, FINISHED};

  public DeviceSetupProgressFragment()
  {
    // Keeps this instance, with its fields and started flag, across configuration changes.
    super.setRetainInstance(true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    super.onCreateView(inflater, container, savedInstanceState);
    View v = inflater.inflate(R.layout.fragment_device_setup_progress,container,false);

    //Get Subviews
    mProgressTitle = (TextView) v.findViewById(R.id.progressTitle);
    mProgressSubTitle = (TextView) v.findViewById(R.id.progressSubTitle);
    mDoneButton = (Button) v.findViewById(R.id.done);
    mFinishedImage = (ImageView) v.findViewById(R.id.finishedImage);
    mProgressBar = (ProgressBar) v.findViewById(R.id.progressBar);

    // KEY_RESULT is absent when no result was saved, and Gson returns null for a null string, so
    // mResult stays null.
    if (savedInstanceState != null)
    {
      Gson gson = new Gson();
      setStatus(gson.fromJson(savedInstanceState.getString(KEY_STATUS), DeviceSetupProgress.class));
      mStarted = savedInstanceState.getBoolean(KEY_STARTED, false);
      mResult = gson.fromJson(savedInstanceState.getString(KEY_RESULT), DeviceSetupTaskResult.class);
    }

    //Button click listeners
    mDoneButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        Intent intent = new Intent(getContext(), LauncherActivity.class);

        //Clear all task that are open up to this activity
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("CLEAR_DISPLAY", true);

        startActivity(intent);
      }
    });

    // Handles a result that was restored or that arrived before this view existed.
    if (mResult != null)
      handleResult();

    return v;
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();

    mDestroyed = true;
  }

  @Override
  public void setCurrent(boolean current)
  {
    super.setCurrent(current);

    // Acts only when the page becomes current with a delegate. It hides both navigation buttons
    // while setup runs.
    if (delegate != null && current == true)
    {
      delegate.getRightButton().setVisibility(View.INVISIBLE);
      delegate.getLeftButton().setVisibility(View.INVISIBLE);

      startProcess();
    }
  }

  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    Gson gson = new Gson();

    outState.putString("KEY_STATUS", gson.toJson(mStatus));
    outState.putBoolean(KEY_STARTED, mStarted);

    if (mResult != null)
      outState.putString(KEY_RESULT, gson.toJson(mResult));
  }

  private void startProcess()
  {
    // The early return stops a second task while one has started.
    if (mStarted)
      return;

    // Resetting here makes a retry begin again from CONNECT with no stale result.
    mStatus = new DeviceSetupProgress(Status.CONNECT);
    mResult = null;

    updateProgressLabels();

    // If delegate is null nothing starts and mStarted stays false, so a later call can still start
    // the task.
    if (delegate != null && mStarted == false)
    {
      //Queue up the AsyncTask for setup
      DeviceSetupTask task = new DeviceSetupTask(this);
      DeviceSetupTaskParameters parms = new DeviceSetupTaskParameters();

      parms.devices = devices;
      parms.tank = currentTank;
      parms.name = tankName;

      // The flag is set before execute so a reentrant call returns early.
      mStarted = true;
      task.execute(parms);
    }
  }

  public void setStatus(DeviceSetupProgress status)
  {
    mStatus = status;

    updateProgressLabels();
  }

  public void setResult(DeviceSetupTaskResult result)
  {
    mResult = result;

    updateProgressLabels();

    handleResult();
  }

  public void handleResult()
  {
    //When result is set and we have a valid activity (possibly due to rotation), handle updates
    if (mResult != null && getActivity() != null)
    {
      // Success needs both FINISHED and a tank. In every other case the error code is chosen from
      // the last reported step. For example, a failure while at CREATE_NETWORK shows
      // JOINER_NETWORK_CREATE_FAILED, and ADD_DEVICES falls back to GENERAL_ERROR.
      if (mResult.status == Status.FINISHED && mResult.tank != null)
      {
        getActivity().runOnUiThread(new Runnable()
        {
          @Override
          public void run()
          {
            mDoneButton.setVisibility(View.VISIBLE);
          }
        });
      }
      else
      {
        getActivity().runOnUiThread(new Runnable()
        {
          @Override
          public void run()
          {
            Response.ResponseCode code = Response.ResponseCode.GENERAL_ERROR;

            if (mStatus.getStatus() == Status.CONNECT)
              code = Response.ResponseCode.BLE_CONNECTION_FAILED;
            else if (mStatus.getStatus() == Status.CREATE_NETWORK)
              code = Response.ResponseCode.JOINER_NETWORK_CREATE_FAILED;
            else if (mStatus.getStatus() == Status.GET_NETWORK_INFO)
              code = Response.ResponseCode.JOINER_NETWORK_INFO_FAILED;

            // The tag lookup keeps repeated calls, such as after rotation, from stacking a second
            // dialog.
            if (getChildFragmentManager().findFragmentByTag("retry_setup_dialog") != null)
              return;

            RetrySetupDialog dialog = new RetrySetupDialog();
            dialog.setTitle(getString(R.string.setup_failed));
            dialog.setMessage(getActivity().getString(code.string()));
            dialog.show(getChildFragmentManager(), "retry_setup_dialog");
          }
        });
      }
    }
  }

  public boolean isDestroyed() { return mDestroyed; }

  @Override
  public void dismiss(RetrySetupDialog dialog)
  {
    // Closing without retry ends the hosting activity.
    getActivity().finish();
  }

  @Override
  public void retry(RetrySetupDialog dialog)
  {
    // Clearing the flag lets startProcess pass its guard and run a fresh task.
    mStarted = false;
    startProcess();
  }

  private void updateProgressLabels()
  {
    // Before onCreateView the views are null and nothing is shown. onCreateView later calls
    // setStatus or handleResult.
    if (mProgressTitle != null && mProgressSubTitle != null)
    {
      if (getActivity() != null)
      {
        getActivity().runOnUiThread(new Runnable()
        {
          //Methods
          public void run()
          {
            // The runnable reads mResult when it runs, not when it was posted.
            if (mResult == null)
            {
              mFinishedImage.setVisibility(View.INVISIBLE);
              mProgressBar.setVisibility(View.VISIBLE);

              switch (mStatus.getStatus())
              {
                case CONNECT:
                  mProgressTitle.setText(R.string.connecting_to_device);
                  mProgressSubTitle.setText("");
                  break;
                case CREATE_NETWORK:
                  mProgressTitle.setText(R.string.creating_network);
                  mProgressSubTitle.setText("");
                  break;
                case GET_NETWORK_INFO:
                  mProgressTitle.setText(R.string.getting_network_info);
                  mProgressSubTitle.setText("");
                  break;
                case ADD_DEVICES:
                  mProgressTitle.setText(R.string.configuring_devices);
                  TDevice device = mStatus.getDevice();

                  if (device != null)
                    mProgressSubTitle.setText(device.model.getName() + " (" + device.serialNumber.toUpperCase() + ")");
                  else
                    mProgressSubTitle.setText("");

                  break;
              }
            }
            else
            {
              mProgressTitle.setText(R.string.setup_complete);
              mProgressBar.setVisibility(View.INVISIBLE);

              System.out.println("Successful: " + mResult.successfulDevices.size() + " Failed: " + mResult.failedDevices.size());

              // Three outcomes: all succeeded, mixed with at least one success, or none succeeded.
              // Two empty lists fall into the last case and show setup_failed.
              if (mResult.failedDevices.size() == 0 && mResult.successfulDevices.size() > 0)
              {
                mFinishedImage.setVisibility(View.VISIBLE);
                mProgressSubTitle.setText(String.format(getString(R.string.devices_added), mResult.successfulDevices.size()));
              }
              else if (mResult.successfulDevices.size() > 0)
              {
                mFinishedImage.setVisibility(View.VISIBLE);
                mProgressSubTitle.setText(String.format(getString(R.string.devices_added_failed), mResult.successfulDevices.size(), mResult.failedDevices.size()));
              }
              else
              {
                mFinishedImage.setVisibility(View.INVISIBLE);
                mProgressTitle.setText(R.string.setup_failed);
                mProgressSubTitle.setText("");
              }
            }
          }
        });
      }
    }
  }

  @Override
  public int getSubtitleId()
  {
    return R.string.device_setup_message;
  }

  @Override
  public int getTitleId()
  {
    return R.string.device_setup_title;
  }
}
