/* Stand-in, not the SDK: see ../library/Instabug.java. Feature-request settings are taken and kept nowhere. */
package com.instabug.featuresrequest;

import com.instabug.library.Feature;

public class FeatureRequests {

    public static void setEmailFieldRequired(boolean required) {
    }

    public static void setState(Feature.State state) {
    }
}
