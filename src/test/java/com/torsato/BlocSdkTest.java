/*
 * Drives BlocSdk against the f stub under Robolectric. It checks that the float view lands at the
 * given position and obeys the forbid flag. It also checks the bind-phone dialog, that entrances
 * open a view intent only once a server address is set, and that sharing wraps a text intent in a
 * chooser. BlocSdk is a singleton that setUp initialises on a fresh activity each test.
 */
package com.torsato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ultrasdk.bean.ShareInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BlocSdkTest {
    /**
     * The singleton keeps its state between tests. tearDown clears only the server address and the
     * forbid flag, so entrances already opened stay opened.
     */
    private final BlocSdk sdk = BlocSdk.getInstance();
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        sdk.initBlocSdk(activity);
    }

    @After
    public void tearDown() {
        // Null makes u fail again, so later tests start with no address.
        sdk.setServerUrl(null);
        sdk.setIsForbidFloat(false);
    }

    private TextView floatView() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Assumes the float view was the last child added to the content frame.
        return (TextView) content.getChildAt(content.getChildCount() - 1);
    }

    private String nextViewUrl() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Returns null when nothing was started; otherwise the action and the data URI, joined by
        // a space.
        return intent == null ? null : intent.getAction() + " " + intent.getDataString();
    }

    @Test
    public void floatViewShowsAtPlaceHidesAndStaysHiddenWhileForbidden() {
        // Tests run on the main thread, so runOnUiThread runs the body at once and the view exists
        // when it is read.
        sdk.initFloatView(activity, "phone", 40, 120, 0);
        TextView view = floatView();
        assertEquals("phone", view.getText().toString());
        assertEquals(40f, view.getX(), 0f);
        assertEquals(120f, view.getY(), 0f);
        assertEquals(View.VISIBLE, view.getVisibility());

        sdk.hideFloatView(activity);
        assertEquals(View.GONE, view.getVisibility());
        // Showing while forbidden leaves the view hidden; once the flag is cleared, show works
        // again.
        sdk.setIsForbidFloat(true);
        sdk.showFloatView(activity);
        assertEquals(View.GONE, view.getVisibility());
        sdk.setIsForbidFloat(false);
        sdk.showFloatView(activity);
        assertEquals(View.VISIBLE, view.getVisibility());
    }

    @Test
    public void bindPhoneDialogShowsAndIsDismissed() {
        sdk.showBindPhoneFloat(activity);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Bind phone", shadowOf(dialog).getTitle().toString());

        sdk.hideBindPhoneFloat(activity);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void entranceOpensOnlyWithServerAddressAndClearsRedDot() {
        // With no server address, the entrance is not shown and opening it starts nothing.
        assertFalse(sdk.isShowEntrance(activity, "news"));
        sdk.showEntrance(activity, "news");
        assertNull(nextViewUrl());

        // Only the first address is ever used.
        sdk.setServerUrl(new String[] {"https://bloc.test", "https://backup.test"});
        assertTrue(sdk.isShowEntrance(activity, "news"));
        // An empty api name is never shown, even with an address set.
        assertFalse(sdk.isShowEntrance(activity, ""));
        // The red dot shows until the entrance is first opened.
        assertTrue(sdk.isShowRedPot(activity, "news"));

        sdk.showEntrance(activity, "news", "tab=2");
        // The extras follow a "?", and opening the entrance marks it, which clears its red dot.
        assertEquals(Intent.ACTION_VIEW + " https://bloc.test/news?tab=2", nextViewUrl());
        assertFalse(sdk.isShowRedPot(activity, "news"));
    }

    @Test
    public void pageOpensItsUrlAndAvailabilityFollowsServerAddress() {
        assertFalse(sdk.isStrategyAvailable(activity));
        sdk.setServerUrl(new String[] {"https://bloc.test"});
        assertTrue(sdk.isStrategyAvailable(activity));

        sdk.showStrategy(activity);
        assertEquals(Intent.ACTION_VIEW + " https://bloc.test/strategy", nextViewUrl());
    }

    @Test
    public void shareStartsChooserWithTitleAndTextAndTellsListener() {
        List<Integer> shared = new ArrayList<>();
        // The listener gets the share point (3) straight back, without waiting for the chooser.
        sdk.share(activity, new ShareInfo("Title", "Come play"), false, 3, shared::add);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser carries the ACTION_SEND intent in EXTRA_INTENT, and the title and text
        // travel on that inner intent.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Title", send.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("Come play", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(List.of(3), shared);
    }
}
