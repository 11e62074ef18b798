/*
 * Loads a device's scene slots and its running scene, and saves them back slot by slot. parse
 * rebuilds the list from every ConfiguredScenes slot and creates a fresh demo scene that matches
 * the device's category. It then flags the running scene through setActive. writes and save key
 * each scene's data by scene.index.
 */
package com.c2.comm.model;

import com.c2.comm.M;
import com.c2.comm.model.schedule.LightPrimitive;
import com.c2.comm.model.schedule.PumpPrimitive;
import com.c2.comm.requests.GetC2AttrFsciRequest;
import com.c2.comm.requests.SetC2AttrFsciRequest;
import com.c2.comm.responses.GetC2AttrFsciResponse;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.List;

import org.javatuples.Pair;

import java.util.Hashtable;

/**
 * The scenes configured on a device (one ConfiguredScenes slot each, see Scene.getData), the one
 * running (CurrentScene: its id, then a zero short) and the scene the live demo sends.
 */
public class Scenes extends Feature {
    /**
     * Holds only the slots that Scene.parse accepted, so positions in this list need not match
     * slot indexes.
     */
    public List<Scene> scenes = new List<>();
    public Scene demoScene = null;

    public void add(Scene scene) {
        scenes.add(scene);
    }

    /**
     * Marks the scene as the running one; null marks none.
     */
    public void setActive(Scene scene) {
        // Compares by identity, so at most the one passed object ends up flagged; a different
        // object with the same id is not matched.
        for (Scene s : scenes) {
            s.active(s == scene);
        }
        // The demo scene sits outside the list and needs its own flag.
        if (demoScene != null) {
            demoScene.active(demoScene == scene);
        }
    }

    @Override
    protected List<M.C2Attribute> attributes() {
        return new List<M.C2Attribute>() {{
            add(M.C2Attribute.ConfiguredScenes);
            add(M.C2Attribute.CurrentScene);
        }};
    }

    @Override
    protected void setup(GetC2AttrFsciRequest request, TDevice device) {
        // Index 0 to -1 asks for every scene slot; CurrentScene is requested as a single value.
        request.addAttribute(M.C2Attribute.ConfiguredScenes, (short) 0, (short) -1);
        request.addAttribute(M.C2Attribute.CurrentScene);
    }

    @Override
    protected boolean parse(GetC2AttrFsciResponse response, TDevice device) {
        java.util.List<byte[]> records = response.getAttributeValue(M.C2Attribute.ConfiguredScenes);
        // Without slots nothing changes: the list, the demo scene and the flags from the last read
        // all stay.
        if (records == null) {
            return false;
        }
        scenes.clear();
        for (int i = 0; i < records.size(); i++) {
            // i is the slot's position in the response and is handed to Scene.parse with the
            // device's primitive.
            Scene scene = Scene.parse(i, device.primitive, records.get(i));
            // Slots that Scene.parse rejects are skipped.
            if (scene != null) {
                scenes.add(scene);
            }
        }
        // Rebuilt on every parse: a lighting device gets a light scene with no channel levels, and
        // any other category gets a pump scene in constant-speed mode.
        demoScene = device.primitive.category() == M.DeviceCategory.Lighting
                ? new Scene(0, new LightPrimitive(new Hashtable<M.VisualID, Short>()))
                : new Scene(0, new PumpPrimitive(device.primitive, M.PumpMode.ConstantSpeed));
        byte[] current = first(response, M.C2Attribute.CurrentScene);
        if (current != null && current.length >= 2) {
            // Only the first two bytes carry the id; the trailing zero short is ignored.
            short id = ByteUtilities.getShort(new byte[]{current[0], current[1]});
            // Runs after the list is rebuilt, so the id is matched against the scenes just read.
            setActive(scenes.find(s -> s.id == id));
        }
        return true;
    }

    @Override
    protected List<Pair<M.C2Attribute, byte[][]>> writes() {
        List<Pair<M.C2Attribute, byte[][]>> writes = new List<>();
        for (Scene scene : scenes) {
            // Each pair carries the slot index bytes followed by the scene's data.
            writes.add(new Pair<>(M.C2Attribute.ConfiguredScenes, new byte[][]{ByteUtilities.getBytes(scene.index), scene.getData()}));
        }
        return writes;
    }

    // Each scene goes to its own slot
    @Override
    protected void save(SetC2AttrFsciRequest request, TDevice device) {
        // Uses the index stored on each scene, not its list position, so a skipped slot does not
        // shift the scenes after it.
        for (Scene scene : scenes) {
            request.addAttribute(M.C2Attribute.ConfiguredScenes, scene.index, new byte[][]{scene.getData()});
        }
    }
}
