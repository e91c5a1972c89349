package com.lorvedex.tembangkenanganterbaru;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/**
 * Base of the screen tests: starts the screen from its launcher with AudioService bound to it,
 * and drives it as a person does (clicks, options and context menus), handing the intents it
 * starts on to their services.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest<A extends Activity> {
    protected static final String P = "com.lorvedex.tembangkenanganterbaru.";
    protected final Application app = RuntimeEnvironment.getApplication();
    protected final ScreenTestSupport support = new ScreenTestSupport();
    private final Class<A> screenClass;
    protected AudioService service;
    protected ActivityController<A> controller;
    protected A screen;

    protected ScreenTest(Class<A> screenClass) {
        this.screenClass = screenClass;
    }

    @Before
    public void setUp() throws Exception {
        support.registerAssets(screenClass.getSimpleName(), 5000);
        service = support.bind(AudioService.class, P + "audio.action.START");
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        support.close();
    }

    void launch(Intent extras) throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, screenClass).putExtras(extras);
        controller = Robolectric.buildActivity(screenClass, launcher).setup();
        screen = controller.get();
        support.handStartedIntents();
    }

    void launch() throws Exception {
        launch(new Intent());
    }

    <T extends View> T view(int id) {
        return screen.findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    boolean shows(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    View row(int index) {
        return ((RecyclerView) view(R.id.recycler)).getChildAt(index);
    }

    int rows() {
        return ((RecyclerView) view(R.id.recycler)).getChildCount();
    }

    String rowTitle(int index) {
        return ((TextView) row(index).findViewById(R.id.row_title)).getText().toString();
    }

    void click(int id) throws Exception {
        view(id).performClick();
        support.handStartedIntents();
    }

    void playRow(int index) throws Exception {
        row(index).performClick();
        support.handStartedIntents();
    }

    void menu(int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        support.handStartedIntents();
    }

    /** The row's context menu as the screen builds it, and the entry with this title chosen. */
    void contextMenu(int index, int titleRes) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(titleRes))) {
                screen.onContextItemSelected(menu.getItem(i));
                support.idle();
                return;
            }
        }
        throw new AssertionError("no entry " + screen.getString(titleRes));
    }

    /** A context handler the menu does not offer (groups 11, 12, 19), invoked for a row. */
    void invoke(int group, int index) {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        assertTrue(screen.onContextItemSelected(item));
    }

    Intent nextStarted() {
        return shadowOf(app).getNextStartedService();
    }

    /** The preferences all screens keep their shuffle and repeat modes in. */
    SharedPreferences modes() {
        return app.getSharedPreferences(P + "AudioActivity", 0);
    }

    /** Whether the app may write system settings, the first step of setting a sound. */
    void writeSettings(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }
}
