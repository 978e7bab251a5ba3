/*
 * Turns Android view visibility constants and activity screen orientation constants into readable
 * names for log messages, with each method returning "UNKNOWN" for any value it does not list.
 */
package com.privito.sdk.mraid;

import android.content.pm.ActivityInfo;
import android.support.annotation.NonNull;
import android.view.View;

public final class ViewUtils {

    private ViewUtils() {
    }

    @NonNull
    public static String getVisibilityString(int visibility) {
        String result;
        switch (visibility) {
            case View.VISIBLE:
                result = "VISIBLE";

                break;
            case View.INVISIBLE:
                result = "INVISIBLE";

                break;
            case View.GONE:
                result = "GONE";

                break;
            default:
                result = "UNKNOWN";

                break;
        }

        return result;
    }

    @NonNull
    public static String getOrientationString(int orientation) {
        String result;
        switch (orientation) {
            case ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED:
                result = "UNSPECIFIED";

                break;
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                result = "LANDSCAPE";

                break;
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                result = "PORTRAIT";

                break;
            default:
                result = "UNKNOWN";

                break;
        }

        return result;
    }
}
