package com.c2.comm.model.changeLog;

import com.c2.comm.utilities.List;

/**
 * The changes of one firmware version, and the alerts a user should read before installing it.
 */
public class ChangeItem {
    public String version = "";
    public List<ChangeText> changes = new List<>();
    public List<ChangeText> alerts = new List<>();

    public String changeText() {
        return join(changes);
    }

    public String alertText() {
        return join(alerts);
    }

    private static String join(List<ChangeText> lines) {
        StringBuilder builder = new StringBuilder();
        for (ChangeText line : lines) {
            if (builder.length() > 0) {
                builder.append('\n');
            }
            builder.append("\u2022 ").append(line.text);
        }
        return builder.toString();
    }
}
