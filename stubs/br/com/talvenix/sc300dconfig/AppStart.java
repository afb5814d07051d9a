/*
 * STAND-IN for the phone that starts the app: it opens the launcher screen in Robolectric as the
 * system would, with Bluetooth on and two stand-in sensors and one other device in range, grants
 * the location permission when the screen asks for it, lets one discovery round run and prints
 * what the screen shows.
 * Run: mvn -B -ntp test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
package br.com.talvenix.sc300dconfig;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        RadioStandIn.putInRange(new SensorStandIn("00:80:25:00:00:01", "SC300D_01"));
        RadioStandIn.putInRange(new SensorStandIn("00:80:25:00:00:02", "SC300D_02"));
        RadioStandIn.putInRange("00:11:22:33:44:55", "Headset");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

        ChooseSensorActivity screen = Robolectric.buildActivity(ChooseSensorActivity.class).setup().get();
        String asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions[0];
        shadowOf(screen.getApplication()).grantPermissions(asked);
        screen.onRequestPermissionsResult(200, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(RadioStandIn.ROUND_MS / 2));

        System.out.println("== " + screen.getTitle());
        System.out.println(text(screen, R.id.textView1));
        Spinner groups = screen.findViewById(R.id.spinnerGrp);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < groups.getCount(); i++)
            names.append(" [").append(groups.getItemAtPosition(i)).append(']');
        System.out.println("group" + names + " shown: " + groups.getSelectedItem()
                + " (" + text(screen, R.id.textViewGroupDevicesCnt) + ")");
        ListView list = screen.findViewById(R.id.list_discovered);
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            View row = rows.getView(i, null, list);
            System.out.println("  " + text(row, R.id.textViewTag) + " | " + text(row, R.id.textViewMac)
                    + " | " + text(row, R.id.textViewGroup));
        }
        System.out.println("[" + text(screen, R.id.buttonMode) + "] [" + text(screen, R.id.buttonSearch) + "]");
    }

    private static String text(ChooseSensorActivity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private static String text(View parent, int id) {
        return String.valueOf(((TextView) parent.findViewById(id)).getText());
    }
}
