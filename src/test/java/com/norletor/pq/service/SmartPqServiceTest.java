/*
 * Exercises SmartPqService end to end under Robolectric: through the binder that onBind returns,
 * through broadcasts handled by the app's receiver, and through app restarts made with onTerminate
 * and onCreate. Panel state is read back by invoking the implementation's private getValuesNative
 * reflectively. System settings are read and written through Settings.System for user -2. Every
 * service is registered in SmartPqServiceStart.services, so the @After hook destroys it before the
 * next test.
 */
package com.norletor.pq.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.norletor.pq.ISmartPqListener;
import com.norletor.pq.ISmartPqService;
import com.norletor.pq.PqControl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/** The jobs, each through the app's own joins, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class SmartPqServiceTest {
    static final int GAMMA = PqControl.GAMMA.index();
    static final int ABC = PqControl.ABC.index();
    static final int BRIGHTNESS = PqControl.BRIGHTNESS.index();
    static final int PRESET = PqControl.PRESET.index();

    final Application app = RuntimeEnvironment.getApplication();
    final ContentResolver resolver = app.getContentResolver();

    @After
    public void destroyServices() {
        SmartPqServiceStart.destroyServices();
    }

    ISmartPqService bind() {
        // onBind is called directly. For an in-process Stub, asInterface returns the stub itself,
        // so calls run synchronously on the test thread.
        ServiceController<SmartPqService> service = Robolectric.buildService(SmartPqService.class).create();
        SmartPqServiceStart.services.add(service);
        return ISmartPqService.Stub.asInterface(service.get().onBind(new Intent()));
    }

    void restart() {
        // Destroys the services before onTerminate, then onCreate runs the app's start code again,
        // so the next bind sees whatever that code loaded.
        SmartPqServiceStart.destroyServices();
        app.onTerminate();
        app.onCreate();
    }

    void broadcast(String action, String control, Integer value) {
        Intent intent = new Intent(action).putExtra("CONTROL", control);
        if (value != null) {
            intent.putExtra("VALUE", value.intValue());
        }
        app.sendBroadcast(intent);
        SmartPqServiceStart.runHost(app);
    }

    /** The value that the panel stand-in holds for control, read as open() reads it. */
    static int panel(int control) throws Exception {
        Method get = ISmartPqServiceImpl.class.getDeclaredMethod("getValuesNative", int[].class, int.class);
        get.setAccessible(true);
        // One (control, value) pair, called statically with a count of 1. The value slot is seeded
        // with Integer.MIN_VALUE, so a control the panel never received reads as unset.
        int[] cells = {control, Integer.MIN_VALUE};
        get.invoke(null, cells, 1);
        return cells[1];
    }

    int setting(String name) {
        // Returns -1 when the setting is absent; -2 is the same user id that the brightness test
        // writes under.
        return Settings.System.getIntForUser(resolver, name, -1, -2);
    }

    static class Listener extends ISmartPqListener.Stub {
        final List<String> events = new ArrayList<>();
        boolean fail;

        @Override
        public void onControlValueChange(int control, int value) {
            // The event is recorded before the possible throw, so a failing listener still shows
            // the event that made it fail.
            events.add(PqControl.withIndex(control).key() + "=" + value);
            if (fail) {
                throw new IllegalStateException("listener failure");
            }
        }

        @Override
        public void onSettingsReset() {
            events.add("reset");
        }
    }

    @Test
    public void appStartPushesTheDefaultPresetToThePanel() throws Exception {
        bind().setControlValue(GAMMA, 2);
        assertEquals(2, panel(GAMMA));
        // Without persist, the restart loses GAMMA 2, and the default preset 0 puts GAMMA back to
        // 1 on the panel.
        restart();
        assertEquals(1, panel(GAMMA));
        assertEquals("test", SmartPqService.getImplementation(app).getDatabase().getId());
    }

    @Test
    public void appStartLoadsTheDatabaseFileOrFallsBack() throws Exception {
        File file = new File(ISmartPqServiceImpl.PQ_FILE_PATH);
        List<File> made = new ArrayList<>();
        // Collects the missing ancestors deepest first, so the finally block can delete them in
        // that order once each is empty.
        for (File dir = file.getParentFile(); !dir.exists(); dir = dir.getParentFile()) {
            made.add(dir);
        }
        file.getParentFile().mkdirs();
        try {
            String good = "{\"id\": \"panel-1\", \"controls\": {\"GAMMA\": {\"min\": 0, \"max\": 4, \"default\": 3}}}";
            // The cases: a valid file loads with its own id. Truncated JSON fails to parse, and
            // the embedded "test" database is used instead. A max of -1 below min 0 parses but
            // fails isSane, so it also falls back.
            for (String[] content : new String[][] {{good, "panel-1"}, {"{\"id\": ", "test"},
                    {good.replace("\"max\": 4", "\"max\": -1"), "test"}}) {
                Files.write(file.toPath(), content[0].getBytes(StandardCharsets.UTF_8));
                restart();
                assertEquals(content[1], SmartPqService.getImplementation(app).getDatabase().getId());
            }
        } finally {
            file.delete();
            made.forEach(File::delete);
        }
    }

    @Test
    public void binderServesVersionControlsAndValues() throws Exception {
        ISmartPqService pq = bind();
        assertEquals(2, pq.getApiVersion());
        assertEquals(4, pq.getControls().size());
        assertEquals(1, pq.getControlValue(GAMMA));
        assertEquals(Integer.MIN_VALUE, pq.getControlValue(99));
    }

    @Test
    public void setControlValueSendsTheValueToThePanel() throws Exception {
        ISmartPqService pq = bind();
        PrintStream out = System.out;
        ByteArrayOutputStream panelLog = new ByteArrayOutputStream();
        // Panel output goes to System.out, so output is captured only around the one call that is
        // checked.
        System.setOut(new PrintStream(panelLog, true));
        try {
            assertTrue(pq.setControlValue(GAMMA, 0));
        } finally {
            System.setOut(out);
        }
        assertEquals(0, pq.getControlValue(GAMMA));
        assertEquals(0, panel(GAMMA));
        // GAMMA 0 selects table index 0, [0, 21, 73, 152, 255]; the log shows its first, middle
        // and last entries.
        assertTrue(panelLog.toString().contains("gamma table of 5 entries: 0 .. 73 .. 255"));
    }

    @Test
    public void setControlValueRefusesOutOfRangeUnknownAndUnchanged() throws Exception {
        ISmartPqService pq = bind();
        // In order: above max 2, below min 0, an unknown index, the same as the current value 1,
        // and PRESET above its max 1. None of them changes GAMMA.
        assertFalse(pq.setControlValue(GAMMA, 3));
        assertFalse(pq.setControlValue(GAMMA, -1));
        assertFalse(pq.setControlValue(99, 1));
        assertFalse(pq.setControlValue(GAMMA, 1));
        assertFalse(pq.setControlValue(PRESET, 5));
        assertEquals(1, pq.getControlValue(GAMMA));
    }

    @Test
    public void presetAppliesItsValues() throws Exception {
        ISmartPqService pq = bind();
        // Preset 0 sets GAMMA 1, the default, so it counts as active at start. Selecting preset 1
        // writes its GAMMA 2 to both the value and the panel.
        assertTrue(pq.isPresetActive(0));
        assertTrue(pq.setControlValue(PRESET, 1));
        assertEquals(2, pq.getControlValue(GAMMA));
        assertEquals(2, panel(GAMMA));
        assertTrue(pq.isPresetActive(1));
        assertFalse(pq.isPresetActive(0));
    }

    @Test
    public void abcSetsBrightnessModeAndBrightnessForcesAbcOff() throws Exception {
        ISmartPqService pq = bind();
        assertTrue(pq.setControlValue(ABC, 1));
        assertEquals(1, setting(Settings.System.SCREEN_BRIGHTNESS_MODE));
        assertTrue(pq.setControlValue(BRIGHTNESS, 80));
        // 80 on the 0..100 control becomes 204 on the 0..255 setting (80 * 255 / 100 = 204).
        // Setting brightness also turns off both ABC and the brightness mode.
        assertEquals(204, setting(Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(0, pq.getControlValue(ABC));
        assertEquals(0, setting(Settings.System.SCREEN_BRIGHTNESS_MODE));
    }

    @Test
    public void listenersAreToldOfChangesAndResetsUntilRemoved() throws Exception {
        ISmartPqService pq = bind();
        Listener listener = new Listener();
        pq.addListener(listener);
        pq.setControlValue(PRESET, 1);
        pq.reset();
        pq.removeListener(listener);
        pq.setControlValue(GAMMA, 0);
        // Selecting a preset reports PRESET before the values it sets. reset reports each restored
        // value and then onSettingsReset. After removal, GAMMA=0 is not recorded.
        assertEquals(List.of("PRESET=1", "GAMMA=2", "PRESET=0", "GAMMA=1", "reset"), listener.events);
    }

    @Test
    public void aThrowingListenerIsDropped() throws Exception {
        ISmartPqService pq = bind();
        Listener listener = new Listener();
        listener.fail = true;
        pq.addListener(listener);
        pq.setControlValue(PRESET, 1);
        pq.setControlValue(GAMMA, 0);
        // The throw on PRESET=1 drops the listener at once, so not even the GAMMA=2 from the same
        // preset change is delivered.
        assertEquals(List.of("PRESET=1"), listener.events);
    }

    @Test
    public void persistedSettingsAreRestoredOnTheNextStart() throws Exception {
        ISmartPqService pq = bind();
        pq.setControlValue(PRESET, 1);
        pq.persist();
        restart();
        assertEquals(1, (pq = bind()).getControlValue(PRESET));
        assertEquals(2, pq.getControlValue(GAMMA));
        // A value set after choosing a preset is persisted and restored alongside it: after the
        // restart, GAMMA is 0 on the panel while PRESET stays 1.
        pq.setControlValue(GAMMA, 0);
        pq.persist();
        restart();
        assertEquals(0, (pq = bind()).getControlValue(GAMMA));
        assertEquals(0, panel(GAMMA));
        assertEquals(1, pq.getControlValue(PRESET));
    }

    @Test
    public void sanitizeClampsValuesIntoTheirBounds() throws Exception {
        // Writes the persisted file directly with GAMMA 7, past the test database's max and upper
        // bound of 2.
        Files.write(new File(app.getFilesDir(), ISmartPqServiceImpl.PERSIST_FILE_NAME).toPath(),
                "{\"index\": 0, \"values\": {\"GAMMA\": 7}}".getBytes(StandardCharsets.UTF_8));
        restart();
        ISmartPqService pq = bind();
        assertFalse(pq.areSettingsSane());
        // sanitize clamps 7 to the upper bound 2 and returns true because it changed something;
        // the second call finds nothing to change and returns false.
        assertTrue(pq.sanitize());
        assertEquals(2, pq.getControlValue(GAMMA));
        assertEquals(2, panel(GAMMA));
        assertTrue(pq.areSettingsSane());
        assertFalse(pq.sanitize());
    }

    @Test
    public void resetRestoresDefaultsAndPersistsThem() throws Exception {
        ISmartPqService pq = bind();
        pq.setControlValue(PRESET, 1);
        pq.setControlValue(BRIGHTNESS, 80);
        pq.performReset();
        assertEquals("BRIGHTNESS=50, ABC=0, GAMMA=1, PRESET=0", pq.dump());
        // Default brightness 50 maps to 128 (50 * 255 / 100 = 127.5, rounded up).
        assertEquals(128, setting(Settings.System.SCREEN_BRIGHTNESS));
        assertTrue(new File(app.getFilesDir(), ISmartPqServiceImpl.PERSIST_FILE_NAME).exists());
    }

    @Test
    public void intentsReachTheServiceThroughTheReceiver() throws Exception {
        broadcast("com.norletor.pq.service.SET", "GAMMA", 2);
        assertEquals(2, panel(GAMMA));
        // SET without VALUE returns GAMMA from 2 to its default 1.
        broadcast("com.norletor.pq.service.SET", "GAMMA", null);
        assertEquals(1, panel(GAMMA));
        broadcast("com.norletor.pq.SET.GLOBAL.DIMMING", null, null);
        broadcast("com.norletor.pq.service.SET", "PRESET", 1);
        broadcast("com.norletor.pq.service.ROOMCONTROL", null, null);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The ROOMCONTROL reply is the last broadcast recorded, and its DATA extra uses the same
        // format as dump().
        Intent reply = sent.get(sent.size() - 1);
        assertEquals("com.norletor.roomcontrol.PQ", reply.getAction());
        assertEquals("BRIGHTNESS=50, ABC=0, GAMMA=2, PRESET=1", reply.getStringExtra("com.norletor.roomcontrol.DATA"));
        broadcast("com.norletor.pq.service.RESET", null, null);
        broadcast("com.norletor.pq.service.DUMP", null, null);
        assertTrue(ShadowLog.getLogsForTag("SmartPqService").stream()
                .anyMatch(log -> log.msg.equals("dump: BRIGHTNESS=50, ABC=0, GAMMA=1, PRESET=0")));
    }

    @Test
    public void rewriteSendsEachValueAgainUnlessAlreadyRewritten() throws Exception {
        Listener listener = new Listener();
        bind().addListener(listener);
        // CONTROL holds a comma-separated list. The second REWRITE of GAMMA sends nothing because
        // GAMMA is already rewritten, and the SET in between makes the last REWRITE send GAMMA=2
        // again.
        broadcast("com.norletor.pq.service.REWRITE", "GAMMA,ABC", null);
        broadcast("com.norletor.pq.service.REWRITE", "GAMMA", null);
        broadcast("com.norletor.pq.service.SET", "GAMMA", 2);
        broadcast("com.norletor.pq.service.REWRITE", "GAMMA", null);
        assertEquals(List.of("GAMMA=1", "ABC=0", "GAMMA=2", "GAMMA=2"), listener.events);
    }

    @Test
    public void brightnessChangedByAnotherAppUpdatesBrightnessAndAbc() throws Exception {
        ISmartPqService pq = bind();
        Listener listener = new Listener();
        pq.addListener(listener);
        // 204 on the 0..255 setting maps back to 80. idle lets the service's content observer run
        // before the assertions.
        Settings.System.putIntForUser(resolver, Settings.System.SCREEN_BRIGHTNESS, 204, -2);
        Settings.System.putIntForUser(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, 1, -2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(80, pq.getControlValue(BRIGHTNESS));
        assertEquals(1, pq.getControlValue(ABC));
        assertTrue(listener.events.containsAll(List.of("BRIGHTNESS=80", "ABC=1")));
    }

    @Test
    public void terminateClosesTheServiceAndStopsWatchingSettings() throws Exception {
        ISmartPqServiceImpl impl = SmartPqService.getImplementation(app);
        impl.open(app);
        app.onTerminate();
        // After open and then onTerminate, the implementation has dropped its database, refuses
        // writes, and has unregistered its SCREEN_BRIGHTNESS observer.
        assertNull(impl.getDatabase());
        assertFalse(impl.setControlValue(GAMMA, 2));
        assertTrue(shadowOf(resolver).getContentObservers(Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS)).isEmpty());
    }
}
