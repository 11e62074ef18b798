package com.c2.comm.model;

import android.content.Context;

import com.c2.comm.Comm;
import com.c2.comm.requests.cloud.TemplatesRequest;
import com.c2.comm.responses.Response;
import com.c2.comm.utilities.List;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Schedule presets: the default ones the cloud serves (list), and the user's own, kept on the
 * phone in a private file (user_list). Templates are written with TankList's Gson, so their
 * schedules keep the layout of the tank list.
 */
public class Templates {
    private static final String USER_TEMPLATES_FILE = "USER_TEMPLATES";
    private static final String KEY_TEMPLATES = "templates";

    private static Templates _list;
    private static Templates _userList;

    public List<Template> templates = new List<>();

    /**
     * The default templates. The first call asks the cloud for them; the list fills when the
     * answer comes.
     */
    public static Templates list(Context context) {
        if (_list == null) {
            _list = new Templates();
            Templates list = _list;
            Comm.sendRequest(context, new TemplatesRequest(response -> {
                if (response.response_code == Response.ResponseCode.NO_ERROR) {
                    String json = response.jsonArray != null ? response.jsonArray.toString()
                            : response.json != null ? response.json.toString() : null;
                    if (json != null) {
                        list.templates.addAll(parse(json));
                    }
                }
            }));
        }
        return _list;
    }

    /**
     * The user's templates, read from the phone once.
     */
    public static Templates user_list(Context context) {
        if (_userList == null) {
            _userList = new Templates();
            try (FileInputStream in = context.getApplicationContext().openFileInput(USER_TEMPLATES_FILE)) {
                byte[] buffer = new byte[in.available()];
                if (in.read(buffer) > 0) {
                    _userList.templates.addAll(parse(new String(buffer, StandardCharsets.UTF_8)));
                }
            } catch (IOException | RuntimeException e) {
                // No file yet, or one that does not parse: no user templates
            }
        }
        return _userList;
    }

    /**
     * A copy of the user's templates that can be filtered without touching them.
     */
    public static Templates user_copy(Context context) {
        Templates copy = new Templates();
        copy.templates.addAll(parse(toJson(user_list(context).templates)));
        return copy;
    }

    /**
     * Templates from JSON: an array of templates, or an object holding one under "templates".
     */
    static List<Template> parse(String json) {
        List<Template> out = new List<>();
        JsonElement root = JsonParser.parseString(json);
        JsonArray array = root.isJsonArray() ? root.getAsJsonArray()
                : root.isJsonObject() && ((JsonObject) root).has(KEY_TEMPLATES) ? ((JsonObject) root).getAsJsonArray(KEY_TEMPLATES) : new JsonArray();
        for (JsonElement element : array) {
            Template template = TankList.getGson().fromJson(element, Template.class);
            if (template != null) {
                template.schedules.removeAll(s -> s == null);
                out.add(template);
            }
        }
        return out;
    }

    private static String toJson(List<Template> templates) {
        JsonObject root = new JsonObject();
        root.add(KEY_TEMPLATES, TankList.getGson().toJsonTree(templates));
        return root.toString();
    }

    public int count() {
        return templates.size();
    }

    public Template get(int index) {
        return templates.get(index);
    }

    public void add(Context context, Template template) {
        templates.add(template);
        save(context);
    }

    public void remove(Context context, Template template) {
        templates.remove(template);
        save(context);
    }

    private void save(Context context) {
        try (FileOutputStream out = context.getApplicationContext().openFileOutput(USER_TEMPLATES_FILE, Context.MODE_PRIVATE)) {
            out.write(toJson(templates).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
