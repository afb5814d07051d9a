package br.com.talvenix.sc300dconfig;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends Host {

    static final int PROTOCOL_1 = 0x00000100;

    ActivityController<MainActivity> controller;
    MainActivity screen;

    /**
     * Opens sensor 1's screen from the list screen and waits for its first status report; as on a
     * phone, the screen is drawn before the link is up.
     */
    private MainActivity open() {
        // Holding the connect lets the screen be created and drawn before the link comes up; 100
        // ms of looper time pass first.
        sensor1.holdConnect = true;
        openChooser();
        controller = connectTo(0);
        screen = controller.get();
        pass(100);
        sensor1.holdConnect = false;
        sensor1.releaseConnect();
        await(() -> screen.getTitle().toString().endsWith(" connected") && reported(5));
        return screen;
    }

    /**
     * Item numbers follow reportedValue's list, where 5 is status; state 3 is STATE_CONNECTED in
     * BluetoothCommService.
     */
    private boolean reported(int item) {
        return screen.mdata.cachedData[item] == reportedValue(item) && screen.mdata.blueToothState == 3;
    }

    /**
     * The order the test expects in cachedData: version, current, zero, span, water, status,
     * temperature, filter.
     */
    private int reportedValue(int item) {
        int[] values = {sensor1.version, sensor1.current, sensor1.zero, sensor1.span, sensor1.water,
                sensor1.status, sensor1.temperature, sensor1.filter};
        return values[item];
    }

    private boolean checked(int id) {
        return ((CheckBox) screen.findViewById(id)).isChecked();
    }

    private boolean enabled(int id) {
        return screen.findViewById(id).isEnabled();
    }

    private String title() {
        return screen.getTitle().toString();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void connectShowsTheSensorFilesItAndPollsIt() {
        sensor1.current = 200000;
        sensor1.holdConnect = true;
        openChooser();
        controller = connectTo(0);
        screen = controller.get();
        // While the connect is held the title reads connecting. After release it names the sensor
        // by the tag's end, so SC300D_01 gives SC300D cfg 01 connected.
        assertEquals("SC300D cfg connecting...", title());
        sensor1.releaseConnect();
        await(() -> title().equals("SC300D cfg 01 connected"));
        assertEquals("Connected to SC300D_01", ShadowToast.getTextOfLatestToast());
        // Connecting stores the tag and counts one connection for the device in *.
        assertEquals("SC300D_01", stored("*", MAC1).tag);
        assertEquals(1, stored("*", MAC1).connections);
        await(() -> text(screen, R.id.textViewCurrValue).equals("200000"));
        sensor1.current = 210000;
        await(() -> text(screen, R.id.textViewCurrValue).equals("210000"));
    }

    @Test
    public void liveValuesAreShownOnBarsLabelsAndMarks() {
        sensor1.version = 0x00020103;
        sensor1.current = 200000;
        sensor1.zero = 150000;
        sensor1.span = 300000;
        sensor1.temperature = 2537;
        sensor1.status = SensorStandIn.STATUS_FIRED | SensorStandIn.STATUS_LOCKED;
        sensor1.filter = 3;
        open();
        // one second after all three levels are known the scale is rebuilt around them
        await(() -> text(screen, R.id.textViewScaleMin).equals("[ 140000")
                && marks()[0] == 5 && marks()[1] == 94 && progress(R.id.seekBarCurrent) == 109411);
        // For zero 150000 and span 300000 the expected bounds are 140000 and 310000, 10000 outside
        // each level, and the current bar's maximum is the upper bound.
        assertEquals("310000 ]", text(screen, R.id.textViewScaleMax));
        assertEquals(310000, ((SeekBar) screen.findViewById(R.id.seekBarCurrent)).getMax());
        assertEquals(3, marks()[4]);
        assertEquals(18235, progress(R.id.seekBarZero));
        assertEquals(291764, progress(R.id.seekBarSpan));
        assertEquals("HW: 2 SW: 3", text(screen, R.id.textViewVersion));
        assertEquals("200000", text(screen, R.id.textViewCurrValue));
        assertEquals("150000", text(screen, R.id.textViewCurrZero));
        assertEquals("300000", text(screen, R.id.textViewCurrSpan));
        // A temperature of 2537 is expected as 25C.
        assertEquals("Temperature: 25C", text(screen, R.id.textViewTemperature));
        // The fired status bit colours the fired label blue.
        assertEquals(Color.BLUE, ((ColorDrawable) screen.findViewById(R.id.textViewFired).getBackground()).getColor());
        assertTrue(checked(R.id.checkBoxLocked));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.linearLayoutFilter).getVisibility());
        // Filter value 3 selects spinner position 2.
        await(() -> ((Spinner) screen.findViewById(R.id.spinnerFilter)).getSelectedItemPosition() == 2);
    }

    private int progress(int id) {
        return ((SeekBar) screen.findViewById(id)).getProgress();
    }

    /**
     * The current bar's mark positions, read from its levels field by reflection.
     */
    private int[] marks() {
        return ReflectionHelpers.getField(screen.findViewById(R.id.seekBarCurrent), "levels");
    }

    @Test
    public void blinkReachesTheSensor() {
        open();
        click(screen, R.id.buttonBlink);
        await(() -> sensor1.blinks == 1);
    }

    @Test
    public void unlockAsksForThePasswordThenLogsInAndUnlocks() {
        sensor1.version = PROTOCOL_1;
        sensor1.password = "1234";
        sensor1.status = SensorStandIn.STATUS_LOCKED;
        open();
        await(() -> checked(R.id.checkBoxLocked));

        // A wrong password leaves the sensor locked, and the box is checked again.
        click(screen, R.id.checkBoxLocked);
        answer("0000", DialogInterface.BUTTON_POSITIVE);
        await(() -> checked(R.id.checkBoxLocked));
        assertEquals(SensorStandIn.STATUS_LOCKED, sensor1.status);

        click(screen, R.id.checkBoxLocked);
        assertEquals("Enter the password", message(dialog()));
        answer("1234", DialogInterface.BUTTON_POSITIVE);
        // The right password logs in and unlocks, and the zero button is then enabled.
        await(() -> sensor1.status == SensorStandIn.STATUS_LOGGED_IN && reported(5));
        assertFalse(checked(R.id.checkBoxLocked));
        assertTrue(enabled(R.id.buttonZero));

        // logged in: locking goes out at once
        click(screen, R.id.checkBoxLocked);
        await(() -> (sensor1.status & SensorStandIn.STATUS_LOCKED) != 0);
    }

    @Test
    public void setZeroAutomaticAndSetSpanFromTheSlider() {
        sensor1.current = 200000;
        sensor1.zero = 150000;
        sensor1.span = 300000;
        open();
        await(() -> text(screen, R.id.textViewScaleMin).equals("[ 140000"));
        // Automatic zero takes the current reading, 200000, as the new zero.
        click(screen, R.id.buttonZero);
        await(() -> sensor1.zero == 200000);

        click(screen, R.id.checkBoxManual);
        SeekBar span = screen.findViewById(R.id.seekBarSpan);
        // With manual on, the span slider at its maximum sets the span to the scale's upper bound,
        // read back from the label; sending the span turns manual off again.
        span.setProgress(span.getMax());
        int scaleMax = Integer.parseInt(text(screen, R.id.textViewScaleMax).replace(" ]", ""));
        click(screen, R.id.buttonSpan);
        await(() -> sensor1.span == scaleMax);
        assertFalse(checked(R.id.checkBoxManual));
    }

    @Test
    public void manualBoxEnablesTheSlidersAndDisablesScale() {
        open();
        // The sliders start disabled. The manual box enables both and disables Scale, and
        // unchecking it reverses this.
        assertFalse(enabled(R.id.seekBarZero));
        click(screen, R.id.checkBoxManual);
        assertTrue(enabled(R.id.seekBarZero));
        assertTrue(enabled(R.id.seekBarSpan));
        assertFalse(enabled(R.id.buttonScale));
        click(screen, R.id.checkBoxManual);
        assertFalse(enabled(R.id.seekBarSpan));
        assertTrue(enabled(R.id.buttonScale));
    }

    private void scaleDialog(String min, String max) {
        click(screen, R.id.buttonScale);
        // The dialog's view is a layout with the minimum field first and the maximum field second.
        LinearLayout fields = (LinearLayout) shadowOf(dialog()).getView();
        ((EditText) fields.getChildAt(0)).setText(min);
        ((EditText) fields.getChildAt(1)).setText(max);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void scaleDialogSetsTheBoundsAndABadNumberKeepsThem() {
        open();
        scaleDialog("1000", "9000");
        assertEquals("[ 1000", text(screen, R.id.textViewScaleMin));
        assertEquals("9000 ]", text(screen, R.id.textViewScaleMax));
        assertEquals(9000, ((SeekBar) screen.findViewById(R.id.seekBarCurrent)).getMax());
        // An empty minimum and a non-number are both rejected, so 1000 and 9000 stay.
        scaleDialog("", "7000");
        scaleDialog("12x", "7000");
        assertEquals("[ 1000", text(screen, R.id.textViewScaleMin));
        assertEquals("9000 ]", text(screen, R.id.textViewScaleMax));
    }

    @Test
    public void tagDialogRenamesTheSensorAndClosesWith165() {
        open();
        click(screen, R.id.buttonTag);
        long start = System.currentTimeMillis();
        answer("42", DialogInterface.BUTTON_POSITIVE);
        // the screen is not held while the sensor takes the tag
        assertTrue(System.currentTimeMillis() - start < 2000);
        // The sensor takes the new tag with the SC300D_ prefix, and the screen finishes with the
        // CHANGETAG result code.
        await(() -> sensor1.name.equals("SC300D_42") && screen.isFinishing());
        assertEquals(ChooseSensorActivity.CONNECT_DEVICE_RCODE_CHANGETAG, shadowOf(screen).getResultCode());
    }

    @Test
    public void passwordChangeNeedsLoginAndUnlock() {
        sensor1.version = PROTOCOL_1;
        sensor1.password = "1234";
        sensor1.status = SensorStandIn.STATUS_LOGGED_IN;
        open();
        await(() -> enabled(R.id.buttonPass));
        click(screen, R.id.buttonPass);
        answer("5678", DialogInterface.BUTTON_POSITIVE);
        await(() -> sensor1.password.equals("5678"));

        sensor1.status |= SensorStandIn.STATUS_LOCKED;
        await(() -> !enabled(R.id.buttonPass));
    }

    @Test
    public void filterSpinnerSetsTheSensorsFilter() {
        sensor1.version = PROTOCOL_1;
        sensor1.status = SensorStandIn.STATUS_LOGGED_IN;
        sensor1.filter = 1;
        open();
        await(() -> enabled(R.id.spinnerFilter));
        ((Spinner) screen.findViewById(R.id.spinnerFilter)).setSelection(2);
        // Position 2 sends filter 3.
        await(() -> sensor1.filter == 3);
    }

    @Test
    public void groupSpinnerFilesTheDevice() {
        open();
        DeviceGroupsDB.getInstance().addGroup("Lab");
        Spinner groups = screen.findViewById(R.id.spinnerGroupDev);
        // Position 2 is the first user group after * and S, so the device is filed in Lab.
        groups.setSelection(2);
        idle();
        assertEquals("Lab", DeviceGroupsDB.getDeviceGroupName(MAC1));
    }

    @Test
    public void backAsksToLockAnUnlockedSensorAndLogsOff() {
        sensor1.status = SensorStandIn.STATUS_LOGGED_IN;
        open();
        // Back on an unlocked sensor asks first; Yes locks the sensor and keeps the screen open.
        screen.onBackPressed();
        idle();
        assertEquals("The sensor is unlocked. Lock it?", message(dialog()));
        answer(null, DialogInterface.BUTTON_POSITIVE);
        await(() -> checked(R.id.checkBoxLocked));
        assertFalse(screen.isFinishing());

        // With the sensor locked, back finishes at once and the sensor is left locked.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        await(() -> sensor1.status == SensorStandIn.STATUS_LOCKED);

        // No: logs off and leaves unlocked
        back(screen);
        sensor1.status = SensorStandIn.STATUS_LOGGED_IN;
        screen = connectTo(0).get();
        await(() -> reported(5) && !checked(R.id.checkBoxLocked));
        screen.onBackPressed();
        idle();
        answer(null, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(screen.isFinishing());
        // No leaves the sensor unlocked and logged off, with status 0.
        await(() -> sensor1.status == 0);
    }

    @Test
    public void incompatibleProductOrProtocolClosesTheScreen() {
        // A version this screen rejects raises an Incompatible product alert, and its OK finishes
        // the screen with RESULT_CANCELED.
        sensor1.version = 0x01000000;
        openChooser();
        screen = connectTo(0).get();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Incompatible product", message(dialog()));
        answer(null, DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());

        back(screen);
        // The previous alert is kept so the wait can tell the new one apart from it.
        AlertDialog first = dialog();
        sensor1.version = 0x00000200;
        sensor1.status = SensorStandIn.STATUS_LOCKED;
        screen = connectTo(0).get();
        await(() -> dialog() != first);
        assertEquals("Incompatible protocol version", message(dialog()));
        answer(null, DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void unlockedButNotLoggedInWarnsOnce() {
        sensor1.version = PROTOCOL_1;
        open();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("The sensor is unlocked but not logged in. Log in and unlock?", message(dialog()));
        answer(null, DialogInterface.BUTTON_NEGATIVE);
        // Declining fixes the count of shown dialogs; later status reports must not add another.
        int shown = ShadowDialog.getShownDialogs().size();
        sensor1.current = 1234;
        await(() -> text(screen, R.id.textViewCurrValue).equals("1234") && reported(5));
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void refusedConnectRestartsBluetoothAndReconnectsOnce() {
        // A refused connect shows a toast and the not-connected title and turns Bluetooth off;
        // once the enable prompt is accepted, the screen reconnects by itself.
        sensor1.refuseConnect = true;
        openChooser();
        screen = connectTo(0).get();
        await(() -> "Unable to connect device".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("SC300D cfg not connected", title());
        assertFalse(adapter().isEnabled());
        pass(3000);
        sensor1.refuseConnect = false;
        acceptEnablePrompt(screen);
        pass(1500);
        await(() -> title().equals("SC300D cfg 01 connected") && sensor1.isConnected());
    }

    @Test
    public void droppedLinkShowsItsToastAndTheNotConnectedLayout() throws Exception {
        open();
        assertTrue(enabled(R.id.buttonBlink));
        sensor1.drop();
        await(() -> "Device connection was lost".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("SC300D cfg not connected", title());
        assertFalse(enabled(R.id.buttonBlink));
        assertFalse(enabled(R.id.checkBoxLocked));
    }

    @Test
    public void rotationKeepsTheLiveConnection() {
        sensor1.current = 200000;
        open();
        await(() -> text(screen, R.id.textViewCurrValue).equals("200000"));
        // recreate() keeps the same MyDataObject, so the new screen shows the last value at once
        // and keeps polling over the same link.
        MyDataObject link = screen.mdata;
        MainActivity before = screen;
        screen = controller.recreate().get();
        assertNotSame(before, screen);
        assertSame(link, screen.mdata);
        assertEquals("200000", text(screen, R.id.textViewCurrValue));
        assertTrue(enabled(R.id.buttonBlink));
        sensor1.current = 220000;
        await(() -> text(screen, R.id.textViewCurrValue).equals("220000"));
    }
}
