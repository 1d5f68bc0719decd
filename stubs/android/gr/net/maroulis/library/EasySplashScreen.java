// Stand-in for EasySplashScreen (gr.net.maroulis.library, not served): builds the splash view the
// callers show, a background with header text, a centred logo between two texts, and footer text.
package gr.net.maroulis.library;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class EasySplashScreen {
    private final Context context;
    private boolean fullScreen;
    private int backgroundResource;
    private int logo;
    private String headerText;
    private String footerText;
    private String beforeLogoText;
    private String afterLogoText;

    public EasySplashScreen(Context context) {
        this.context = context;
    }

    public EasySplashScreen withFullScreen() {
        fullScreen = true;
        return this;
    }

    public EasySplashScreen withBackgroundResource(int resource) {
        backgroundResource = resource;
        return this;
    }

    public EasySplashScreen withLogo(int logo) {
        this.logo = logo;
        return this;
    }

    public EasySplashScreen withHeaderText(String text) {
        headerText = text;
        return this;
    }

    public EasySplashScreen withFooterText(String text) {
        footerText = text;
        return this;
    }

    public EasySplashScreen withBeforeLogoText(String text) {
        beforeLogoText = text;
        return this;
    }

    public EasySplashScreen withAfterLogoText(String text) {
        afterLogoText = text;
        return this;
    }

    /**
     * Only the view is built here, unlike the library, whose create also starts a timer that later
     * opens the target activity, so nothing happens after the splash is shown.
     */
    public View create() {
        if (fullScreen && context instanceof Activity) {
            ((Activity) context).getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        RelativeLayout root = new RelativeLayout(context);
        root.setId(idOf("splash_wrapper_rl", View.generateViewId()));
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        if (backgroundResource != 0) root.setBackgroundResource(backgroundResource);

        ImageView logoView = new ImageView(context);
        logoView.setId(idOf("logo", View.generateViewId()));
        if (logo != 0) logoView.setImageResource(logo);
        RelativeLayout.LayoutParams logoParams = wrap();
        logoParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        root.addView(logoView, logoParams);

        RelativeLayout.LayoutParams headerParams = wideText();
        headerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        root.addView(text("header_tv", headerText, 24), headerParams);

        RelativeLayout.LayoutParams beforeParams = wideText();
        beforeParams.addRule(RelativeLayout.ABOVE, logoView.getId());
        root.addView(text("before_logo_tv", beforeLogoText, 18), beforeParams);

        RelativeLayout.LayoutParams afterParams = wideText();
        afterParams.addRule(RelativeLayout.BELOW, logoView.getId());
        root.addView(text("after_logo_tv", afterLogoText, 18), afterParams);

        RelativeLayout.LayoutParams footerParams = wideText();
        footerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        root.addView(text("footer_tv", footerText, 16), footerParams);
        return root;
    }

    // The library's views carry its own ids; here they take the app's ids of the same names
    private int idOf(String name, int fallback) {
        int id = context.getResources().getIdentifier(name, "id", context.getPackageName());
        return id != 0 ? id : fallback;
    }

    private TextView text(String idName, String value, int sizeSp) {
        TextView view = new TextView(context);
        view.setId(idOf(idName, View.generateViewId()));
        view.setGravity(Gravity.CENTER);
        view.setTextSize(sizeSp);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        if (value != null) view.setText(value);
        return view;
    }

    private static RelativeLayout.LayoutParams wrap() {
        return new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private static RelativeLayout.LayoutParams wideText() {
        return new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
