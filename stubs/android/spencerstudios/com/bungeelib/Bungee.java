// Stand-in for the Bungee activity-transition library (not served): each call sets the window
// animation of the activity that is starting or finishing, with the platform's own animations.
package spencerstudios.com.bungeelib;

import android.app.Activity;
import android.content.Context;

public final class Bungee {
    private Bungee() {
    }

    private static void animate(Context context, int enter, int exit) {
        if (context instanceof Activity) ((Activity) context).overridePendingTransition(enter, exit);
    }

    public static void fade(Context context) {
        animate(context, android.R.anim.fade_in, android.R.anim.fade_out);
    }

    public static void slideLeft(Context context) {
        animate(context, android.R.anim.slide_in_left, android.R.anim.fade_out);
    }

    public static void slideRight(Context context) {
        animate(context, android.R.anim.fade_in, android.R.anim.slide_out_right);
    }
}
