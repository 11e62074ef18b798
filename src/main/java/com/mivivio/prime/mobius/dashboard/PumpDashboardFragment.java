/*
 * Dashboard for the selected tank: each resume reloads that tank, shows its name, device count and
 * stored picture, and, if not yet connected, runs a connection chain. The chain opens a connector,
 * reads and saves the device time, then fetches features from every device; once all replies
 * arrive it marks the page connected and enables its buttons. The buttons send C2 attribute
 * requests: a scene ID, pump all-off, a timed constant-speed pump scene broadcast to the tank, or
 * timed light levels through LiveDemoHandler. The connected flag is written to the base class
 * arguments bundle, so a page shown again skips the chain.
 */
package com.mivivio.prime.mobius.dashboard;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivivio.comm.ImageUpload;
import com.mivivio.prime.ErrorMessage;
import com.mivivio.prime.R;
import com.mivivio.prime.directorMain.ImageUtilities;
import com.mivivio.prime.launcher.LauncherActivity;
import com.mivivio.prime.mobius.lighting.LiveDemoFragment;
import com.mivivio.prime.mobius.lighting.LiveDemoHandler;
import com.mivivio.prime.utilities.PictureDialog;
import com.c2.comm.Comm;
import com.c2.comm.Connector;
import com.c2.comm.M;
import com.c2.comm.model.CommDevice;
import com.c2.comm.model.DateTime;
import com.c2.comm.model.Feature;
import com.c2.comm.model.MaxPower;
import com.c2.comm.model.NormalPower;
import com.c2.comm.model.Scene;
import com.c2.comm.model.Scenes;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.c2.comm.model.Visuals;
import com.c2.comm.model.schedule.LightPrimitive;
import com.c2.comm.model.schedule.PumpPrimitive;
import com.c2.comm.requests.GetC2AttrFsciRequest;
import com.c2.comm.requests.SetC2AttrFsciRequest;
import com.c2.comm.responses.GetC2AttrFsciResponse;
import com.c2.comm.responses.Response;
import com.c2.comm.utilities.BottomSheetHelper;
import com.c2.comm.utilities.List;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Hashtable;

import org.javatuples.Pair;

public class PumpDashboardFragment extends MobiusTabBaseFragment
        implements View.OnClickListener, LiveDemoHandler.LiveDemoHandlerDelegate, PictureDialog.Listener {

    private LinearLayout mLightingButtons;
    private LinearLayout mLightingExtraButtons;
    private LinearLayout mFlowButtons;
    private Button mScheduleButton;
    private Button mPumpsOnButton;
    private Button mPumpsOffButton;
    private Button mLightsOnButton;
    private Button mLightsOn50Button;
    private Button mLightsOffButton;
    private Button mFeedButton;
    private Button mLiveDemoButton;
    private ProgressBar mProgress;

    private TextView mTankName;
    private TextView mLightCount;

    private ImageButton mTankImage;

    /**
     * Reloaded from the selected tank on every resume; when it is missing or has no devices the
     * app returns to the launcher.
     */
    private Tank mTank = null;

    private LiveDemoHandler mDemoHandler;

    /**
     * Set only in connected() and carried through saveInstanceState, so returning to this page
     * goes straight to connected() without reconnecting.
     */
    private boolean mIsConnected = false;
    private boolean mFirstLoad = true;

    private static final String KEY_CONNECTED = "KEY_CONNECTED";
    private static final String KEY_FIRST_LOAD = "KEY_FIRST_LOAD";

    /**
     * getInfo sets the sent count to the number of devices and counts feature replies; connected()
     * fires when the two match.
     */
    private int _getInfoSent = 0;
    private int _getInfoReturned = 0;



    public static PumpDashboardFragment createInstance() {

        // An empty arguments bundle gives the base onCreate something to restore from, so a new
        // page starts with mIsConnected false.
        Bundle args = new Bundle();
        PumpDashboardFragment dashboardFragment = new PumpDashboardFragment();
        dashboardFragment.setArguments( args );

        return dashboardFragment;
    }


    @Override
    public void onCreate( Bundle saved ) {

        super.onCreate( saved );
        // This fragment is the delegate; the handler sends the light-level scenes from the light
        // button sheets.
        mDemoHandler = new LiveDemoHandler( this );
        setHasOptionsMenu( true );
    }


    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle saved ) {

        super.onCreateView( inflater, container, saved );
        // Assigning mView here is what the base class onCreateView returns and what the tab
        // stacker keeps.
        mView = inflater.inflate( R.layout.fragment_pump_dashboard, container, false );

        mTankImage = mView.findViewById( R.id.tank_image );

        mTankName = mView.findViewById( R.id.tank_name );
        mLightCount = mView.findViewById( R.id.light_count );

        mScheduleButton = mView.findViewById( R.id.schedule );
        mPumpsOnButton = mView.findViewById( R.id.all_on );
        mPumpsOffButton = mView.findViewById( R.id.all_off );
        mLightsOnButton = mView.findViewById( R.id.lights_on );
        mLiveDemoButton = mView.findViewById( R.id.live_demo );
        mFeedButton = mView.findViewById( R.id.feed_mode );
        mProgress = mView.findViewById( R.id.d_progress );
        mLightingButtons = mView.findViewById( R.id.buttons_lighting );
        mFlowButtons = mView.findViewById( R.id.buttons_flow );
        mLightsOn50Button = mView.findViewById( R.id.lights_on_50 );
        mLightsOffButton = mView.findViewById( R.id.lights_all_off );
        mLightingExtraButtons = mView.findViewById( R.id.buttons_extra_lighting );

        // All buttons share this listener and onClick dispatches by view ID.
        mPumpsOnButton.setOnClickListener( this );
        mPumpsOffButton.setOnClickListener( this );
        mFeedButton.setOnClickListener( this );
        mScheduleButton.setOnClickListener( this );
        mLightsOnButton.setOnClickListener( this );
        mLiveDemoButton.setOnClickListener( this );
        mLightsOn50Button.setOnClickListener( this );
        mLightsOffButton.setOnClickListener( this );

        return mView;
    }


    @Override
    public void onResume() {

        super.onResume();

        {
            // Read fresh on each resume so a tank chosen elsewhere is picked up.
            TankList tankList = TankList.list( getContext() );
            mTank = tankList.getSelectedTank();
        }

        // A tank without devices is treated like no tank and sends the user to the launcher via
        // clearDisplay.
        if ( mTank != null && !mTank.getDevices().isEmpty() ) {

            updateDisplay();
            // Already connected from an earlier visit, so only the UI state is refreshed.
            if ( mIsConnected ) {

                connected();

            } else {

                // The callback receives a device to talk to or null on failure; getTime continues
                // the chain, notConnected only shows an error.
                Connector.create( mTank, connector -> {

                    if ( connector != null ) {

                        getTime( connector );

                    } else {

                        notConnected();
                    }
                } );
            }

        } else {

            clearDisplay();
        }
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Options Menu

    @Override
    public void onCreateOptionsMenu( Menu menu, MenuInflater inflater ) {

        super.onCreateOptionsMenu( menu, inflater );
        inflater.inflate( R.menu.menu_dashboard, menu );
    }


    @Override
    public boolean onOptionsItemSelected( MenuItem menuItem ) {

        // Opens the picture dialog; its result arrives in onImagePicked with the reference
        // "tank_image".
        if ( menuItem.getItemId() == R.id.action_tank_image ) {

            if ( getActivity() != null ) {

                PictureDialog dialog = PictureDialog.create( "tank_image" );
                dialog.show( getChildFragmentManager(), "picture_dialog");
            }
        }

        return super.onOptionsItemSelected( menuItem );
    }


    @Override
    public void onImagePicked( String reference, Bitmap bitmap ) {

        if ( getActivity() == null ) return;

        // File name is keyed by the tank's PAN ID cast to int, e.g. PAN ID 4660 gives
        // image_pump-4660.jpg; updateDisplay reads the same name.
        File file = new File( getActivity().getFilesDir(),
                "image_pump-" + (int) mTank.getPanId() + ".jpg" );

        if ( bitmap != null ) {

            // Passed through ImageUpload.scaleBitmap with a 600 by 600 bound before being written
            // at quality 100; a write error is only printed.
            Bitmap scaledBitmap = ImageUpload.scaleBitmap( bitmap, 600, 600);

            try {

                FileOutputStream out = new FileOutputStream( file );
                scaledBitmap.compress( Bitmap.CompressFormat.PNG, 100, out);
                out.close();

            } catch ( Exception ex )   {

                ex.printStackTrace();
            }

        } else {

            try {

                // A null bitmap means the picture was removed, so deleting the file makes
                // updateDisplay fall back to the default background.
                file.delete();

            } catch ( Exception ex ) {

                ex.printStackTrace();
            }
        }

        updateDisplay();
    }
    

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Communicate with UI

    private void updateDisplay() {

        // Skipped while paused; onResume calls it again. Posted to the UI thread because comm
        // callbacks also reach it.
        if ( mResumed && getActivity() != null ) {

            getActivity().runOnUiThread( () -> {

                if ( mTank != null ) {

                    mTankName.setText( mTank.getName() );

                    int count = mTank.getDevices().size();
                    // One device uses the singular string; any other count, including zero, uses
                    // the plural format with the number.
                    if ( count == 1 ) {

                        mLightCount.setText( getString( R.string.format_device ) );

                    } else {

                        mLightCount.setText( getString( R.string.format_devices, count ) );
                    }

                    try {

                        File file = new File( getActivity().getFilesDir(),
                                "image_pump-" + (int) mTank.getPanId() + ".jpg" );
                        FileInputStream in = new FileInputStream( file );
                        Bitmap bitmap = BitmapFactory.decodeStream( in );
                        in.close();
                        if ( mTankImage != null ) {

                            // The decoded picture is cropped by ImageUtilities before display.
                            bitmap = ImageUtilities.getCroppedBitmap( bitmap );
                            mTankImage.setImageBitmap( bitmap );
                        }

                    } catch ( FileNotFoundException e ) {

                        // No stored picture for this tank shows the default background instead.
                        mTankImage.setImageResource( R.drawable.default_background );
                        System.out.println( "Pump Image Not Found" );
                    } catch ( IOException e ) {

                        e.printStackTrace();
                    }

                    // Buttons are turned on only once connected; this block never turns them off.
                    if ( mIsConnected ) {

                        mScheduleButton.setEnabled( true );
                        mFeedButton.setEnabled( true );
                        mPumpsOffButton.setEnabled( true );
                        mPumpsOnButton.setEnabled( true );
                        mLightsOnButton.setEnabled( true );
                        mLiveDemoButton.setEnabled( true );
                        mLightsOn50Button.setEnabled( true );
                        mLightsOffButton.setEnabled( true );
                    }

                    // The lighting row is hidden when no device uses the VisualV1 primitive.
                    if ( !mTank.devices.contains( device -> device.primitive == M.PrimitiveType.VisualV1 ) ) {

                        mLightingButtons.setVisibility( View.GONE );
                    }

                    // With no flow device the pump row is hidden and the extra lighting row shown
                    // in its place; with one the reverse.
                    if ( !mTank.devices.contains( device -> device.model.categoryGuess() == M.DeviceCategory.Flow ) ){

                        mFlowButtons.setVisibility( View.GONE );

                        mLightingExtraButtons.setVisibility( View.VISIBLE );

                    } else {

                        mFlowButtons.setVisibility( View.VISIBLE );

                        mLightingExtraButtons.setVisibility( View.GONE );
                    }
                }
            } );
        }

    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Button Clicks

    @Override
    public void onClick( View view ) {

        // Schedule sends the empty scene and feed sends the feed-mode scene, both through
        // sendSceneID.
        if ( view.getId() == R.id.schedule ) {

            sendSceneID( M.SceneID.EmptyScene );

        } else if ( view.getId() == R.id.feed_mode ) {

            sendSceneID( M.SceneID.FeedMode );

        } else if ( view.getId() == R.id.all_on ) {

            if ( getActivity() != null ) {

                // Constant-speed pump primitive with the max speed entry at 1000.
                PumpPrimitive primitive = new PumpPrimitive(
                        M.PrimitiveType.PumpV1, M.PumpMode.ConstantSpeed );
                primitive.set( M.PumpParameterEntry.MaxSpeed, (short) 1000 );

                // One scene is shared by the four duration buttons, each setting its timeout in
                // seconds: 60, 600, 1800 and 3600 for one, ten, thirty and sixty minutes.
                Scene scene = new Scene( 0, primitive );
                scene.id = 1;

                Pair<BottomSheetDialog, View> pair = BottomSheetHelper.create(
                        getActivity(), (ViewGroup) getView(), R.layout.fragment_all_on_sheet_dialog );

                BottomSheetDialog dialog = pair.getValue0();
                View sheet = pair.getValue1();

                Button on1 = sheet.findViewById( R.id.one_minute );
                Button on10 = sheet.findViewById( R.id.ten_minutes );
                Button on30 = sheet.findViewById( R.id.thirty_minutes );
                Button on60 = sheet.findViewById( R.id.one_hour );
                Button cancel = sheet.findViewById( R.id.cancelButton );

                on1.setOnClickListener( view1 -> {

                    scene.timeout = 60;
                    sendLiveDemo( scene );
                    dialog.dismiss();
                } );

                on10.setOnClickListener( view1 -> {

                    scene.timeout = 600;
                    sendLiveDemo( scene );
                    dialog.dismiss();
                } );

                on30.setOnClickListener( view1 -> {

                    scene.timeout = 1800;
                    sendLiveDemo( scene );
                    dialog.dismiss();
                } );

                on60.setOnClickListener( view1 -> {

                    scene.timeout = 3600;
                    sendLiveDemo( scene );
                    dialog.dismiss();
                } );

                cancel.setOnClickListener( view1 -> dialog.dismiss() );
            }

        } else if ( view.getId() == R.id.all_off ) {

            sendAllOff();

        } else if ( view.getId() == R.id.lights_on || view.getId() == R.id.lights_all_off
                || view.getId() == R.id.lights_on_50 ) {

            if ( getActivity() != null ) {

                // Collects the visual IDs of every device; a device with null visuals adds
                // nothing.
                List<M.VisualID> visuals = new List<>();
                mTank.devices.each( device -> visuals.addAll(
                        device.visuals != null ? device.visuals.values() : new List<>() ) );

                LightPrimitive primitive = new LightPrimitive( new Hashtable<M.VisualID, Short>() );

                Pair<BottomSheetDialog, View> pair = BottomSheetHelper.create(
                        getActivity(), (ViewGroup) getView(), R.layout.fragment_all_on_sheet_dialog );

                BottomSheetDialog dialog = pair.getValue0();
                View sheet = pair.getValue1();

                TextView message = sheet.findViewById( R.id.message );

                // Lights on sets every collected channel to 1000, all off to 0, and 50 percent to
                // 500 per channel plus Brightness at 1000.
                if ( view.getId() == R.id.lights_on ) {

                    visuals.each( (List.GenericFunction<M.VisualID>) visualID -> primitive.add( visualID, (short) 1000 ) );
                    message.setText( R.string.lights_on_message );

                } else if ( view.getId() == R.id.lights_all_off ) {

                    visuals.each( (List.GenericFunction<M.VisualID>) visualID -> primitive.add( visualID, (short) 0 ) );
                    message.setText( R.string.lights_off_message );

                } else if ( view.getId() == R.id.lights_on_50 ) {

                    visuals.each( (List.GenericFunction<M.VisualID>) visualID -> primitive.add( visualID, (short) 500 ) );
                    primitive.set( M.VisualID.Brightness, (short) 1000 );
                    message.setText( R.string.lights_on_50_message );
                }

                Button on1 = sheet.findViewById( R.id.one_minute );
                Button on10 = sheet.findViewById( R.id.ten_minutes );
                Button on30 = sheet.findViewById( R.id.thirty_minutes );
                Button on60 = sheet.findViewById( R.id.one_hour );
                Button cancel = sheet.findViewById( R.id.cancelButton );

                // The same four durations as the pump sheet, passed as shorts to mDemoHandler
                // along with the primitive built above.
                on1.setOnClickListener( view1 -> {

                    mDemoHandler.send( primitive, (short) 60 );
                    dialog.dismiss();
                } );

                on10.setOnClickListener( view1 -> {

                    mDemoHandler.send( primitive, (short) 600 );
                    dialog.dismiss();
                } );

                on30.setOnClickListener( view1 -> {

                    mDemoHandler.send( primitive, (short) 1800 );
                    dialog.dismiss();
                } );

                on60.setOnClickListener( view1 -> {

                    mDemoHandler.send( primitive, (short) 3600 );
                    dialog.dismiss();
                } );


                cancel.setOnClickListener( view1 -> dialog.dismiss() );
            }

        } else if ( view.getId() == R.id.live_demo ) {

            // Opens the live demo page on top of this one in the tab stack.
            mTabInterface.push( LiveDemoFragment.createInstance() );
        }
    }


    ///////////////////////////////////////////////////////
    private void sendAllOff() {

        // Sent once to the first connected device with group 1, unlike the scene requests, which
        // broadcast to the tank with its own group.
        List<CommDevice> connected = Comm.findConnectedDevices( mTank );

        if ( connected.size() > 0 ) {

            SetC2AttrFsciRequest request = new SetC2AttrFsciRequest( connected.get(0), response -> {});

            request.addAttribute( M.C2Attribute.PumpOverrideMode, new byte[][]{{ M.PumpOverrideMode.AllOff.getValue() }} );
            request.setGroup( (byte) 1 );

            Comm.sendRequest( getContext(), request );
        }
    }


    ///////////////////////////////////////////////////////////////////////
    private void sendSceneID( M.SceneID sceneID ) {

        // Four little-endian bytes: the scene ID as a short, then a zero short; a scene value of 5
        // gives 05 00 00 00.
        ByteBuffer sceneIDBytes = ByteBuffer.allocate( 4 );
        sceneIDBytes.order( ByteOrder.LITTLE_ENDIAN );
        sceneIDBytes.putShort( sceneID.getValue() );
        sceneIDBytes.putShort( (short) 0 );

        List<CommDevice> connected = Comm.findConnectedDevices( mTank );

        if ( !connected.isEmpty() ) {

            SetC2AttrFsciRequest fsciRequest = new SetC2AttrFsciRequest( connected.get(0), response -> {});
            // The pump override mode is set to None in the same request that sets the current
            // scene.
            fsciRequest.addAttribute( M.C2Attribute.PumpOverrideMode, new byte[][]{{ M.PumpOverrideMode.None.getValue() }} );
            fsciRequest.addAttribute(
                    M.C2Attribute.CurrentScene, new byte[][]{ sceneIDBytes.array() });

            // A tank group of 0 is replaced with group 1.
            byte group = mTank.group != 0 ? mTank.group : (byte) 1;

            fsciRequest.setGroup( group );

            // Broadcast to the whole tank; the first connected device only serves to build the
            // request, and the reply is ignored.
            Comm.broadcast( mTank, fsciRequest );
        }
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Live Demo.

    private void sendLiveDemo( Scene scene ) {

        List<CommDevice> connected = Comm.findConnectedDevices( mTank );

        if ( !connected.isEmpty() ) {

            SetC2AttrFsciRequest request = new SetC2AttrFsciRequest( connected.get(0), response -> {});

            request.addAttribute( M.C2Attribute.PumpOverrideMode, new byte[][]{{ M.PumpOverrideMode.None.getValue() }} );

            // Send the scene once per primitive type when live demo scenes are supported.
            if ( mTank.devices.contains( device -> device.isSupported( M.C2Attribute.LiveDemoScene ) ) ) {

                // The scene goes in three times, as built and then re-typed as AlpacaV1 and
                // TurtleV1; the shared scene keeps TurtleV1 afterwards.
                request.addAttribute( M.C2Attribute.LiveDemoScene, new byte[][]{ scene.getLiveDemoData() } );

                scene.primitiveType = M.PrimitiveType.AlpacaV1;
                request.addAttribute( M.C2Attribute.LiveDemoScene, new byte[][]{ scene.getLiveDemoData() } );

                scene.primitiveType = M.PrimitiveType.TurtleV1;
                request.addAttribute( M.C2Attribute.LiveDemoScene, new byte[][]{ scene.getLiveDemoData() } );

            } else {

                // Devices without LiveDemoScene support get a single LiveDemoSceneNero entry with
                // the plain scene data.
                request.addAttribute( M.C2Attribute.LiveDemoSceneNero, new byte[][]{ scene.getData() } );
            }

            byte group = mTank.group != 0 ? mTank.group : (byte) 1;
            request.setGroup( group );

            Comm.broadcast( mTank, request );
        }
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Communication Handling

    private void getTime( CommDevice device ) {

        GetC2AttrFsciRequest request = new GetC2AttrFsciRequest( device, response -> {

            GetC2AttrFsciResponse realResponse = new GetC2AttrFsciResponse( response );

            // A reply arriving after the fragment lost its context is dropped and the chain stops
            // there.
            if ( getContext() != null ) {

                if ( realResponse.getResponseCode() == Response.ResponseCode.NO_ERROR ) {

                    // The parsed device time is stored on the tank and the tank list saved before
                    // features are fetched.
                    mTank.setDateTime( DateTime.parseRequest( realResponse ) );
                    TankList tankList = TankList.list( getContext() );
                    tankList.save( getContext() );

                    getInfo();

                } else {

                    // On error the message is shown and the chain ends, leaving the page
                    // unconnected.
                    new ErrorMessage( getActivity(), realResponse.getResponseCode(), true );
                }
            }
        } );
        // DateTime fills in the attributes to read before the request is sent.
        DateTime.setupRequest( request );
        Comm.sendRequest(getContext(), request );
    }


    private void getInfo() {

        // Counters are reset per run; the device list is never empty here because onResume checks
        // it.
        _getInfoSent = mTank.devices.size();
        _getInfoReturned = 0;

        for ( TDevice tDevice : mTank.devices ) {

            // Asks each device for its visuals, max power, normal power and scene features.
            Feature.getFeatures( getContext(), tDevice,
                    new List<Class<? extends Feature>>() {{
                        add( Visuals.class );
                        add( MaxPower.class );
                        add( NormalPower.class );
                        add( Scenes.class );
                    }}, false, deviceFeatures -> {

                _getInfoReturned++;
                // Replies may come in any order; connected() runs once, when the last one arrives.
                if ( _getInfoReturned == _getInfoSent ) {

                    connected();
                }
            });
        }
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Connection State

    private void notConnected() {

        if ( mResumed && getActivity() != null ) {

            getActivity().runOnUiThread( () -> new ErrorMessage(
                    getActivity(), Response.ResponseCode.BLE_NOT_CONNECTED, true ));
        }
    }

    private void connected() {

        // The flag is set even while paused, so the next onResume goes straight to connected().
        mIsConnected = true;

        if ( mResumed && getActivity() != null ) {

            getActivity().runOnUiThread( () -> {

                updateDisplay();
                // Hides the progress bar and re-enables the tabs through the root interface.
                mProgress.setVisibility( View.INVISIBLE );
                mTabInterface.setTabsEnabled( true );
            } );
        }
    }


    private void clearDisplay() {

        // Returns to the launcher, clearing activities above it, with CLEAR_DISPLAY set to true.
        Intent intent = new Intent( getContext(), LauncherActivity.class );
        intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
        intent.putExtra( "CLEAR_DISPLAY", true );
        startActivity( intent );
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Stack Overrides

    @Override
    public String getTitle( Context context ) {

        // Read from the tank list rather than mTank, so the title works before onResume has loaded
        // the tank.
        TankList list = TankList.list( context );
        Tank tank = list.getSelectedTank();

        if ( tank != null ) {

            return tank.getName();

        } else {

            // With no selected tank the title is empty.
            return "";
        }
    }


    @Override
    public void viewWillAppear() {}


    @Override
    public void viewWillDisappear() {}


    @Override
    public Tank getTank() { return mTank; }

    @Override
    public boolean onBackPressed() { return true; }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Instance State Save / Restore

    @Override
    public void saveInstanceState( Bundle args ) {

        // Save anything needed to start this view up via arguments.

        args.putBoolean( KEY_CONNECTED, mIsConnected );
        // These keys land in the bundle the base class installs as arguments on pause or
        // dismissal.
        args.putBoolean( KEY_FIRST_LOAD, mFirstLoad );
    }


    @Override
    public void restoreInstanceState( Bundle args ) {

        // A missing key leaves the page unconnected and keeps the current first-load value.
        mIsConnected = args.getBoolean( KEY_CONNECTED, false );
        mFirstLoad = args.getBoolean( KEY_FIRST_LOAD, mFirstLoad );
    }
}
