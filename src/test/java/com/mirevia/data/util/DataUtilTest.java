/*
 * Checks the plugin registry, saved values, log gating and the launch-URL toast. RecordingPlugin
 * logs each callback as text, so a whole call sequence can be compared with one list. PluginHandle
 * and AllowLog are shared singletons, so tearDown resets both after every test to keep tests
 * independent.
 */
package com.mirevia.data.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.mirevia.data.callback.PluginCallBack;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataUtilTest {

    /** Records each event it gets as "name(args)". */
    static class RecordingPlugin implements PluginCallBack {
        final List<String> events = new ArrayList<>();

        public void init(boolean isHeroActions) { events.add("init(" + isHeroActions + ")"); }
        public void onLogin(String userId, String action) { events.add("onLogin(" + userId + "," + action + ")"); }
        public void onLogout() { events.add("onLogout()"); }
        public void onTrack(String eventName) { events.add("onTrack(" + eventName + ")"); }
        public void onUsed(String eventName, String info) { events.add("onUsed(" + eventName + "," + info + ")"); }
        public void setOAID(String oaid) { events.add("setOAID(" + oaid + ")"); }
        public void setGaid(String gaid) { events.add("setGaid(" + gaid + ")"); }
        public void logUploadSuccess(boolean isStart) { events.add("logUploadSuccess(" + isStart + ")"); }
    }

    /**
     * The same instance in every test, so plugins left registered would receive later tests'
     * events.
     */
    private final PluginHandle handle = PluginHandle.getInstance();

    @After
    public void tearDown() {
        // Also turns logging back off, which logWritesOnlyWhileAllowed relies on for its first
        // check.
        handle.removeAllPluginCallback();
        AllowLog.getInstance().setAllowLog(false);
    }

    @Test
    public void everyRegisteredPluginGetsEveryEvent() {
        RecordingPlugin first = new RecordingPlugin();
        RecordingPlugin second = new RecordingPlugin();
        handle.setPluginCallback("first", first);
        handle.setPluginCallback("second", second);

        handle.pluginInit(true);
        handle.pluginOnLogin("u1", "login");
        handle.pluginOnLogout();
        handle.pluginOnTrack("level_up");
        handle.pluginOnUsed("coin", "5");
        handle.pluginSetOAID("oaid-1");
        handle.pluginSetGaid("gaid-1");
        // pluginFirstLogUploadSuccess arrives at the plugin as logUploadSuccess.
        handle.pluginFirstLogUploadSuccess(false);

        List<String> expected = List.of("init(true)", "onLogin(u1,login)", "onLogout()", "onTrack(level_up)",
                "onUsed(coin,5)", "setOAID(oaid-1)", "setGaid(gaid-1)", "logUploadSuccess(false)");
        // Both plugins get the full sequence in call order, with arguments unchanged.
        assertEquals(expected, first.events);
        assertEquals(expected, second.events);
    }

    @Test
    public void registryReplacesRemovesAndIgnoresNull() {
        RecordingPlugin old = new RecordingPlugin();
        RecordingPlugin replacement = new RecordingPlugin();
        RecordingPlugin other = new RecordingPlugin();
        handle.setPluginCallback("p", old);
        // Registering under an existing key replaces it; the old plugin never gets an event.
        handle.setPluginCallback("p", replacement);
        handle.setPluginCallback("other", other);
        // A null plugin registered under a key causes no failure when events are sent.
        handle.setPluginCallback("none", null);

        handle.pluginOnLogout();
        // Removal is by key, so "other" misses onTrack(a) while "p" still gets it.
        handle.removePluginCallback("other");
        handle.pluginOnTrack("a");
        handle.removeAllPluginCallback();
        handle.pluginOnTrack("b");

        assertEquals(List.of(), old.events);
        assertEquals(List.of("onLogout()", "onTrack(a)"), replacement.events);
        assertEquals(List.of("onLogout()"), other.events);
    }

    @Test
    public void savedValuesComeBackOnlyAfterInit() {
        SaveData saveData = new SaveData();
        // Before init, the save is dropped and reading returns null.
        saveData.saveData(saveData.gaid, "early");
        assertNull(saveData.getData(saveData.gaid));

        // An ordinary Activity is enough for init.
        saveData.init(Robolectric.buildActivity(Activity.class).setup().get());
        saveData.saveData(saveData.gaid, "gaid-1");

        assertEquals("gaid-1", saveData.getData(saveData.gaid));
        // A key never saved reads as null.
        assertNull(saveData.getData(saveData.oaid));
    }

    @Test
    public void logWritesOnlyWhileAllowed() {
        // With logging off, nothing containing "hidden" reaches the log.
        MLog.error("hidden", "1");
        assertTrue(ShadowLog.getLogs().stream().noneMatch(item -> item.msg.contains("hidden")));

        AllowLog.getInstance().setAllowLog(true);
        MLog.error("shown", "1");
        MLog.info("shown", "2");
        MLog.success("shown", "3");

        // error, info and success each write one line, such as "shown1", so three lines start with
        // "shown".
        assertEquals(3, ShadowLog.getLogs().stream().filter(item -> item.msg.startsWith("shown")).count());
    }

    @Test
    public void toastShowsLaunchUrlOrNull() {
        Intent withData = new Intent(Intent.ACTION_VIEW, Uri.parse("game://open?id=7"));
        // The toast reads "URL: " followed by the launch intent's data string.
        HeroBDCURLEnable.init(Robolectric.buildActivity(Activity.class, withData).setup().get());
        assertEquals("URL: game://open?id=7", ShadowToast.getTextOfLatestToast());

        // With no data in the intent, the toast ends in the text "null".
        HeroBDCURLEnable.init(Robolectric.buildActivity(Activity.class).setup().get());
        assertEquals("URL: null", ShadowToast.getTextOfLatestToast());
    }
}
