package br.com.talvenix.sc300dconfig;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the phone as a user has it (Bluetooth on, location granted), stand-in
 * sensors in range, and the user's gestures on the two screens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {
    static final String MAC1 = "00:80:25:00:00:01";
    static final String MAC2 = "00:80:25:00:00:02";
    static final String OTHER = "00:11:22:33:44:55";

    SensorStandIn sensor1, sensor2;
    ActivityController<ChooseSensorActivity> chooserController;
    ChooseSensorActivity chooser;

    @Before
    public void phone() {
        // a new process: the app's statics start empty
        newProcess();
        RadioStandIn.clear();
        sensor1 = RadioStandIn.putInRange(new SensorStandIn(MAC1, "SC300D_01"));
        sensor2 = RadioStandIn.putInRange(new SensorStandIn(MAC2, "SC300D_02"));
        RadioStandIn.putInRange(OTHER, "Headset");
        adapter(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void closeLinks() {
        ChooseSensorActivity.releaseMyDataInstance();
    }

    static void newProcess() {
        ReflectionHelpers.setStaticField(ChooseSensorActivity.class, "lookForDevice", null);
        ReflectionHelpers.setStaticField(ChooseSensorActivity.class, "mode", 0);
        ReflectionHelpers.setStaticField(DeviceGroupsDB.class, "instance", null);
    }

    static void adapter(boolean on) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
    }

    static BluetoothAdapter adapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    static void pass(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets the app's and the sensor's threads, and the clock, run until the condition holds. */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            pass(10);
            if (condition.getAsBoolean())
                return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Opens the list screen and lets the first discovery find the sensors. */
    ChooseSensorActivity openChooser() {
        chooserController = Robolectric.buildActivity(ChooseSensorActivity.class).setup();
        chooser = chooserController.get();
        pass(2000);
        return chooser;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    ListView list() {
        return chooser.findViewById(R.id.list_discovered);
    }

    View row(int position) {
        return list().getAdapter().getView(position, null, list());
    }

    void tapRow(int position) {
        shadowOf(list()).performItemClick(position);
        idle();
    }

    void menu(int id) {
        shadowOf(chooser).clickMenuItem(id);
        idle();
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Types into the dialog's text field and presses a button. */
    static void answer(String typed, int button) {
        AlertDialog dialog = dialog();
        if (typed != null)
            ((EditText) shadowOf(dialog).getView()).setText(typed);
        dialog.getButton(button).performClick();
        idle();
    }

    /** The last intent started for a result with that action, as the system receives it. */
    static ShadowActivity.IntentForResult started(Activity activity, String action) {
        ShadowActivity.IntentForResult request;
        while ((request = shadowOf(activity).getNextStartedActivityForResult()) != null)
            if (action.equals(request.intent.getAction()))
                return request;
        return null;
    }

    /** The system's enable prompt, answered Yes: Bluetooth comes on. */
    static void acceptEnablePrompt(Activity activity) {
        ShadowActivity.IntentForResult prompt = started(activity, BluetoothAdapter.ACTION_REQUEST_ENABLE);
        assertTrue("no enable prompt", prompt != null);
        adapter(true);
        shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK, null);
    }

    /** Taps a sensor row in connect mode and opens the sensor screen with the intent it sent. */
    ActivityController<MainActivity> connectTo(int row) {
        tapRow(row);
        Intent intent = shadowOf(chooser).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Back from the sensor screen with its result. */
    void back(MainActivity screen) {
        shadowOf(chooser).receiveResult(new Intent(chooser, MainActivity.class),
                shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
    }

    static DeviceItem stored(String group, String mac) {
        DeviceGroup dg = DeviceGroupsDB.getInstance().getGroup(group);
        int index = dg.getIndex(mac);
        return index < 0 ? null : dg.get(index);
    }
}
