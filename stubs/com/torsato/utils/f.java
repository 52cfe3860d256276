/*
 * Keeps one shared instance whose flags come from h, M, J and K. u needs h to have been called, a
 * non-empty address list and a non-empty api name. Opening an entrance starts ACTION_VIEW on the
 * first address, "/", the name and an optional "?" query, then marks the name so v turns false.
 * The float view is a TextView rebuilt at each i call, and the dialog only closes. N starts a
 * plain-text chooser and calls the listener at once.
 */
package com.torsato.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ultrasdk.bean.ShareInfo;
import com.ultrasdk.listener.IShareListener;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the core of the Bloc SDK, a closed binary of its maker that can't be had. It keeps
 * the members that BlocSdk calls: one plain float view, a plain bind-phone dialog, and entrances
 * that open the first server address + "/" + apiName in a view intent.
 */
public class f {

    private static final f INSTANCE = new f();

    private boolean initialized;
    private String[] serverUrls;
    private boolean debug;
    private boolean forbidFloat;
    private TextView floatView;
    private AlertDialog bindPhoneDialog;
    private final Set<String> openedEntrances = new HashSet<>();

    public static f c() {
        return INSTANCE;
    }

    public void h(Activity activity) {
        initialized = true;
    }

    public void M(String[] addresses) {
        serverUrls = addresses;
    }

    public String[] e() {
        return serverUrls;
    }

    public void J(boolean debug) {
        this.debug = debug;
    }

    public boolean b() {
        return debug;
    }

    public void K(boolean forbid) {
        forbidFloat = forbid;
    }

    public void i(Activity activity, String type, int x, int y, int direction) {
        activity.runOnUiThread(() -> {
            if (!initialized || forbidFloat) {
                return;
            }
            if (floatView != null && floatView.getParent() != null) {
                ((ViewGroup) floatView.getParent()).removeView(floatView);
            }
            floatView = new TextView(activity);
            floatView.setText(type);
            floatView.setTextColor(Color.WHITE);
            floatView.setBackgroundColor(Color.rgb(0x21, 0x5f, 0xb0));
            floatView.setX(x);
            floatView.setY(y);
            ViewGroup content = activity.findViewById(android.R.id.content);
            content.addView(floatView, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        });
    }

    public void T(Activity activity) {
        activity.runOnUiThread(() -> {
            if (floatView != null && !forbidFloat) {
                floatView.setVisibility(TextView.VISIBLE);
            }
        });
    }

    public void g(Activity activity) {
        activity.runOnUiThread(() -> {
            if (floatView != null) {
                floatView.setVisibility(TextView.GONE);
            }
        });
    }

    public void P(Activity activity) {
        activity.runOnUiThread(() -> {
            bindPhoneDialog = new AlertDialog.Builder(activity)
                    .setTitle("Bind phone")
                    .setNegativeButton("Close", null)
                    .show();
        });
    }

    public void f(Activity activity) {
        activity.runOnUiThread(() -> {
            if (bindPhoneDialog != null) {
                bindPhoneDialog.dismiss();
            }
        });
    }

    public boolean u(Context context, String apiName) {
        return initialized && serverUrls != null && serverUrls.length > 0 && !TextUtils.isEmpty(apiName);
    }

    public boolean v(Context context, String apiName) {
        return u(context, apiName) && !openedEntrances.contains(apiName);
    }

    public void R(Activity activity, String apiName) {
        open(activity, apiName, "");
    }

    public void S(Activity activity, String apiName, String extras) {
        open(activity, apiName, "?" + extras);
    }

    private void open(Activity activity, String apiName, String query) {
        if (u(activity, apiName)) {
            openedEntrances.add(apiName);
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(serverUrls[0] + "/" + apiName + query)));
        }
    }

    public void Q(Activity activity) {
        R(activity, "club");
    }

    public void c0(Activity activity) {
        R(activity, "strategy");
    }

    public void O(Activity activity) {
        R(activity, "activity");
    }

    public void W(Activity activity) {
        R(activity, "pray");
    }

    public void U(Activity activity) {
        R(activity, "match");
    }

    public void b0(Activity activity) {
        R(activity, "shop");
    }

    public void V(Activity activity) {
        R(activity, "minGame");
    }

    public void a0(Activity activity) {
        R(activity, "pullNew");
    }

    public void X(Activity activity) {
        R(activity, "produceAward");
    }

    public void Y(Activity activity) {
        R(activity, "produceForum");
    }

    public void Z(Activity activity) {
        R(activity, "produceZone");
    }

    public boolean w(Activity activity) {
        return u(activity, "strategy");
    }

    public boolean j(Activity activity) {
        return u(activity, "activity");
    }

    public boolean m(Activity activity) {
        return u(activity, "match");
    }

    public boolean n(Activity activity) {
        return u(activity, "minGame");
    }

    public boolean s(Activity activity) {
        return u(activity, "pullNew");
    }

    public boolean p(Activity activity) {
        return u(activity, "produceAward");
    }

    public boolean q(Activity activity) {
        return u(activity, "produceForum");
    }

    public boolean r(Activity activity) {
        return u(activity, "produceZone");
    }

    public void N(Activity activity, ShareInfo shareInfo, boolean isScreenShot, int sharePoint,
                  IShareListener listener) {
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TITLE, shareInfo.getTitle())
                .putExtra(Intent.EXTRA_TEXT, shareInfo.getText());
        activity.startActivity(Intent.createChooser(send, shareInfo.getTitle()));
        listener.onShared(sharePoint);
    }
}
