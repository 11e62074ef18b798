package com.c2.comm.http;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.c2.comm.Comm;
import com.c2.comm.DeviceTypes;
import com.c2.comm.M;
import com.c2.comm.model.CommDevice;
import com.c2.comm.requests.Request;
import com.c2.comm.requests.cloud.CheckFirmwareRequest;
import com.c2.comm.responses.Response;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Asks the cloud, for each firmware image of the devices, which version follows the one they run,
 * and downloads that image into the app's files. The answer of a check is a JSON object
 * {"version": "2.2.0", "url": image URL, "changelog": change log URL}; no "version" means the
 * device runs the latest. What was found is kept per image and current version, so
 * CommDevice.needsFirmwareUpdate / latestFirmwarePaths can read it without the network.
 * FIRMWARE_CHECK_COMPLETE_NOTIFICATION is broadcast when a check has finished.
 */
public class FirmwareDownloader {
    public static final String FIRMWARE_CHECK_COMPLETE_NOTIFICATION = "mobius.FIRMWARE_CHECK_COMPLETE_NOTIFICATION";
    private static final String KEY_PREFS = "FIRMWARE_DOWNLOADS";

    /** Number of checks in progress. */
    public static int running = 0;

    /** A downloaded image: the firmware it holds, its version, file and change log. */
    public static class Firmware {
        public M.FirmwareType firmware;
        public String version;
        public String path;
        public String changeLog;
    }

    /** Checks every image of the devices, downloads the newer ones, then broadcasts. */
    public static void runFirmwareCheck(Application application, java.util.List<? extends CommDevice> devices) {
        running++;
        Set<String> checks = new LinkedHashSet<>();
        for (CommDevice device : devices) {
            for (M.FirmwareType type : device.firmwareVersion.keySet()) {
                checks.add(DeviceTypes.ImageId.of(type, device.model).name() + "@" + type.name() + "@" + type.format(device.firmwareVersion.get(type)));
            }
        }
        int[] left = {checks.size()};
        Runnable done = () -> {
            if (--left[0] <= 0) {
                running--;
                Intent intent = new Intent(FIRMWARE_CHECK_COMPLETE_NOTIFICATION);
                intent.setPackage(application.getPackageName());
                application.sendBroadcast(intent);
            }
        };
        if (checks.isEmpty()) {
            left[0] = 1;
            new Handler(Looper.getMainLooper()).post(done);
        }
        for (String check : checks) {
            String[] parts = check.split("@", 3);
            DeviceTypes.ImageId image = DeviceTypes.ImageId.valueOf(parts[0]);
            M.FirmwareType type = M.FirmwareType.valueOf(parts[1]);
            Comm.sendRequest(application, new CheckFirmwareRequest(image, parts[2], false, response -> {
                JsonObject answer = null;
                if (response.getResponseCode() == Response.ResponseCode.NO_ERROR && response.getData() != null) {
                    try {
                        answer = new Gson().fromJson(new String(response.getData()), JsonObject.class);
                    } catch (RuntimeException e) {
                        answer = null;
                    }
                }
                if (answer == null || !answer.has("version") || !answer.has("url")) {
                    done.run();
                    return;
                }
                Firmware firmware = new Firmware();
                firmware.firmware = type;
                firmware.version = answer.get("version").getAsString();
                firmware.changeLog = answer.has("changelog") ? answer.get("changelog").getAsString() : null;
                download(application, answer.get("url").getAsString(), new File(application.getFilesDir(), "firmware/" + image.name() + "_" + firmware.version + ".bin"), ok -> {
                    if (ok) {
                        firmware.path = new File(application.getFilesDir(), "firmware/" + image.name() + "_" + firmware.version + ".bin").getPath();
                        prefs(application).edit().putString(image.name() + "@" + parts[2], new Gson().toJson(firmware)).apply();
                    }
                    done.run();
                });
            }));
        }
    }

    /** The image found for this image id and current version, when it was downloaded; else null. */
    public static Firmware latest(Context context, DeviceTypes.ImageId image, String currentVersion) {
        String json = prefs(context).getString(image.name() + "@" + currentVersion, null);
        if (json == null) {
            return null;
        }
        Firmware firmware = new Gson().fromJson(json, Firmware.class);
        return firmware.path != null && new File(firmware.path).isFile() ? firmware : null;
    }

    private interface Downloaded {
        void finished(boolean ok);
    }

    private static void download(Context context, String url, File file, Downloaded listener) {
        URL parsed;
        try {
            parsed = new URL(url);
        } catch (MalformedURLException e) {
            listener.finished(false);
            return;
        }
        Request request = new Request(response -> {
            boolean ok = false;
            if (response.getResponseCode() == Response.ResponseCode.NO_ERROR && response.getData() != null && response.getData().length > 0) {
                file.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(response.getData());
                    ok = true;
                } catch (IOException e) {
                    ok = false;
                }
            }
            listener.finished(ok);
        }) { };
        request.host = parsed.getAuthority();
        request.path = parsed.getFile();
        Comm.sendRequest(context, request);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(KEY_PREFS, Context.MODE_PRIVATE);
    }
}
