/*
 * Keeps one process-wide WebSocket connection to the selected device's UI endpoint and plays a
 * thunder sound whenever a JSON "lightning" command arrives. All state lives in the static client
 * field: openConnection closes any existing client before building and connecting a new one, and
 * disconnect closes whatever client is current. Text frames are parsed as JSON, while binary
 * frames are only logged as hex via bytesToHex.
 */
package com.mivivio.prime.primeMain;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import com.mivivio.prime.R;
import com.mivivio.prime.launcher.model.DeviceList;

import java.net.URI;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Enum with a single constant; nothing is stored on the instance, so every caller goes through the
 * static methods.
 */
public enum PrimeWebSocket {
  Instance;

  private static final String TAG = "WEB-SOCKET";
  /**
   * The one live client, replaced on each openConnection call, so openConnection and disconnect
   * always act on the same connection.
   */
  private static WebSocketClient sClient;

  public static void openConnection(Context context) {
    // Closing the old client first stops two connections from delivering messages at the same
    // time.
    if (sClient != null) {
      sClient.disconnect();
    }

    String hostname = DeviceList.get(context).getSelectedDeviceHostName();
    String uri = "ws://" + hostname + "/api/websocket/ui";

    sClient = new WebSocketClient(URI.create(uri), new WebSocketClient.Listener() {
      @Override
      public void onConnect() {
        Log.d(TAG, "Connected!");
      }

      @Override
      public void onMessage(String message) {
        Log.d(TAG, String.format("Got string message! %s", message));
        try {
          JSONObject temp = new JSONObject(message);
          // getString throws if "command" is absent, which falls into the catch below, so such
          // messages are ignored.
          if (temp.getString("command").equals("lightning")) {
            JSONObject lightning = temp.getJSONObject("lightning");
            // Each getInt throws if its key is missing or not numeric, so a malformed lightning
            // payload ends in the catch before any sound plays.
            int count = lightning.getInt("count");
            int intensity = lightning.getInt("intensity");
            int on = lightning.getInt("on");
            int off = lightning.getInt("off");

            // A fresh player is created per command, and releasing it on completion frees it once
            // the clip ends.
            MediaPlayer player = MediaPlayer.create(context, R.raw.thunder_03);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
              @Override
              public void onCompletion(MediaPlayer mp) {
                mp.release();
              }
            });
            player.start();
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }

      @Override
      public void onMessage(byte[] data) {
        Log.d(TAG, "Got binary message! %s" + bytesToHex(data));
      }

      @Override
      public void onDisconnect(int code, String reason) {
        Log.d(TAG, String.format("Disconnected! Code: %d Reason: %s", code, reason));
      }

      @Override
      public void onError(Exception error) {
        Log.e(TAG, "Error!", error);
      }
    }, null);

    // Connecting only after sClient is assigned means disconnect() can reach this client even
    // while it is still connecting.
    sClient.connect();
  }

  public static void disconnect() {
    if (sClient != null) {
      sClient.disconnect();
    }
  }

  final protected static char[] hexArray = "0123456789ABCDEF".toCharArray();

  /**
   * Each byte becomes two uppercase hex characters, high nibble first; for example byte 0x0A gives
   * "0A" and byte -1 gives "FF". An empty array yields "".
   */
  public static String bytesToHex(byte[] bytes) {
    char[] hexChars = new char[bytes.length * 2];
    for ( int j = 0; j < bytes.length; j++ ) {
      // Masking with 0xFF turns the signed byte into 0..255, so v >>> 4 and v & 0x0F both index
      // within the 16-entry table.
      int v = bytes[j] & 0xFF;
      hexChars[j * 2] = hexArray[v >>> 4];
      hexChars[j * 2 + 1] = hexArray[v & 0x0F];
    }
    return new String(hexChars);
  }
}
