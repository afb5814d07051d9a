package br.com.talvenix.sc300dconfig;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChooseSensorActivityTest extends Host {

    /**
     * Position 0 is the reserved group * and position 1 is S, as the first test asserts; user
     * groups follow.
     */
    private Spinner groups() {
        return chooser.findViewById(R.id.spinnerGrp);
    }

    /**
     * Selects by the database's index, so this relies on the spinner listing groups in the
     * database's order; idle() lets the selection listener run and refill the list.
     */
    private void show(String group) {
        groups().setSelection(DeviceGroupsDB.getInstance().getGroupIndex(group));
        idle();
    }

    /**
     * The row view is built fresh from the list's adapter, so it reflects the adapter's data even
     * when the list has not been laid out.
     */
    private String rowText(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    /**
     * Search reads Cancel while discovering, so a click stops the scan only then; clicking while
     * idle would start one.
     */
    private void stopScan() {
        if (adapter().isDiscovering())
            click(chooser, R.id.buttonSearch);
    }

    /**
     * A separate menu is created and prepared so the enabled states set by onPrepareOptionsMenu
     * can be checked for the group shown at that moment.
     */
    private Menu preparedMenu() {
        Menu menu = new RoboMenu(chooser);
        chooser.onCreateOptionsMenu(menu);
        chooser.onPrepareOptionsMenu(menu);
        return menu;
    }

    /**
     * Opens the new-group dialog from the menu, types the name and presses OK.
     */
    private void newGroup(String name) {
        menu(R.id.new_group);
        answer(name, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void startOpensTheListScreenAndTheSensorScreenForAMac() {
        openChooser();
        for (int id : new int[] {R.id.textView1, R.id.textViewGroupDevicesCnt, R.id.spinnerGrp,
                R.id.buttonMode, R.id.buttonSearch, R.id.list_discovered})
            assertNotNull(chooser.findViewById(id));
        assertEquals("*", groups().getItemAtPosition(0).toString());
        assertEquals("S", groups().getItemAtPosition(1).toString());

        // connectTo(0) taps the first row in the default connect mode and builds the sensor screen
        // from the intent that tap started.
        MainActivity screen = connectTo(0).get();
        for (int id : new int[] {R.id.buttonBlink, R.id.buttonTag, R.id.buttonZero, R.id.buttonSpan,
                R.id.buttonScale, R.id.buttonPass, R.id.seekBarCurrent, R.id.seekBarZero, R.id.seekBarSpan,
                R.id.textViewCurrValue, R.id.textViewCurrZero, R.id.textViewCurrSpan, R.id.textViewScaleMin,
                R.id.textViewScaleMax, R.id.textViewVersion, R.id.textViewTemperature, R.id.textViewFired,
                R.id.checkBoxLocked, R.id.checkBoxManual, R.id.spinnerGroupDev, R.id.linearLayoutFilter,
                R.id.spinnerFilter})
            assertNotNull(screen.findViewById(id));
    }

    @Test
    public void scanFilesPrefixedSensorsAndRestartsUntilCancelled() {
        openChooser();
        // After openChooser's 2 s, the first round has filed only the two prefixed sensors in S;
        // the headset at OTHER is not stored, not even in *.
        assertEquals("Searching... found: 2 (#1)", text(chooser, R.id.textView1));
        assertEquals(2, DeviceGroupsDB.getInstance().getGroup("S").size());
        assertNull(stored("*", OTHER));
        assertEquals("Cancel", text(chooser, R.id.buttonSearch));

        // One more round period restarts discovery, and the round counter goes up to #2.
        pass(RadioStandIn.ROUND_MS);
        assertEquals("Searching... found: 2 (#2)", text(chooser, R.id.textView1));

        click(chooser, R.id.buttonSearch);
        assertFalse(adapter().isDiscovering());
        assertEquals("Search", text(chooser, R.id.buttonSearch));
        // After Cancel, a further round period starts nothing.
        pass(RadioStandIn.ROUND_MS);
        assertFalse(adapter().isDiscovering());

        // volume down held while Search is pressed lists every named device
        chooser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        click(chooser, R.id.buttonSearch);
        chooser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        // With the key held during the click, the round also files the headset in S, so the found
        // count becomes 3.
        pass(2000);
        assertNotNull(stored("S", OTHER));
        assertEquals("Searching... found: 3 (#1)", text(chooser, R.id.textView1));
    }

    @Test
    public void scanWaitsForTheLocationPermission() {
        // Denied at start, the screen asks for the permission and does not discover.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        openChooser();
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION,
                shadowOf(chooser).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(adapter().isDiscovering());

        String[] asked = {Manifest.permission.ACCESS_COARSE_LOCATION};
        // A denial leaves discovery off even after 2 s; a later grant starts it and files both
        // sensors.
        chooser.onRequestPermissionsResult(200, asked, new int[] {PackageManager.PERMISSION_DENIED});
        pass(2000);
        assertFalse(adapter().isDiscovering());

        chooser.onRequestPermissionsResult(200, asked, new int[] {PackageManager.PERMISSION_GRANTED});
        pass(2000);
        assertEquals(2, DeviceGroupsDB.getInstance().getGroup("S").size());
    }

    @Test
    public void groupSpinnerShowsEachGroupsDevices() {
        openChooser();
        stopScan();
        newGroup("Lab");
        show("*");
        // Sensor 2, looked up in *, is filed in Lab; show("Lab") then lists only that sensor.
        DeviceGroupsDB.getInstance().addDevice(stored("*", MAC2), "Lab");
        show("Lab");
        assertEquals("1", text(chooser, R.id.textViewGroupDevicesCnt));
        assertEquals("SC300D_02", rowText(0, R.id.textViewTag));
        // The first row is labelled 1#; cnt:1 and con:0 match one discovery and no connection.
        assertEquals("1# " + MAC2 + " cnt:1 con:0", rowText(0, R.id.textViewMac));
        assertEquals("Lab", rowText(0, R.id.textViewGroup));

        show("*");
        assertEquals("2", text(chooser, R.id.textViewGroupDevicesCnt));
        assertEquals("*", rowText(0, R.id.textViewGroup));
        ImageView icon = row(0).findViewById(R.id.imageViewIcon);
        // A device found since the last reset shows the live icon; resetting the live counters
        // turns it into the ghost icon.
        assertEquals(R.drawable.live, shadowOf(icon.getDrawable()).getCreatedFromResId());
        menu(R.id.reset_live_counters);
        icon = row(0).findViewById(R.id.imageViewIcon);
        assertEquals(R.drawable.ghost, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void modeButtonCyclesConnectMoveRemove() {
        openChooser();
        stopScan();
        View mode = chooser.findViewById(R.id.buttonMode);
        // Each click moves the mode on from connect to move, remove and back to connect; entry i
        // holds what the i-th click shows.
        int[] images = {R.drawable.arrowleft, R.drawable.remove, R.drawable.connect};
        String[] titles = {"Move to group", "Remove from group", "Connect"};
        String[] prompts = {"Select the target group", "Select a sensor to remove", "Select a sensor to connect"};
        int[] colours = {0xff336600, 0xff800000, Color.BLACK};
        for (int i = 0; i < 3; i++) {
            click(chooser, R.id.buttonMode);
            assertEquals("SC300D Config - " + titles[i], chooser.getTitle().toString());
            assertEquals(prompts[i], text(chooser, R.id.textView1));
            assertEquals(colours[i], ((ColorDrawable) list().getBackground()).getColor());
            assertEquals(images[i], shadowOf(mode.getBackground()).getCreatedFromResId());
        }
    }

    @Test
    public void connectOpensTheSensorScreenAndATagChangeRefreshesTheName() {
        openChooser();
        MainActivity screen = connectTo(0).get();
        // Connecting stops a running discovery.
        assertFalse(adapter().isDiscovering());
        assertEquals(MAC1, screen.getIntent().getStringExtra(ChooseSensorActivity.EXTRA_DEVICE_ADDRESS));

        sensor1.name = "SC300D_42";
        // The CHANGETAG result makes the list ask sensor 1 again through one SDP UUID fetch and
        // show its new tag; Search is enabled again on return.
        screen.setResult(ChooseSensorActivity.CONNECT_DEVICE_RCODE_CHANGETAG);
        back(screen);
        assertTrue(chooser.findViewById(R.id.buttonSearch).isEnabled());
        assertEquals(1, shadowOf(adapter().getRemoteDevice(MAC1)).getFetchUuidsWithSdpCount());
        assertEquals("SC300D_42", rowText(0, R.id.textViewTag));
    }

    @Test
    public void moveModeFilesTheTappedDeviceInTheChosenGroup() {
        openChooser();
        stopScan();
        newGroup("Lab");
        show("*");
        // One click enters move mode. The group then chosen in the spinner becomes the target,
        // while the list keeps showing the source group's devices, so row 1 is sensor 2.
        click(chooser, R.id.buttonMode);
        show("Lab");
        assertEquals("Select sensors * => Lab", text(chooser, R.id.textView1));
        tapRow(1);
        assertEquals("Lab", DeviceGroupsDB.getDeviceGroupName(MAC2));
        assertEquals("*", DeviceGroupsDB.getDeviceGroupName(MAC1));

        // a screen made anew, e.g. turned, stays in move mode and still lists and moves
        chooserController.recreate();
        // recreate() makes a new activity object, so the field must be read again.
        chooser = chooserController.get();
        idle();
        assertEquals("Select sensors * => Lab", text(chooser, R.id.textView1));
        // Row 0 is sensor 1, so both the source and the target survived the recreation.
        tapRow(0);
        assertEquals("Lab", DeviceGroupsDB.getDeviceGroupName(MAC1));
    }

    @Test
    public void removeModeTakesTheDeviceOutOfTheShownGroup() {
        openChooser();
        stopScan();
        newGroup("Lab");
        DeviceGroupsDB.getInstance().addDevice(stored("*", MAC1), "Lab");
        // Two clicks reach remove mode.
        click(chooser, R.id.buttonMode);
        click(chooser, R.id.buttonMode);
        show("Lab");
        // Removing from a user group only takes the device out of it; the device stays in *.
        tapRow(0);
        assertEquals(0, DeviceGroupsDB.getInstance().getGroup("Lab").size());
        assertNotNull(stored("*", MAC1));

        // from a reserved group: from everywhere
        DeviceGroupsDB.getInstance().addDevice(stored("*", MAC1), "Lab");
        show("*");
        tapRow(0);
        // Removing from * deletes the device from * and S and from its user group as well.
        assertNull(stored("*", MAC1));
        assertNull(stored("S", MAC1));
        assertEquals(0, DeviceGroupsDB.getInstance().getGroup("Lab").size());
    }

    @Test
    public void newGroupDialogAddsItToTheSpinner() {
        openChooser();
        newGroup("Lab");
        // New groups follow the two reserved ones, starting at position 2.
        assertEquals("Lab", groups().getItemAtPosition(2).toString());
        assertEquals(3, groups().getCount());
    }

    @Test
    public void removeGroupAsksAndIsRefusedForReservedGroups() {
        openChooser();
        stopScan();
        newGroup("Lab");
        newGroup("Cellar");
        show("Lab");
        // For a user group the item is enabled, and confirming the dialog deletes the group.
        assertTrue(preparedMenu().findItem(R.id.remove_group).isEnabled());
        menu(R.id.remove_group);
        answer(null, DialogInterface.BUTTON_POSITIVE);
        assertEquals(-1, DeviceGroupsDB.getInstance().getGroupIndex("Lab"));
        idle();
        assertEquals("*", groups().getSelectedItem().toString());
        assertEquals("2", text(chooser, R.id.textViewGroupDevicesCnt));
        assertEquals("*", rowText(0, R.id.textViewGroup));
        // After the fallback, the check runs on *, which holds both sensors; sensor 2 ends with
        // one connection.
        menu(R.id.check_group_connection);
        pass(2000);
        acceptEnablePrompt(chooser);
        await(() -> text(chooser, R.id.textView1).equals("Check group connection done"));
        assertEquals(1, stored("*", MAC2).connections);

        show("*");
        // For a reserved group the item is disabled, and even a forced remove leaves * at index 0.
        assertFalse(preparedMenu().findItem(R.id.remove_group).isEnabled());
        menu(R.id.remove_group);
        answer(null, DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, DeviceGroupsDB.getInstance().getGroupIndex("*"));
    }

    @Test
    public void resetMenusZeroTheCountersInEveryGroup() {
        openChooser();
        stopScan();
        DeviceGroupsDB.getInstance().incrementConnection(MAC1);
        menu(R.id.reset_live_counters);
        // Live counts and connection counts are reset by separate items: resetting the live counts
        // leaves sensor 1's one connection.
        assertEquals(0, stored("S", MAC1).count);
        assertEquals(1, stored("*", MAC1).connections);
        menu(R.id.reset_connection_counters);
        assertEquals(0, stored("*", MAC1).connections);
    }

    @Test
    public void checkGroupConnectionConnectsEachDeviceInTurn() {
        openChooser();
        stopScan();
        // Sensor 2 refuses, so after the check only sensor 1 has a connection.
        sensor2.refuseConnect = true;
        menu(R.id.check_group_connection);
        // The check first switches Bluetooth off and shows Cancel; it goes on after the enable
        // prompt is accepted, reporting each step as next:#n.
        assertFalse(adapter().isEnabled());
        assertEquals("Cancel", text(chooser, R.id.buttonSearch));
        pass(2000);
        acceptEnablePrompt(chooser);
        assertEquals("next:#1", text(chooser, R.id.textView1));
        await(() -> text(chooser, R.id.textView1).equals("Check group connection done"));
        assertEquals(1, stored("*", MAC1).connections);
        assertEquals(0, stored("*", MAC2).connections);
        assertEquals("Search", text(chooser, R.id.buttonSearch));
    }

    @Test
    public void cancelStopsTheGroupConnectionCheck() {
        openChooser();
        stopScan();
        menu(R.id.check_group_connection);
        pass(2000);
        acceptEnablePrompt(chooser);
        // Cancel during the check disables the button until the check reports done, and sensor 2
        // is never connected.
        click(chooser, R.id.buttonSearch);
        assertFalse(chooser.findViewById(R.id.buttonSearch).isEnabled());
        await(() -> text(chooser, R.id.textView1).equals("Check group connection done"));
        assertEquals(0, stored("*", MAC2).connections);
        assertTrue(chooser.findViewById(R.id.buttonSearch).isEnabled());
    }

    @Test
    public void refreshOnlineAsksEachDeviceOfTheGroupForItsName() {
        openChooser();
        stopScan();
        sensor1.name = "SC300D_11";
        sensor2.name = "SC300D_22";
        menu(R.id.refresh_online);
        assertEquals(1, shadowOf(adapter().getRemoteDevice(MAC2)).getFetchUuidsWithSdpCount());
        assertEquals("SC300D_11", rowText(0, R.id.textViewTag));
        assertEquals("SC300D_22", rowText(1, R.id.textViewTag));
    }

    @Test
    public void aboutShowsInfoAndLegalTexts() {
        openChooser();
        menu(R.id.about);
        // The About item shows an AboutDialog whose texts come from the raw resources.
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about instanceof AboutDialog);
        assertTrue(((TextView) about.findViewById(R.id.info_text)).getText().toString().startsWith("SC300D Config"));
        assertTrue(((TextView) about.findViewById(R.id.legal_text)).getText().toString().contains("warranty"));
    }

    @Test
    public void groupsAreSavedOnStopAndLoadedAtTheNextStart() {
        openChooser();
        stopScan();
        newGroup("Lab");
        DeviceGroupsDB.getInstance().addDevice(stored("*", MAC2), "Lab");
        // Stopping the screen saves the groups; newProcess() then clears the statics, so the next
        // start must load them.
        chooserController.pause().stop().destroy();

        newProcess();
        // With no sensors in range the rescan adds nothing: the saved * and Lab come back, while S
        // holds no device.
        RadioStandIn.clear();
        openChooser();
        assertEquals("Lab", groups().getItemAtPosition(2).toString());
        assertEquals("Lab", DeviceGroupsDB.getDeviceGroupName(MAC2));
        assertEquals(2, DeviceGroupsDB.getInstance().getGroup("*").size());
        assertEquals(0, DeviceGroupsDB.getInstance().getGroup("S").size());
    }

    @Test
    public void bluetoothOffAsksToEnableItAndTheScreenGoesOn() {
        // With Bluetooth off at start, the screen prompts to enable it; once accepted, it reports
        // enabled and waits for Search before scanning.
        adapter(false);
        openChooser();
        acceptEnablePrompt(chooser);
        idle();
        assertEquals("Bluetooth is enabled", text(chooser, R.id.textView1));
        assertEquals("Search", text(chooser, R.id.buttonSearch));
        click(chooser, R.id.buttonSearch);
        pass(2000);
        assertEquals(2, DeviceGroupsDB.getInstance().getGroup("S").size());

        // turned off by another app, found off at the next search
        click(chooser, R.id.buttonSearch);
        // The adapter is switched off between clicks, so the next Search finds it off and prompts
        // again.
        adapter(false);
        click(chooser, R.id.buttonSearch);
        assertEquals("Bluetooth is not enabled", text(chooser, R.id.textView1));
        acceptEnablePrompt(chooser);
        idle();
        assertEquals("Bluetooth is enabled", text(chooser, R.id.textView1));
    }
}
