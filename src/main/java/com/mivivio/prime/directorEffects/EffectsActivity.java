/*
 * Loads a tank's lighting effects (lunar, clouds, lightning, regional weather) from the selected
 * device and shows each one as a list row. Switch changes are sent back through one request per
 * effect. All effect state lives in the activity's fields. On first creation a single
 * GetEffectsRequest fills those fields; after recreation they are read back from the saved Bundle
 * instead. Rows show switches and open their detail screens only once mLoaded is true. Each detail
 * activity gets the current values as extras, and onActivityResult copies the returned extras back
 * and redraws. Successful loads and saves also copy the enabled flags into the selected Tank.
 */
package com.mivivio.prime.directorEffects;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.mivivio.comm.DirectorRequests.GetEffectsRequest;
import com.mivivio.comm.DirectorRequests.SetCloudRequest;
import com.mivivio.comm.DirectorRequests.SetDirectorLunarRequest;
import com.mivivio.comm.DirectorRequests.SetLightningRequest;
import com.mivivio.comm.Prime;
import com.mivivio.comm.PrimeRequest;
import com.mivivio.prime.ErrorMessage;
import com.mivivio.prime.R;
import com.mivivio.prime.directorMain.model.Tank;
import com.mivivio.prime.directorMain.model.TankList;
import com.mivivio.prime.launcher.model.DeviceList;
import com.mivivio.prime.primeEffects.LunarEffectActivity;
import com.mivivio.prime.primeSettings.AppCompatListActivity;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EffectsActivity extends AppCompatListActivity
{
  /**
   * Supplies the selected device's host name for every request. The adapter shows no rows at all
   * when no device is selected.
   */
  private DeviceList mDeviceList;
  /**
   * Supplies the selected tank's id for every request and receives the enabled flags after loads
   * and successful saves; it is restored from and saved into the same Bundle as the effect fields.
   */
  private TankList   mTankList;

  /**
   * Request codes tell onActivityResult which detail screen returned; acclimation is started
   * without one, so it never reports back.
   */
  private final int   LUNAR_REQUEST_CODE      = 1;
  private final int   CLOUD_REQUEST_CODE      = 2;
  private final int   LIGHTNING_REQUEST_CODE  = 3;
  private final int   WEATHER_REQUEST_CODE    = 4;

  private EffectsAdapter mAdapter;
  /**
   * Posts the list refresh after loading. onDestroy clears and nulls it, which makes a late
   * onDataLoaded do nothing.
   */
  private Handler        mHandler;

  /**
   * Handles to the last save request sent for each effect; a new save cancels the previous handle
   * before sending, and onDestroy cancels all three.
   */
  private Prime.RequestTask mLunarRequest;
  private Prime.RequestTask mCloudRequest;
  private Prime.RequestTask mLightningRequest;

  /**
   * Set true only after every field of the effects response parsed, or when restored as true;
   * until then rows have no switches and detail screens show EFFECT_NOT_LOADED.
   */
  private boolean mLoaded       = false;
  private boolean mLunarEnabled;
  private int     mLunarStart;
  private int     mLunarEnd;
  private boolean mCloudEnabled;
  private int     mCloudProbability;
  private int     mCloudIntensity;
  private boolean mLightningEnabled;
  private int     mLightningProbability;
  private int     mLightningIntensity;
  /**
   * Zero shows the weather switch as off and any positive value as on; values 1 and 3 also block
   * turning clouds or lightning on.
   */
  private int     mWeatherState         = 0;
  private int     mWeatherWoeid         = 0;
  /**
   * Holds the server's shift divided by 60 with integer truncation, so 120 becomes 2 and 90
   * becomes 1; values returned by the weather screen are stored as given.
   */
  private int     mWeatherShift         = 0;
  private int     mWeatherRamp          = 0;
  /**
   * Null until the response or saved state fills it; the weather click tests mLoaded before
   * reading its color list.
   */
  private WeatherColors mWeatherColors;

  /**
   * Row types are used both to bind each row and to dispatch clicks, and also serve as the item id
   * and item value.
   */
  class EffectsAdapter extends BaseAdapter
  {
    static final int EFFECTS_HEADER   = 1;
    static final int CLOUD_CELL       = 2;
    static final int LIGHTNING_CELL   = 3;
    static final int LUNAR_CELL       = 4;
    static final int WEATHER_CELL     = 5;
    static final int ACCLIMATION_CELL = 6;

    /**
     * Rebuilt on every call in a fixed order, so a position maps to the same row type in getView
     * and onListItemClick; with no selected device the count is zero.
     */
    public int[] getCells()
    {
      if (mDeviceList.getSelectedDevice() == null)
      {
        return new int[] {};
      }

      return new int[] {
        EFFECTS_HEADER,
        CLOUD_CELL,
        LIGHTNING_CELL,
        LUNAR_CELL,
        WEATHER_CELL,
        ACCLIMATION_CELL
      };
    }

    @Override
    public int getCount()
    {
      return getCells().length;
    }

    @Override
    public long getItemId(int position)
    {
      return getCells()[position];
    }

    @Override
    public Object getItem(int position)
    {
      return getCells()[position];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
      if (convertView == null)
      {
        // Inflates only when there is no recycled view; a recycled view keeps whatever the last
        // row set on it, hence the reset below.
        convertView = getLayoutInflater().inflate(R.layout.list_item_generic, null);
      }

      convertView.setBackgroundResource(R.drawable.list_item_background);

      TextView footer      = convertView.findViewById(R.id.footer);
      TextView header      = convertView.findViewById(R.id.header);
      ImageView icon       = convertView.findViewById(R.id.icon);
      TextView label       = convertView.findViewById(R.id.label);
      TextView description = convertView.findViewById(R.id.description);
      Switch listSwitch    = convertView.findViewById(R.id.list_switch);

      // Every child is hidden and the switch listener detached before binding, so a recycled view
      // neither shows another row's parts nor fires the old listener when setChecked runs below.
      int visibilityType = View.GONE;

      footer.setVisibility(visibilityType);
      header.setVisibility(visibilityType);
      icon.setVisibility(visibilityType);
      label.setVisibility(visibilityType);
      description.setVisibility(visibilityType);
      listSwitch.setVisibility(visibilityType);
      listSwitch.setOnCheckedChangeListener(null);
      // Restores clickability because the weather row turns it off on the same shared layout.
      listSwitch.setClickable(true);

      switch (getCells()[position])
      {
        case EFFECTS_HEADER:
          header.setText("");
          header.setVisibility(View.VISIBLE);
          // The header row carries no text; only its background color marks it.
          convertView.setBackgroundColor(getResources().getColor(R.color.list_header_background ,null));
          break;
        case CLOUD_CELL:
          icon.setImageResource(R.drawable.icon_clouds);
          icon.setVisibility(View.VISIBLE);
          label.setText(R.string.clouds);
          label.setVisibility(View.VISIBLE);
          // The switch appears only after loading so its first state shows the device's value
          // rather than the field defaults.
          if (mLoaded)
          {
            listSwitch.setChecked(mCloudEnabled);
            listSwitch.setVisibility(View.VISIBLE);
            listSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
              // While weather state is 1 or 3, switching clouds on is refused: the field stays
              // false, the refresh redraws the switch as off, and no request is sent. Switching
              // off always saves.
              if ( (mWeatherState == 1 || mWeatherState == 3) && isChecked)
              {
                mCloudEnabled = false;
                mAdapter.notifyDataSetChanged();
                new ErrorMessage(EffectsActivity.this, PrimeRequest.ResponseCode.WEATHER_ENABLED, false);
              }
              else
              {
                mCloudEnabled = isChecked;
                saveCloudEnabled();
              }
            });
          }
          break;
        case LIGHTNING_CELL:
          icon.setImageResource(R.drawable.icon_lightning);
          icon.setVisibility(View.VISIBLE);
          label.setText(R.string.lightning);
          label.setVisibility(View.VISIBLE);
          if (mLoaded)
          {
            listSwitch.setChecked(mLightningEnabled);
            listSwitch.setVisibility(View.VISIBLE);
            listSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
              // Same weather check as the cloud row: with state 1 or 3, turning lightning on is
              // reverted and reported instead of sent.
              if ( (mWeatherState == 1 || mWeatherState == 3) && isChecked)
              {
                mLightningEnabled = false;
                mAdapter.notifyDataSetChanged();
                new ErrorMessage(EffectsActivity.this, PrimeRequest.ResponseCode.WEATHER_ENABLED, false);
              }
              else
              {
                mLightningEnabled = isChecked;
                saveLightningEnabled();
              }
            });
          }
          break;
        case LUNAR_CELL:
          icon.setImageResource(R.drawable.icon_lunar);
          icon.setVisibility(View.VISIBLE);
          label.setText(R.string.lunar);
          label.setVisibility(View.VISIBLE);
          if (mLoaded)
          {
            listSwitch.setChecked(mLunarEnabled);
            listSwitch.setVisibility(View.VISIBLE);
            listSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
              mLunarEnabled = isChecked;
              // Enabling lunar while both times are 0 fills in 1200 and 240 before saving, so the
              // request and later the lunar screen get those values rather than zeros.
              if (mLunarEnabled && mLunarStart == 0 && mLunarEnd == 0)
              {
                mLunarStart = 1200;
                mLunarEnd   = 240;
              }
              saveLunarEnabled();
            });
          }
          break;
        case WEATHER_CELL:
          icon.setImageResource(R.drawable.icon_weather);
          icon.setVisibility(View.VISIBLE);
          label.setText(R.string.weather);
          label.setVisibility(View.VISIBLE);
          if (mLoaded)
          {
            // Display only: the switch cannot be clicked or focused, so weather changes go through
            // the row tap and its detail screen.
            listSwitch.setChecked(mWeatherState > 0);
            listSwitch.setVisibility(View.VISIBLE);
            listSwitch.setClickable(false);
            listSwitch.setFocusable(false);
          }
          break;
        // Acclimation has no switch and does not depend on loaded data.
        case ACCLIMATION_CELL:
          icon.setImageResource(R.drawable.icon_acclimation);
          icon.setVisibility(View.VISIBLE);
          label.setText(R.string.acclimation);
          label.setVisibility(View.VISIBLE);
          break;
        default:
          break;
      }

      return convertView;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(android.R.layout.list_content);

    // Saved values are read only when LOADED was true; otherwise the fields keep their defaults
    // and the request below runs again.
    if (savedInstanceState != null)
    {
      mLoaded               = savedInstanceState.getBoolean("LOADED");

      if (mLoaded)
      {
        mLunarEnabled         = savedInstanceState.getBoolean("LUNAR_ENABLED", false);
        mLunarStart           = savedInstanceState.getInt("LUNAR_START", 0);
        mLunarEnd             = savedInstanceState.getInt("LUNAR_END", 0);
        mCloudEnabled         = savedInstanceState.getBoolean("CLOUD_ENABLED", false);
        mCloudProbability     = savedInstanceState.getInt("CLOUD_PROBABILITY", 0);
        mCloudIntensity       = savedInstanceState.getInt("CLOUD_INTENSITY", 0);
        mLightningEnabled     = savedInstanceState.getBoolean("LIGHTNING_ENABLED", false);
        mLightningProbability = savedInstanceState.getInt("LIGHTNING_PROBABILITY", 0);
        mLightningIntensity   = savedInstanceState.getInt("LIGHTNING_INTENSITY", 0);
        mWeatherState         = savedInstanceState.getInt("WEATHER_STATE", 0);
        mWeatherWoeid         = savedInstanceState.getInt("WEATHER_WOEID", 0);
        mWeatherShift         = savedInstanceState.getInt("WEATHER_SHIFT", 0);
        mWeatherRamp          = savedInstanceState.getInt("WEATHER_RAMP", 0);
        mWeatherColors = new Gson().fromJson(savedInstanceState.getString("WEATHER_COLORS"), WeatherColors.class);
      }
    }

    mDeviceList = DeviceList.get(this);
    mTankList   = TankList.getInstance(savedInstanceState);

    // Created in onCreate, so posted refreshes run on that thread's looper.
    mHandler    = new Handler();

    ListView listView = getListView();

    View footerView = getLayoutInflater().inflate(R.layout.list_footer, listView, false);
    // Added as not selectable, so it takes no clicks and cannot reach onListItemClick.
    listView.addFooterView(footerView, null, false);

    listView.setBackgroundColor(getResources().getColor(R.color.list_footer_background, null));
    listView.setFooterDividersEnabled(false);

    mAdapter = new EffectsAdapter();
    setListAdapter(mAdapter);

    if ( !mLoaded)
    {
      // Requires a selected tank; the response fills every effect field at once.
      GetEffectsRequest request = new GetEffectsRequest(mDeviceList.getSelectedDeviceHostName(), mTankList.getSelectedTank().getId());
      request.setOnResponseListener((response, code) -> {
        if (code == PrimeRequest.ResponseCode.NO_ERROR)
        {
          try
          {
            // Expects lunar, cloud, storm and weather objects under "response"; any missing key
            // throws and skips to the finally block, leaving mLoaded false and the fields read
            // before it set.
            JSONObject responseObj = response.getJSONObject("response");

            JSONObject lunarObj = responseObj.getJSONObject("lunar");
            mLunarEnabled = lunarObj.getBoolean("enable");
            mLunarStart   = lunarObj.getInt("start");
            mLunarEnd     = lunarObj.getInt("end");

            JSONObject cloudObj = responseObj.getJSONObject("cloud");
            mCloudEnabled     = cloudObj.getBoolean("state");
            mCloudProbability = cloudObj.getInt("probability");
            mCloudIntensity   = cloudObj.getInt("intensity");

            JSONObject stormObj = responseObj.getJSONObject("storm");
            mLightningEnabled     = stormObj.getBoolean("state");
            mLightningProbability = stormObj.getInt("probability");
            mLightningIntensity   = stormObj.getInt("intensity");

            JSONObject weatherObj = responseObj.getJSONObject("weather");
            mWeatherState = weatherObj.getInt("state");
            mWeatherWoeid = weatherObj.getInt("woeid");
            // The server value is divided by 60 here, for example 180 gives 3.
            mWeatherShift = weatherObj.getInt("shift") / 60;
            mWeatherRamp  = weatherObj.getInt("ramp");

            JSONArray colors = weatherObj.getJSONArray("colors");
            mWeatherColors = new WeatherColors();
            // Each entry is matched to a Prime.Color by the enum name in lower case; an entry with
            // no matching name is dropped, so the list can end up empty.
            for (int i = 0; i < colors.length(); ++i)
            {
              JSONObject colorObj = colors.getJSONObject(i);

              String colorName = colorObj.getString("color");

              for (Prime.Color color : Prime.Color.values())
              {
                if (color.toString().toLowerCase().equals(colorName))
                {
                  mWeatherColors.addColor(color, colorObj.getInt("hi"), colorObj.getInt("lo"));
                }
              }
            }

            // Set only after every field parsed, so a partial parse never counts as loaded.
            mLoaded = true;
            // The tank keeps the states for the screens that check them (weather, clouds,
            // lightning, schedule edits).
            Tank tank = mTankList.getSelectedTank();
            tank.setCloudsEnabled(mCloudEnabled);
            tank.setLightningEnabled(mLightningEnabled);
            tank.setLunarEnabled(mLunarEnabled);
            tank.setWeatherEnabled(mWeatherState);
          }
          catch (JSONException e)
          {
            e.printStackTrace();
          }
          finally
          {
            // Runs whether parsing succeeded or threw, so the list is redrawn either way; after an
            // exception the rows still lack switches.
            onDataLoaded();
          }
        }
        else
        {
          // On a failed response nothing is parsed or redrawn, and mLoaded stays false.
          new ErrorMessage(EffectsActivity.this, code, true);
        }
      });
      Prime.Send(request);
    }
    else
    {
      // Values were restored from the Bundle, so only a redraw is needed.
      mAdapter.notifyDataSetChanged();
    }
  }

  @Override
  protected void onListItemClick(ListView l, View v, int position, long id)
  {
    super.onListItemClick(l, v, position, id);

    // The position indexes the same cell array the adapter draws from; the header row matches no
    // case and does nothing.
    switch (mAdapter.getCells()[position])
    {
      case EffectsAdapter.CLOUD_CELL:
        if (mLoaded)
        {
          Intent intent = new Intent(getApplicationContext(), CloudEffectActivity.class);
          // Each detail screen gets the current values and is expected to return them under the
          // same extra keys.
          intent.putExtra("ENABLED", mCloudEnabled);
          intent.putExtra("PROBABILITY", mCloudProbability);
          intent.putExtra("INTENSITY", mCloudIntensity);
          startActivityForResult(intent, CLOUD_REQUEST_CODE);
        }
        else
        {
          new ErrorMessage(EffectsActivity.this, PrimeRequest.ResponseCode.EFFECT_NOT_LOADED, false);
        }
        break;
      case EffectsAdapter.LIGHTNING_CELL:
        if (mLoaded)
        {
          Intent intent = new Intent(getApplicationContext(), LightningEffectActivity.class);
          intent.putExtra("ENABLED", mLightningEnabled);
          intent.putExtra("PROBABILITY", mLightningProbability);
          intent.putExtra("INTENSITY", mLightningIntensity);
          startActivityForResult(intent, LIGHTNING_REQUEST_CODE);
        }
        else
        {
          new ErrorMessage(EffectsActivity.this, PrimeRequest.ResponseCode.EFFECT_NOT_LOADED, false);
        }
        break;
      case EffectsAdapter.LUNAR_CELL:
        if (mLoaded)
        {
          Intent intent = new Intent(getApplicationContext(), LunarEffectActivity.class);
          intent.putExtra("ENABLED", mLunarEnabled);
          intent.putExtra("START", mLunarStart);
          intent.putExtra("END", mLunarEnd);
          startActivityForResult(intent, LUNAR_REQUEST_CODE);
        }
        else
        {
          new ErrorMessage(EffectsActivity.this, PrimeRequest.ResponseCode.EFFECT_NOT_LOADED, false);
        }
        break;
      case EffectsAdapter.WEATHER_CELL:
        // Weather also needs at least one recognised color; if none matched, the tap is treated
        // like an unloaded screen.
        if (mLoaded && mWeatherColors.getColorList().size() > 0)
        {
          Intent intent = new Intent(getApplicationContext(), RegionalWeatherEffectActivity.class);
          intent.putExtra("STATE", mWeatherState);
          intent.putExtra("WOEID", mWeatherWoeid);
          intent.putExtra("SHIFT", mWeatherShift);
          intent.putExtra("RAMP", mWeatherRamp);
          // Colors travel as a Gson JSON string and are parsed back the same way in
          // onActivityResult.
          intent.putExtra("COLORS", new Gson().toJson(mWeatherColors));
          startActivityForResult(intent, WEATHER_REQUEST_CODE);
        }
        else
        {
          new ErrorMessage(EffectsActivity.this, PrimeRequest.ResponseCode.EFFECT_NOT_LOADED, false);
        }
        break;
      case EffectsAdapter.ACCLIMATION_CELL:
        // Opened without a request code and without checking mLoaded.
        Intent intent = new Intent(getApplicationContext(), AcclimationActivity.class);
        startActivity(intent);
        break;
    }
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState)
  {
    super.onSaveInstanceState(savedInstanceState);
    // All fields are written even when not loaded; onCreate reads them back only when LOADED is
    // true.
    savedInstanceState.putBoolean("LOADED", mLoaded);
    savedInstanceState.putBoolean("LUNAR_ENABLED", mLunarEnabled);
    savedInstanceState.putInt("LUNAR_START", mLunarStart);
    savedInstanceState.putInt("LUNAR_END", mLunarEnd);
    savedInstanceState.putBoolean("CLOUD_ENABLED", mCloudEnabled);
    savedInstanceState.putInt("CLOUD_PROBABILITY", mCloudProbability);
    savedInstanceState.putInt("CLOUD_INTENSITY", mCloudIntensity);
    savedInstanceState.putBoolean("LIGHTNING_ENABLED", mLightningEnabled);
    savedInstanceState.putInt("LIGHTNING_PROBABILITY", mLightningProbability);
    savedInstanceState.putInt("LIGHTNING_INTENSITY", mLightningIntensity);
    savedInstanceState.putInt("WEATHER_STATE", mWeatherState);
    savedInstanceState.putInt("WEATHER_WOEID", mWeatherWoeid);
    savedInstanceState.putInt("WEATHER_SHIFT", mWeatherShift);
    savedInstanceState.putInt("WEATHER_RAMP", mWeatherRamp);
    savedInstanceState.putString("WEATHER_COLORS", new Gson().toJson(mWeatherColors));
    // Stores the tank list in the same Bundle that TankList.getInstance reads on recreation.
    mTankList.saveTankList(savedInstanceState);
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
    // Drops any pending refresh and nulls the handler so a response arriving later skips the
    // redraw.
    mHandler.removeCallbacksAndMessages(null);
    mHandler = null;
    if (mCloudRequest != null)   mCloudRequest.cancel(true);
    if (mLightningRequest != null)   mLightningRequest.cancel(true);
    if (mLunarRequest != null)  mLunarRequest.cancel(true);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Missing extras fall back to false and 0. Results only update the local fields and the
    // display; no save request is sent here and the tank flags are not touched.
    if (requestCode == LUNAR_REQUEST_CODE)
    {
      mLunarEnabled = data.getBooleanExtra("ENABLED", false);
      mLunarStart   = data.getIntExtra("START", 0);
      mLunarEnd     = data.getIntExtra("END", 0);
    }
    else if (requestCode == CLOUD_REQUEST_CODE)
    {
      mCloudEnabled     = data.getBooleanExtra("ENABLED", false);
      mCloudProbability = data.getIntExtra("PROBABILITY", 0);
      mCloudIntensity   = data.getIntExtra("INTENSITY", 0);
    }
    else if (requestCode == LIGHTNING_REQUEST_CODE)
    {
      mLightningEnabled     = data.getBooleanExtra("ENABLED", false);
      mLightningProbability = data.getIntExtra("PROBABILITY", 0);
      mLightningIntensity   = data.getIntExtra("INTENSITY", 0);
    }
    else if (requestCode == WEATHER_REQUEST_CODE)
    {
      mWeatherState = data.getIntExtra("STATE", 0);
      mWeatherWoeid = data.getIntExtra("WOEID", 0);
      // Stored as returned, without the division by 60 applied when loading.
      mWeatherShift = data.getIntExtra("SHIFT", 0);
      mWeatherRamp  = data.getIntExtra("RAMP", 0);
      mWeatherColors = new Gson().fromJson(data.getStringExtra("COLORS"), WeatherColors.class);
    }
    mAdapter.notifyDataSetChanged();
  }

  private void onDataLoaded()
  {
    // Posting through the handler keeps the adapter refresh on the handler's thread whatever
    // thread the response listener ran on.
    Runnable r = () -> mAdapter.notifyDataSetChanged();

    if (mHandler != null)
    {
      mHandler.post(r);
    }
  }

  private void saveLunarEnabled()
  {
    // Cancels the previous lunar save so only the newest toggle is in flight.
    if (mLunarRequest != null) mLunarRequest.cancel(true);

    // Sends the current start and end with the flag, including the 1200 and 240 defaults the
    // switch listener may have filled in.
    SetDirectorLunarRequest request = new SetDirectorLunarRequest(mDeviceList.getSelectedDeviceHostName(), mTankList.getSelectedTank().getId(),
                                                          mLunarEnabled, mLunarStart, mLunarEnd);
    request.setOnResponseListener((response, code) -> {
      if (code == PrimeRequest.ResponseCode.NO_ERROR)
      {
        // The tank flag changes only on success. On failure the error is shown while the local
        // field and switch keep the toggled value.
        mTankList.getSelectedTank().setLunarEnabled(mLunarEnabled);
      }
      else
      {
        new ErrorMessage(EffectsActivity.this, code, true);
      }
    });
    // Kept so the next toggle or onDestroy can cancel it.
    mLunarRequest = Prime.SendAndReturn(request);
  }

  private void saveCloudEnabled()
  {
    // Cancels the previous cloud save before sending the new state.
    if (mCloudRequest != null) mCloudRequest.cancel(true);

    // Sends the stored probability and intensity unchanged along with the new enabled flag.
    SetCloudRequest request = new SetCloudRequest(mDeviceList.getSelectedDeviceHostName(), mTankList.getSelectedTank().getId(),
                                                  mCloudEnabled, mCloudProbability, mCloudIntensity);
    request.setOnResponseListener((response, code) -> {
      if (code == PrimeRequest.ResponseCode.NO_ERROR)
      {
        // Only a successful response copies the flag to the tank; failure shows an error and
        // leaves the tank as it was.
        mTankList.getSelectedTank().setCloudsEnabled(mCloudEnabled);
      }
      else
      {
        new ErrorMessage(EffectsActivity.this, code, true);
      }
    });
    mCloudRequest = Prime.SendAndReturn(request);
  }

  private void saveLightningEnabled()
  {
    // Cancels the previous lightning save before sending the new state.
    if (mLightningRequest != null) mLightningRequest.cancel(true);

    // Probability and intensity are sent as last loaded or returned by the lightning screen; only
    // the flag changes here.
    SetLightningRequest request = new SetLightningRequest(mDeviceList.getSelectedDeviceHostName(), mTankList.getSelectedTank().getId(),
                                                          mLightningEnabled, mLightningProbability, mLightningIntensity);
    request.setOnResponseListener((response, code) -> {
      if (code == PrimeRequest.ResponseCode.NO_ERROR)
      {
        // The tank's lightning flag follows the device only after a successful reply.
        mTankList.getSelectedTank().setLightningEnabled(mLightningEnabled);
      }
      else
      {
        new ErrorMessage(EffectsActivity.this, code, true);
      }
    });
    mLightningRequest = Prime.SendAndReturn(request);
  }
}
