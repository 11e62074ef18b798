/*
 * Shows the signed-in user's account details (name, address, state, country) in a two-section
 * table, lets each field be edited, and offers account deletion behind a password prompt. On first
 * creation the details are fetched from the cloud. After recreation they are restored from the
 * saved bundle instead, and the fetch is skipped. Each edit comes back through onClose from a
 * TextEditDialog or ChooserDialog, updates the matching field, redraws via refreshDisplay and
 * sends the whole record with save(). Country and state choices come from Locations: getCountries
 * picks the stored country or the first one, then getStates loads that country's states and
 * reconciles mState.
 */
package com.mivivio.prime.launcher;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivivio.comm.MyAiRequests.GetAccountInformationRequest;
import com.mivivio.comm.MyAiRequests.SetAccountInformationRequest;
import com.mivivio.comm.Prime;
import com.mivivio.comm.PrimeRequest;
import com.mivivio.prime.ErrorMessage;
import com.mivivio.prime.R;
import com.c2.comm.Comm;
import com.c2.comm.http.Http;
import com.c2.comm.requests.cloud.DeleteAccountRequest;
import com.c2.comm.responses.Response;
import com.c2.comm.utilities.LoadingDialog;
import com.c2development.uitableview.GenericViewHolder;
import com.c2development.uitableview.IndexPath;
import com.c2development.uitableview.UITableView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountInformationActivity extends AppCompatActivity
        implements UITableView.UITableViewDelegate, ChooserDialog.ChooserDialogInterface, TextEditDialog.OnClose {

    /**
     * Row labels for section 0, read from a string array. updateRow and didSelectRow index it by
     * row, so its order must match their cases 0 to 7.
     */
    private String[] mOptions;
    /**
     * Dialog type codes. Each dialog gets one through setType, and the same value comes back as
     * requestCode in onClose (and as type in getAdapter), so the values must stay distinct.
     */
    private final int FIRST_KEY = 1;
    private final int LAST_KEY = 2;
    private final int ADDRESS_1_KEY = 3;
    private final int ADDRESS_2_KEY = 4;
    private final int CITY_KEY = 5;
    private final int POSTAL_CODE_KEY = 6;
    private final int STATE_KEY = 7;
    private final int COUNTRY_KEY = 8;
    private UITableView tableView;
    /**
     * Posts table reloads. It is cleared and set to null in onDestroy, after which refreshDisplay
     * does nothing.
     */
    private Handler mHandler;
    private FragmentManager mFragmentManager;
    /**
     * True once the account details were fetched or restored. It decides whether onCreate fetches
     * them and whether the table shows any sections.
     */
    private boolean mLoaded = false;

    /**
     * Filled once by getCountries. While it is empty, the country row shows "..." and ignores
     * taps.
     */
    private List<Location> mCountries = new ArrayList<>();
    /**
     * States of the selected country, replaced by getStates whenever the country is picked again.
     */
    private List<Location> mStates = new ArrayList<>();
    private String mFirstName = "";
    private String mLastName = "";
    private String mAddress1 = "";
    private String mAddress2 = "";
    private String mCity = "";
    private String mPostalCode = "";
    private String mState = "";
    private String mCountry = "";
    private String mEmail = "";
    /**
     * Key passed to getStatesForCountry. It is saved and restored together with mCountry so both
     * stay paired.
     */
    private int mCountryWoeid;
    private final Locations mLocations = new Locations();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_tableview);

        tableView = findViewById(R.id.tableView);
        tableView.delegate = this;
        mHandler = new Handler();
        mFragmentManager = getSupportFragmentManager();

        // Restores the values written by onSaveInstanceState under the same keys, so a recreated
        // screen can skip the fetch when LOADED was true.
        if (savedInstanceState != null) {
            mLoaded = savedInstanceState.getBoolean("LOADED");
            mFirstName = savedInstanceState.getString("FIRST");
            mLastName = savedInstanceState.getString("LAST");
            mAddress1 = savedInstanceState.getString("ADDRESS_1");
            mAddress2 = savedInstanceState.getString("ADDRESS_2");
            mCity = savedInstanceState.getString("CITY");
            mPostalCode = savedInstanceState.getString("POSTAL_CODE");
            mState = savedInstanceState.getString("STATE");
            mCountry = savedInstanceState.getString("COUNTRY");
            mEmail = savedInstanceState.getString("EMAIL");
            mCountryWoeid = savedInstanceState.getInt("COUNTRY_WOEID");
        }

        // Read before any reload is posted, because numberOfRows and updateRow index this array.
        mOptions = this.getResources().getStringArray(R.array.account_settings_options);

        // First load: fetch from the cloud. Each optString falls back to "", so a missing key
        // leaves an empty string in the field.
        if (!mLoaded) {
            GetAccountInformationRequest getAccountInformationRequest
                    = new GetAccountInformationRequest(Prime.CLOUD_LOCATION);

            getAccountInformationRequest.setOnResponseListener((response, code) -> {
                if (code == PrimeRequest.ResponseCode.NO_ERROR) {
                    try {
                        JSONObject userInfo = response.getJSONObject("response");
                        mFirstName = userInfo.optString("first", "");
                        mLastName = userInfo.optString("last", "");
                        mAddress1 = userInfo.optString("address1", "");
                        mAddress2 = userInfo.optString("address2", "");
                        mCity = userInfo.optString("city", "");
                        mState = userInfo.optString("state", "");
                        mPostalCode = userInfo.optString("postal_code", "");
                        mCountry = userInfo.optString("country", "");
                        mEmail = userInfo.optString("email", "");
                        // Set only when parsing succeeds. A JSONException leaves it false, so
                        // numberOfSections keeps returning 0 and the table stays empty.
                        mLoaded = true;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } finally {
                        // Runs on parse success and parse failure alike, so the country and state
                        // lists are still loaded.
                        getCountries();
                        refreshDisplay();
                    }
                } else {
                    // On a request error, only the message is shown: no lists are loaded and
                    // mLoaded stays false.
                    new ErrorMessage(this, code, true);
                }
            });
            Prime.Send(getAccountInformationRequest);
        } else {
            // After recreation the lists are new empty ArrayLists, so getCountries reloads them
            // and matches the restored country again.
            getCountries();
            refreshDisplay();
        }
    }

    /**
     * Loads countries only while the list is empty, then keeps the entry equal to mCountry.
     * Walking backwards with i == 0 as a fallback means an unknown or empty mCountry ends on the
     * first country. Example: countries [A, B, C] with mCountry "X" gives no match at i=2 or i=1,
     * so i=0 sets mCountry to A and takes A's woeid.
     */
    private void getCountries() {
        if (mCountries.size() == 0) {
            mCountries = mLocations.getCountries();

            for (int i = mCountries.size() - 1; i >= 0; i--) {
                String country = mCountries.get(i).getLocation();
                int woeid = mCountries.get(i).getWoeid();
                if (mCountry.equals(country) || i == 0) {
                    mCountry = country;
                    mCountryWoeid = woeid;
                    break;
                }
            }

            // Must come after the loop, because getStates looks up states by the mCountryWoeid
            // chosen just above.
            getStates();

            refreshDisplay();
        }
    }

    /**
     * Replaces mStates with the states of mCountryWoeid and reconciles mState by the same backward
     * walk: a matching state is kept, otherwise the first state is taken and saved, since the
     * stored value changed. Example: states [S1, S2] with mState "" gives no match at i=1, so i=0
     * sets mState to S1 and calls save().
     */
    private void getStates() {
        mStates.clear();
        mStates = mLocations.getStatesForCountry(mCountryWoeid);

        for (int i = mStates.size() - 1; i >= 0; i--) {
            String state = mStates.get(i).getLocation();
            if (mState.equals(state) || i == 0) {
                boolean changed = !mState.equals(state);
                mState = state;
                if (changed || (mStates.size() == 0 && !mState.equals(""))) {
                    save();
                }
                break;
            }
        }

        // A country with no states clears the state and saves the record.
        if (mStates.size() == 0) {
            mState = "";
            save();
        }

        refreshDisplay();
    }

    /**
     * Reloads go through the handler, so they run on the thread that created it in onCreate, even
     * when a request listener triggers them.
     */
    private void refreshDisplay() {
        final Runnable runnable = () -> tableView.reloadData();

        if (mHandler != null) {
            mHandler.post(runnable);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // These keys must match the ones read in onCreate. The country and state lists are not
        // saved; they are rebuilt from Locations.
        savedInstanceState.putBoolean("LOADED", mLoaded);
        savedInstanceState.putString("FIRST", mFirstName);
        savedInstanceState.putString("LAST", mLastName);
        savedInstanceState.putString("ADDRESS_1", mAddress1);
        savedInstanceState.putString("ADDRESS_2", mAddress2);
        savedInstanceState.putString("CITY", mCity);
        savedInstanceState.putString("POSTAL_CODE", mPostalCode);
        savedInstanceState.putString("STATE", mState);
        savedInstanceState.putString("COUNTRY", mCountry);
        savedInstanceState.putString("EMAIL", mEmail);
        savedInstanceState.putInt("COUNTRY_WOEID", mCountryWoeid);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops reloads that are still pending. Setting the handler to null makes refreshDisplay
        // skip calls from responses that arrive later.
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;
    }

    /**
     * Sends every field, not just the one that changed, so all fields must hold their current
     * values when this is called. Success is not acted on; only errors are shown.
     */
    private void save() {
        SetAccountInformationRequest setAccountInformationRequest
                = new SetAccountInformationRequest(Prime.CLOUD_LOCATION,
                mFirstName, mLastName, mAddress1, mAddress2, mCity, mPostalCode, mState, mCountry, mEmail);

        setAccountInformationRequest.setOnResponseListener((response, code) -> {
            if (code != PrimeRequest.ResponseCode.NO_ERROR) {
                new ErrorMessage(this, code, true);
            }
        });
        Prime.Send(setAccountInformationRequest);
    }

    // region UITableViewDelegate

    @Override
    public int numberOfSections(final UITableView tableView) {
        // The table stays empty until the details are loaded. Section 0 holds the fields and
        // section 1 holds the single delete row.
        return mLoaded ? 2 : 0;
    }

    @Override
    public int numberOfRows(final UITableView tableView, final int section) {
        if (section == 0) {
            return mOptions.length;
        } else {
            return 1;
        }
    }

    @Override
    public String titleForFooter(final UITableView tableView, final int section) {
        return "";
    }

    @Override
    public String titleForHeader(final UITableView tableView, final int section) {
        return "";
    }

    @Override
    public int cellLayoutId(UITableView tableView, IndexPath indexPath) {
        return R.layout.cell_generic;
    }

    @Override
    public RecyclerView.ViewHolder cellForId(final UITableView tableView, final int layoutId) {
        if (layoutId == R.layout.cell_generic) {
            final View cellView = LayoutInflater.from(AccountInformationActivity.this).inflate(layoutId, tableView, false);
            return new GenericViewHolder(cellView);
        } else {
            throw new IllegalArgumentException("Layout ID Not Supported: " + layoutId);
        }
    }

    @Override
    public void updateRow(UITableView tableView, RecyclerView.ViewHolder viewHolder, IndexPath indexPath) {
        // View holders are reused, so the description, badge, icon and accessory are reset before
        // each row is filled.
        if (!(viewHolder instanceof GenericViewHolder)) return;
        final GenericViewHolder holder = (GenericViewHolder) viewHolder;
        holder.description.setText("");
        holder.badge.setVisibility(View.GONE);
        holder.icon.setVisibility(View.GONE);
        holder.accessory.setImageResource(R.drawable.disclosure_indicator);
        holder.accessory.setVisibility(View.GONE);

        if (indexPath.section == 0) {
            holder.label.setTextColor(getResources().getColor(R.color.foreground80, null));
            holder.label.setText(mOptions[indexPath.row]);

            // Rows 0 to 7 follow the order of mOptions. The state and country rows show "..."
            // until their lists are loaded.
            switch (indexPath.row) {
                case 0:
                    holder.description.setText(mFirstName);
                    break;
                case 1:
                    holder.description.setText(mLastName);
                    break;
                case 2:
                    holder.description.setText(mAddress1);
                    break;
                case 3:
                    holder.description.setText(mAddress2);
                    break;
                case 4:
                    holder.description.setText(mCity);
                    break;
                case 5:
                    holder.description.setText(mPostalCode);
                    break;
                case 6:
                    if (mStates.size() > 0) {
                        holder.description.setText(mState);
                    } else {
                        holder.description.setText("...");
                    }
                    break;
                case 7:
                    if (mCountries.size() > 0) {
                        holder.description.setText(mCountry);
                    } else {
                        holder.description.setText("...");
                    }
                    break;
            }
        } else {
            // Section 1 is the delete row, drawn with a red label.
            holder.label.setTextColor(getResources().getColor(R.color.red, null));
            holder.label.setText(R.string.delete_account);
        }
    }

    @Override
    public boolean didSelectRow(UITableView tableView, IndexPath indexPath) {
        // Rows 0 to 5 open a TextEditDialog that starts with the current value. Rows 6 and 7 open
        // a ChooserDialog only when their list is non-empty; it gets its items from
        // getAdapter(type). Each dialog is tagged with its row label.
        if (indexPath.section == 0) {
            if (indexPath.row == 0) {
                TextEditDialog textEditDialog = new TextEditDialog();
                textEditDialog.setType(FIRST_KEY);
                textEditDialog.setTitle(mOptions[indexPath.row]);
                textEditDialog.setStartText(mFirstName);
                textEditDialog.show(mFragmentManager, mOptions[indexPath.row]);
            } else if (indexPath.row == 1) {
                TextEditDialog textEditDialog = new TextEditDialog();
                textEditDialog.setType(LAST_KEY);
                textEditDialog.setTitle(mOptions[indexPath.row]);
                textEditDialog.setStartText(mLastName);
                textEditDialog.show(mFragmentManager, mOptions[indexPath.row]);
            } else if (indexPath.row == 2) {
                TextEditDialog textEditDialog = new TextEditDialog();
                textEditDialog.setType(ADDRESS_1_KEY);
                textEditDialog.setTitle(mOptions[indexPath.row]);
                textEditDialog.setStartText(mAddress1);
                textEditDialog.show(mFragmentManager, mOptions[indexPath.row]);
            } else if (indexPath.row == 3) {
                TextEditDialog textEditDialog = new TextEditDialog();
                textEditDialog.setType(ADDRESS_2_KEY);
                textEditDialog.setTitle(mOptions[indexPath.row]);
                textEditDialog.setStartText(mAddress2);
                textEditDialog.show(mFragmentManager, mOptions[indexPath.row]);
            } else if (indexPath.row == 4) {
                TextEditDialog textEditDialog = new TextEditDialog();
                textEditDialog.setType(CITY_KEY);
                textEditDialog.setTitle(mOptions[indexPath.row]);
                textEditDialog.setStartText(mCity);
                textEditDialog.show(mFragmentManager, mOptions[indexPath.row]);
            } else if (indexPath.row == 5) {
                TextEditDialog textEditDialog = new TextEditDialog();
                textEditDialog.setType(POSTAL_CODE_KEY);
                textEditDialog.setTitle(mOptions[indexPath.row]);
                textEditDialog.setStartText(mPostalCode);
                textEditDialog.show(mFragmentManager, mOptions[indexPath.row]);
            } else if (indexPath.row == 6 && mStates.size() > 0) {
                ChooserDialog chooserDialog = new ChooserDialog();
                chooserDialog.setTitle(mOptions[indexPath.row]);
                chooserDialog.setType(STATE_KEY);
                chooserDialog.show(mFragmentManager, mOptions[indexPath.row]);
            } else if (indexPath.row == 7 && mCountries.size() > 0) {
                ChooserDialog chooserDialog = new ChooserDialog();
                chooserDialog.setTitle(mOptions[indexPath.row]);
                chooserDialog.setType(COUNTRY_KEY);
                chooserDialog.show(mFragmentManager, mOptions[indexPath.row]);
            }
        } else {
            // Delete row: builds a password prompt. Margins are converted from dp to pixels by
            // density; for example, density 2.0 gives 48 px side margins and 32 px top and bottom
            // margins.
            float dpScale = getResources().getDisplayMetrics().density;
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            FrameLayout container = new FrameLayout(this);

            final AppCompatEditText input = new AppCompatEditText(this);
            FrameLayout.LayoutParams params = new  FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.leftMargin = (int) (dpScale * 24.0f);
            params.rightMargin = (int) (dpScale * 24.0f);
            params.topMargin = (int) (dpScale * 16.0f);
            params.bottomMargin = (int) (dpScale * 16.0f);
            input.setLayoutParams(params);
            input.setHint(R.string.password);
            // Hides the typed characters and turns off suggestions. From API level O on, autofill
            // is also excluded for the field.
            input.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD |
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
            }

            container.addView(input);
            alertDialog.setView(container);

            alertDialog.setTitle(R.string.delete_account)
                    .setMessage(R.string.delete_account_message)
                    .setNeutralButton(R.string.cancel,null)
                    .setNegativeButton(R.string.delete, (dialog,which) -> {
                        confirmDelete(input);
                    });

            final AlertDialog alert = alertDialog.create();
            alert.show();

            // The button is looked up after show(), once the dialog has built its buttons.
            Button negative = alert.getButton(AlertDialog.BUTTON_NEGATIVE);

            negative.setTextColor(Color.RED);
        }

        // Returns true for every row, whatever was tapped.
        return true;
    }

    /**
     * Sends the account email and the typed password in a DeleteAccountRequest. The loading dialog
     * is tagged "loading_dialog" so the callback can find it again. The response is handled on the
     * UI thread: on success it logs out and returns to LauncherActivity with a CLEAR_DISPLAY
     * extra; otherwise it shows the error.
     */
    private void confirmDelete(AppCompatEditText editText) {
        Editable password = editText.getText();

        // With no editable text, nothing is sent and no loading dialog appears.
        if (password == null) return;

        new LoadingDialog().show(getSupportFragmentManager(), "loading_dialog");
        Comm.sendRequest(this, new DeleteAccountRequest(mEmail, password.toString(), response -> {
            runOnUiThread(() -> {
                Fragment fragment = getSupportFragmentManager().findFragmentByTag("loading_dialog");

                if (fragment != null) {
                    try {
                        // commitNow removes the loading dialog at once. Any exception is printed
                        // and ignored, so the response is still handled.
                        getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (response.response_code == Response.ResponseCode.NO_ERROR) {
                    Http.logout();
                    Intent intent = new Intent(this, LauncherActivity.class);
                    // CLEAR_TOP removes the activities stacked above an existing LauncherActivity,
                    // this screen included.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("CLEAR_DISPLAY", true);
                    startActivity(intent);
                } else {
                    new ErrorMessage(this, response.response_code, false);
                }
            });
        }));
    }

    // endregion

    // region ChooserDialogInterface

    @Override
    public ListAdapter getAdapter(int type) {
        // Gives the chooser its items. ArrayAdapter shows each Location through its toString, and
        // any unknown type gets an empty list.
        if (type == STATE_KEY) {
            return new ArrayAdapter<>(getApplicationContext(), R.layout.spinner_item, mStates);
        } else if (type == COUNTRY_KEY) {
            return new ArrayAdapter<>(getApplicationContext(), R.layout.spinner_item, mCountries);
        } else {
            return new ArrayAdapter<>(getApplicationContext(), R.layout.spinner_item, new ArrayList<>());
        }
    }

    @Override
    public void onClose(int requestCode, Object response) {
        // Text dialogs return a String and choosers return a Location. Each branch checks both the
        // code and the type, and saves only when the value really changed; for example, confirming
        // "Paris" over "Paris" sends nothing.
        if (requestCode == FIRST_KEY && response instanceof String) {
            String result = (String) response;
            if (!mFirstName.equals(result)) {
                mFirstName = result;
                refreshDisplay();
                save();
            }
        } else if (requestCode == LAST_KEY && response instanceof String) {
            String result = (String) response;
            if (!mLastName.equals(result)) {
                mLastName = result;
                refreshDisplay();
                save();
            }
        } else if (requestCode == ADDRESS_1_KEY && response instanceof String) {
            String result = (String) response;
            if (!mAddress1.equals(result)) {
                mAddress1 = result;
                refreshDisplay();
                save();
            }
        } else if (requestCode == ADDRESS_2_KEY && response instanceof String) {
            String result = (String) response;
            if (!mAddress2.equals(result)) {
                mAddress2 = result;
                refreshDisplay();
                save();
            }
        } else if (requestCode == CITY_KEY && response instanceof String) {
            String result = (String) response;
            if (!mCity.equals(result)) {
                mCity = result;
                refreshDisplay();
                save();
            }
        } else if (requestCode == POSTAL_CODE_KEY && response instanceof String) {
            String result = (String) response;
            if (!mPostalCode.equals(result)) {
                mPostalCode = result;
                refreshDisplay();
                save();
            }
        } else if (requestCode == STATE_KEY && response instanceof Location) {
            Location result = (Location) response;

            if (!mState.equals(result.getLocation())) {
                mState = result.getLocation();
                refreshDisplay();
                save();
            }
        } else if (requestCode == COUNTRY_KEY && response instanceof Location) {
            Location result = (Location) response;
            // The country and its woeid are stored even when unchanged; getStates then reloads the
            // states and reconciles mState.
            boolean countryChanged = !mCountry.equals(result.getLocation());
            String oldState = mState;
            mCountry = result.getLocation();
            mCountryWoeid = result.getWoeid();

            getStates();
            // getStates saves only when the state changes, so a new country with the same state
            // is saved here.
            if (countryChanged && mStates.size() > 0 && mState.equals(oldState)) {
                save();
            }
            refreshDisplay();
        }
    }

    // endregion
}
