/*
 * Hosts the device-search page of the setup wizard. A child FoundDevicesFragment scans for and
 * lists devices, and this fragment, as its delegate, decides which devices may appear and which
 * may be selected. Next is enabled once at least one device is selected. Scanning runs only while
 * the page is current and resumed: setCurrent(true) and resumeCurrent start it, while
 * setCurrent(false) and pauseCurrent unregister it. Public currentTank and tankName are set by
 * callers and steer the subtitle, the Back distance and the selection rules. A long press opens a
 * bottom sheet to identify, update or downgrade a device, and a finished update connection opens a
 * single-device update screen.
 */
package com.mivivio.prime.mobius.deviceSetup.foundDevices;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentManager;

import com.mivivio.prime.R;
import com.mivivio.prime.mobius.deviceSetup.ConnectDeviceDialog;
import com.mivivio.prime.mobius.deviceSetup.PageBaseFragment;
import com.mivivio.prime.mobius.deviceSetup.identifyDevice.IdentifyDeviceDialog;
import com.mivivio.prime.mobius.settings.firmwareUpdate.UpdateEntry;
import com.mivivio.prime.mobius.settings.firmwareUpdate.UpdateFragment;
import com.c2.comm.M;
import com.c2.comm.model.AccountSettings;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.c2.comm.utilities.BottomSheetHelper;
import com.c2.comm.utilities.List;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.javatuples.Pair;

public class ChooseDevicesFragment
        extends PageBaseFragment
        implements FoundDevicesFragment.FoundDevicesDelegate,
        ConnectDeviceDialog.Callback {

    private static final String KEY_UPDATE_DIALOG = "UPDATE";
    private static final String KEY_DOWNGRADE_DIALOG = "DOWNGRADE";

    public String tankName = "";

    public Tank currentTank;

    /**
     * This instance only serves calls made before onCreateView, which replaces it with the child
     * found by tag or with a newly added one.
     */
    private FoundDevicesFragment mFoundDevicesFragment = new FoundDevicesFragment();

    @Override
    public boolean isValid() {
        return (mFoundDevicesFragment.getSelectedDevices().size() > 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_choose_devices, container, false);

        FrameLayout frameLayout = view.findViewById(R.id.fragment_container);
        FragmentManager manager = getChildFragmentManager();

        // The tag lookup returns the child fragment that the framework restored after recreation;
        // adding another one would put two lists in the container.
        mFoundDevicesFragment = (FoundDevicesFragment) manager.findFragmentByTag("foundDevices");

        if (mFoundDevicesFragment == null) {
            mFoundDevicesFragment = new FoundDevicesFragment();
            manager.beginTransaction()
                    .add(frameLayout.getId(), mFoundDevicesFragment, "foundDevices")
                    .commit();
        }

        Button addLegacy = view.findViewById(R.id.add_legacy);
        addLegacy.setOnClickListener(view1 -> addLegacy());

        // The legacy button stays visible only when M.MYAI is unset and either M.BETA is set, no
        // context exists, or the account holds permission 1 or 2.
        if (M.MYAI ||
                (!M.BETA &&
                        (getContext() != null) &&
                        !AccountSettings.hasPermission(2L) &&
                        !AccountSettings.hasPermission(1L))) {
            addLegacy.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void setCurrent(boolean current) {
        super.setCurrent(current);

        if ((delegate != null) && current) {
            // Each time the page becomes current, update entries left from an earlier pass are
            // discarded.
            UpdateFragment.entries = new List<>();

            if (delegate.getIndex(this) == 0) {
                delegate.getLeftButton().setText(R.string.cancel);
                delegate.getLeftButton().setOnClickListener(view -> delegate.close());
            } else {
                delegate.getLeftButton().setText(R.string.back);
                // Back mirrors the forward jump of the tank-choice page: one page for a new tank,
                // two when an existing tank was chosen.
                delegate.getLeftButton()
                        .setOnClickListener(view ->
                                delegate.backward((currentTank == null) ? 1 : 2));
            }
            delegate.getRightButton().setText(R.string.next);
            delegate.getLeftButton().setVisibility(View.VISIBLE);
            delegate.getRightButton().setVisibility(View.VISIBLE);
            delegate.getRightButton().setEnabled(isValid());
            delegate.getRightButton().setOnClickListener(view -> delegate.forward(1));

            // Scanning restarts on every activation and is unregistered in the else branch when
            // another page becomes current.
            mFoundDevicesFragment.startScan();
        } else {
            mFoundDevicesFragment.unregister();
        }
    }

    @Override
    public int getTitleId() {
        return R.string.device_search;
    }

    @Override
    public int getSubtitleId() {
        return (currentTank == null) ?
                R.string.tap_to_select_the_devices_you_wish_to_add_to_your_new_tank :
                R.string.tap_to_select_the_devices_you_wish_to_add_to_your_existing_tank;
    }

    @Override
    public void resumeCurrent() {
        super.resumeCurrent();

        mFoundDevicesFragment.startScan();
    }

    @Override
    public void pauseCurrent() {
        super.pauseCurrent();

        mFoundDevicesFragment.unregister();
    }

    public List<TDevice> getSelectedDevices() {
        return mFoundDevicesFragment.getSelectedDevices();
    }

    @Override
    public boolean isDeviceValid(TDevice device) {
        // In every branch, a device already in a tank's device list with a valid pan id is
        // rejected. Each flag branch then allows its own set of models. Under M.MYAI, the models
        // listed here and those matching isTurtle, isAiLightQca or isSaddle pass.
        if (M.MYAI) {
            return !(TankList.list(getContext()).allDevices().contains(device) &&
                    Tank.isValidPanId(device.panId)
            ) && (device.model == M.Model.Nero5 ||
                    device.model == M.Model.Nero3 ||
                    device.model == M.Model.Slack ||
                    device.model.isTurtle() ||
                    device.model == M.Model.Alpaca2 ||
                    device.model == M.Model.Alpaca4 ||
                    device.model.isAiLightQca() ||
                    device.model.isSaddle());
        } else if (M.BETA) {
            // Under M.BETA the rule ignores the model. The device must be in no tank, have no
            // valid pan id and not be flagged legacy.
            return !TankList.list(getContext()).allDevices().contains(device) &&
                    !Tank.isValidPanId(device.panId) && !device.flags.legacy;
        } else {
            // Otherwise models are allowed by account permission. The first three listed need
            // permission 4, and isAiLightQca or isSaddle models need permission 8. One model needs
            // no permission, and isEtm models pass unless flagged legacy. All of these also need
            // an attached context.
            return !(TankList.list(getContext()).allDevices().contains(device) &&
                    Tank.isValidPanId(device.panId)) && (getContext() != null) &&
                    ((((device.model == M.Model.Nero3) ||
                            (device.model == M.Model.Nero5) ||
                            (device.model == M.Model.Slack)) &&
                            AccountSettings.hasPermission(4L)) ||
                            ((device.model.isAiLightQca() || device.model.isSaddle()) &&
                                    AccountSettings.hasPermission(8L)) ||
                            (device.model == M.Model.Chalupa) ||
                            (!device.flags.legacy && (device.model.isEtm())));
        }
    }

    @Override
    public boolean isDeviceEnabled(TDevice device) {
        // isHmi keeps every device in a tank on the same side of HMI capability: either all able
        // to support it or none.
        boolean isHmi = device.canSupportHmi();

        // Only one Cowboy device may be in a tank
        if ((device.model == M.Model.Cowboy) && !device.selected &&
                ((currentTank != null) &&
                        currentTank.devices.contains(td -> (td.model == M.Model.Cowboy)) ||
                        getSelectedDevices().contains(td -> (td.model == M.Model.Cowboy)))) {
            // A device of this model that is already selected stays enabled, so the user can still
            // deselect it.
            return false;
        }

        if (currentTank != null) {
            if (M.MYAI) {
                // Under M.MYAI the lighting subgroup check is skipped. For example, a tank that
                // already has an HMI-supporting device enables only devices that can support HMI.
                return (currentTank.devices.contains(TDevice::supportsHmi) == isHmi);
            }

            TDevice subDevice =
                    Tank.getSubGroupForLight(device,
                            getSelectedDevices(),
                            currentTank.devices);
            // A lighting device for which getSubGroupForLight finds no match among the selected
            // and tank devices cannot be chosen.
            if ((subDevice == null) &&
                    (device.model.categoryGuess() == M.DeviceCategory.Lighting)) {
                return false;
            }

            return (currentTank.devices.contains(TDevice::supportsHmi) == isHmi);
        } else {
            // For a new tank, the first selection sets the rule: later devices must match whether
            // any selected device can support HMI. With nothing selected, every device except the
            // case above is enabled.
            if (getSelectedDevices().size() > 0) {
                return (getSelectedDevices().contains(TDevice::canSupportHmi) ==
                        isHmi);
            }
        }

        return true;
    }

    @Override
    public void devicesChanged() {
        if (delegate != null) {
            // The child reports selection changes here, so Next follows isValid.
            delegate.getRightButton().setEnabled(isValid());
        }
    }

    @Override
    public void longPressed(List<TDevice> devices) {
        // Without an activity the sheet cannot be built, so the press is ignored.
        if (getActivity() == null) {
            return;
        }

        // Only the first device of the pressed group is acted on.
        TDevice device = devices.get(0);

        Pair<BottomSheetDialog, View> pairDialog =
                BottomSheetHelper.create(
                        getActivity(),
                        (ViewGroup) getView(),
                        R.layout.fragment_choose_devices_sheet_dialog);
        BottomSheetDialog dialog = pairDialog.getValue0();

        View sheetView = pairDialog.getValue1();

        Button identifyButton = sheetView.findViewById(R.id.identifyButton);
        Button updateButton = sheetView.findViewById(R.id.updateButton);
        Button downgradeButton = sheetView.findViewById(R.id.downgradeButton);
        Button cancelButton = sheetView.findViewById(R.id.cancelButton);

        View separator1 = sheetView.findViewById(R.id.separator1);
        View separator2 = sheetView.findViewById(R.id.separator2);

        identifyButton.setOnClickListener(view -> {
            IdentifyDeviceDialog identifyDialog = IdentifyDeviceDialog.create(device);
            identifyDialog.show(getChildFragmentManager(), "identify_dialog");
            dialog.dismiss();
        });

        cancelButton.setOnClickListener(view -> dialog.dismiss());

        // Under M.MYAI the sheet offers only identify and cancel; update and downgrade are hidden
        // along with their separators.
        if (M.MYAI) {
            updateButton.setVisibility(View.GONE);
            separator1.setVisibility(View.GONE);
            downgradeButton.setVisibility(View.GONE);
            separator2.setVisibility(View.GONE);
        } else {
            updateButton.setOnClickListener(view -> {
                // The key passed here comes back in connectFinished, and only KEY_UPDATE_DIALOG
                // leads anywhere there.
                ConnectDeviceDialog
                        .create(KEY_UPDATE_DIALOG, device)
                        .show(getChildFragmentManager(), "connect_dialog");
                dialog.dismiss();
            });

            if (device.model.canDowngrade()) {
                downgradeButton.setOnClickListener(view -> {
                    ConnectDeviceDialog
                            .create(KEY_DOWNGRADE_DIALOG, device)
                            .show(getChildFragmentManager(), "connect_dialog");
                    dialog.dismiss();
                });
            } else {
                // separator2 is hidden together with the downgrade button it accompanies.
                downgradeButton.setVisibility(View.GONE);
                separator2.setVisibility(View.GONE);
            }
        }
    }

    private void addLegacy() {
    }

    /**
     * A device connected from the sheet's Update, its basic info read, is updated on its own
     * screen, which comes back to this wizard when done.
     */
    @Override
    public void connectFinished(String key, boolean isProgressShowing) {
        // Downgrade connections, and connections that finish without progress showing, are
        // ignored.
        if (isProgressShowing && KEY_UPDATE_DIALOG.equals(key) && (getActivity() != null)) {
            // The static entries list is replaced by a one-entry list holding the device kept in
            // ConnectDeviceDialog.device; the next setCurrent(true) clears it again.
            UpdateFragment.entries = new List<UpdateEntry>() {{
                add(new UpdateEntry(ConnectDeviceDialog.device, true));
            }};
            startActivity(new Intent(getActivity(), SingleUpdateActivity.class));
        }
    }

    @Override
    public String getTankName() {
        // Returns the publicly assigned tankName, which is empty unless a caller sets it.
        return tankName;
    }
}
