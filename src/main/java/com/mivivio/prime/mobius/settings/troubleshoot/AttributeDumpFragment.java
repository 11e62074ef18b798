/*
 * Collects a raw dump of one device's attribute values and hands it to a share chooser as plain
 * text. The first request fetches the supported attributes with their element indexes. After that,
 * one attribute request is sent at a time; each callback stores its values, advances chunk or
 * index and sends the next request, until index passes the end of the list and finished() formats
 * and shares the result. Progress (didGetSupported, index, chunk and both lists) is kept in the
 * instance-state bundle. The chain stops whenever the fragment is not resumed, and viewWillAppear
 * restarts it from the saved position.
 */
package com.mivivio.prime.mobius.settings.troubleshoot;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivivio.prime.R;
import com.mivivio.prime.mobius.dashboard.MobiusTabBaseFragment;
import com.c2.comm.Comm;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.TankList;
import com.c2.comm.requests.GetC2AttrFsciRequest;
import com.c2.comm.requests.GetC2AttrsElementsFsciRequest;
import com.c2.comm.responses.GetC2AttrFsciResponse;
import com.c2.comm.responses.GetC2AttrsElementsFsciResponse;
import com.c2.comm.responses.Response;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.List;
import com.c2.comm.utilities.NumberUtilities;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Collections;
import java.util.Comparator;

import org.javatuples.Pair;
import org.javatuples.Triplet;

public class AttributeDumpFragment extends MobiusTabBaseFragment
{
    /**
     * Upper bound on element indexes per request; a sequential index list longer than this is
     * split into chunks of this size.
     */
    private static final int MAX_INDEXES = 40;
    private static final String KEY_SERIAL = "serial";
    private static final String KEY_ATTRIBUTES = "ATTRIBUTES";
    private static final String KEY_VALUES = "values";
    private static final String KEY_DID_GET_SUPPORTED = "DID_GET_SUPPORTED";
    private static final String KEY_INDEX = "index";
    private static final String KEY_CHUNK = "chunk";
    
    private TextView statusLabel;
    private ProgressBar progressView;
    /**
     * Set only in restoreInstanceState, by matching the serial in the given bundle against the
     * selected tank's devices.
     */
    private TDevice device;
    /**
     * True once the supported-attribute list has been received; until then every appearance
     * requests it again.
     */
    private boolean didGetSupported = false;
    /**
     * Position in attributes of the attribute being read; reaching attributes.size() means the
     * dump is complete.
     */
    private int index = 0;
    /**
     * Position in indexChunks() for the current attribute; reset to 0 whenever index advances.
     */
    private int chunk = 0;
    /**
     * Supported attribute ids, sorted by id, each paired with its array of element indexes.
     */
    private List<Pair<Short, short[]>> attributes = new List<>();
    /**
     * Accumulated response triplets, with the attribute id first and raw byte arrays third;
     * entries from every chunk are only ever added.
     */
    private List<Triplet<Short, Integer, List<byte[]>>> values = new List<>();
    
    public static AttributeDumpFragment createInstance(String serial)
    {
        Bundle args = new Bundle();
        args.putString(KEY_SERIAL, serial);
        AttributeDumpFragment fragment = new AttributeDumpFragment();
        fragment.setArguments(args);
        return fragment;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        
        mView = inflater.inflate(R.layout.fragment_attribute_dump, container, false);
        
        statusLabel = mView.findViewById(R.id.statusLabel);
        progressView = mView.findViewById(R.id.progressView);
        
        return mView;
    }
    
    @Override
    public boolean isScrollEnabled()
    {
        return false;
    }
    
    @Override
    public void viewWillAppear()
    {
        // Once the list is loaded and every attribute has been read, nothing is sent, so
        // finished() does not run again on a later appearance.
        if(!didGetSupported || index < attributes.size()) {
            getAttributes();
        }
    }
    
    @Override
    public void viewWillDisappear()
    {
    
    }
    
    @Override
    public void saveInstanceState(Bundle outState)
    {
        outState.putString(KEY_SERIAL, device.serialNumber);
        outState.putBoolean(KEY_DID_GET_SUPPORTED, didGetSupported);
        outState.putInt(KEY_INDEX, index);
        outState.putInt(KEY_CHUNK, chunk);
        Gson gson = new Gson();
        // Lists are stored as JSON strings and read back in restoreInstanceState with matching
        // TypeTokens.
        outState.putString(KEY_VALUES, gson.toJson(values));
        outState.putString(KEY_ATTRIBUTES, gson.toJson(attributes));
    }
    
    @Override
    public void restoreInstanceState(Bundle outState)
    {
        String serial = outState.getString(KEY_SERIAL);
        device = TankList.list(getContext()).getSelectedTank().devices.find(d -> d.serialNumber.equals(serial));
        didGetSupported = outState.getBoolean(KEY_DID_GET_SUPPORTED, false);
        index = outState.getInt(KEY_INDEX, 0);
        chunk = outState.getInt(KEY_CHUNK, 0);
        if(outState.containsKey(KEY_ATTRIBUTES)) {
            Gson gson = new Gson();
            // The anonymous TypeToken subclass keeps the generic element types, so Gson rebuilds
            // Pair and Triplet objects rather than plain maps.
            attributes = gson.fromJson(outState.getString(KEY_ATTRIBUTES), new TypeToken<List<Pair<Short, short[]>>>(){}.getType());
        }
        if(outState.containsKey(KEY_VALUES)) {
            Gson gson = new Gson();
            values = gson.fromJson(outState.getString(KEY_VALUES), new TypeToken<List<Triplet<Short, Integer, List<byte[]>>>>(){}.getType());
        }
    }
    
    @Override
    public String getTitle(Context context)
    {
        return context.getString(R.string.settings);
    }
    
    private void updateDisplay()
    {
        if(getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                if(!didGetSupported) {
                    statusLabel.setText(R.string.getting_supported_attributes);
                    progressView.setProgress(0);
                } else {
                    if(index < attributes.size()) {
                        statusLabel.setText(getString(R.string.getting_attribute_i, NumberUtilities.getUnsignedShort(attributes.get(index).getValue0())));
                        // Percentage of attributes already finished, by integer division: index 3
                        // of 12 gives 25.
                        progressView.setProgress(index * 100 / attributes.size());
                    } else {
                        statusLabel.setText(R.string.finished);
                        progressView.setProgress(100);
                    }
                }
            });
        }
    }
    
    private void getAttributes()
    {
        // A paused fragment stops the chain here; viewWillAppear starts it again.
        if(!isResumed()) return;
        if(didGetSupported) {
            getNextAttribute();
        } else {
            com.c2.comm.requests.GetC2AttrsElementsFsciRequest request = new GetC2AttrsElementsFsciRequest(device, data -> {
                GetC2AttrsElementsFsciResponse response = new GetC2AttrsElementsFsciResponse(data);
                if(!isResumed()) return;
                if(response.getResponseCode() == Response.ResponseCode.NO_ERROR) {
                    didGetSupported = true;
                    attributes = response.getRawElements();
                    // Sorted by the id's getUnsignedShort value, the same order finished() uses
                    // for values.
                    Collections.sort(attributes, Comparator.comparingInt(o -> NumberUtilities.getUnsignedShort(o.getValue0())));
                }
                // Runs whether or not the request succeeded; on failure didGetSupported stays
                // false and attributes is left unchanged.
                updateDisplay();
                getNextAttribute();
            });
            Comm.sendRequest(getContext(), request);
        }
    }
    
    private void getNextAttribute()
    {
        if(getActivity() == null) return;
        if(!isResumed()) return;
        // The request chain reads and updates index, chunk and values only inside UI-thread
        // runnables.
        getActivity().runOnUiThread(() -> {
            if(index < attributes.size()) {
                GetC2AttrFsciRequest r = new GetC2AttrFsciRequest(device, data -> {
                    GetC2AttrFsciResponse response = new GetC2AttrFsciResponse(data);
                    if(getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            List<Triplet<Short, Integer, List<byte[]>>> newValues = response.getAttributeRawValues();
                            if(response.response_code == Response.ResponseCode.NO_ERROR) {
                                values.addAll(newValues);
                            }
                            // Moves to the next chunk of the same attribute, or to the next
                            // attribute after its last chunk, whether or not the response
                            // succeeded, so a failed chunk is skipped rather than retried.
                            // indexChunks() here still uses the current index, before it is
                            // incremented.
                            if(chunk + 1 < indexChunks().size()) {
                                chunk++;
                            } else {
                                index++;
                                chunk = 0;
                            }
                            getNextAttribute();
                            updateDisplay();
                        });
                    }
                });
                // Each request carries one attribute id and one (start, count) pair; chunk stays
                // in range because it is reset to 0 whenever index changes.
                Pair<Short, Short> pair = indexChunks().get(chunk);
                r.addAttribute(attributes.get(index).getValue0(), pair.getValue0(), pair.getValue1());
                Comm.sendRequest(getContext(), r);
            } else {
                finished();
            }
        });
    }
    
    /**
     * Builds request ranges for the current attribute's element indexes and requires index <
     * attributes.size(). The list is split only when it is longer than MAX_INDEXES and each
     * index's low byte is one more than the previous one's, giving (first index, count) pairs:
     * indexes 0..94 give (0,40), (40,40), (80,15). Any other list, including an empty one or one
     * with a gap, becomes the single pair (0, 255). The list is rebuilt on every call.
     */
    private List<Pair<Short, Short>> indexChunks()
    {
        boolean allSequential = true;
        for(int i = 1; i < attributes.get(index).getValue1().length; i++) {
            if((attributes.get(index).getValue1()[i] & 0xff) != (attributes.get(index).getValue1()[i - 1] & 0xff) + 1) {
                allSequential = false;
                break;
            }
        }
        
        if(attributes.get(index).getValue1().length > MAX_INDEXES && allSequential) {
            List<Pair<Short, Short>> chunks = new List<>();
            for(int i = 0; i < attributes.get(index).getValue1().length; i += MAX_INDEXES) {
                chunks.add(new Pair<>(attributes.get(index).getValue1()[i], (short) Math.min(MAX_INDEXES, attributes.get(index).getValue1().length - i)));
            }
            return chunks;
        } else {
            return new List<Pair<Short, Short>>()
            {{
                add(new Pair<>((short) 0, (short) 255));
            }};
        }
    }
    
    private void finished()
    {
        // Sorted by id like attributes; each block is "id: second value", then one tab-indented
        // pretty-printed line per byte array, then a blank line.
        Collections.sort(values, Comparator.comparingInt(o -> NumberUtilities.getUnsignedShort(o.getValue0())));
        
        StringBuilder sb = new StringBuilder();
        for(Triplet<Short, Integer, List<byte[]>> v : values) {
            sb.append(NumberUtilities.getUnsignedShort(v.getValue0())).append(": ").append(v.getValue1()).append("\n");
            for(byte[] b : v.getValue2()) {
                sb.append("\t").append(ByteUtilities.prettyPrint(b)).append("\n");
            }
            sb.append("\n");
        }
    
        // ACTION_SEND with text/plain offers every app that accepts shared text, and the chooser
        // is titled with R.string.sending_email.
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.settings_dump));
        emailIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());
        startActivity(Intent.createChooser(emailIntent, getString(R.string.sending_email)));
    }
}
