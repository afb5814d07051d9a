/*
 * Robolectric tests of DeviceGroupsDB's filing rules, each run on a fresh singleton. A scan adds a
 * device to * and S as one shared item, and addDevice files a known device in one user group at a
 * time.
 */
package br.com.talvenix.sc300dconfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/**
 * The filing rules that the list screen's jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceGroupsDBTest {
    private DeviceGroupsDB db;

    @Before
    public void emptyDatabase() {
        // Clearing the static instance makes getInstance() build an empty database; the context is
        // set before that.
        ReflectionHelpers.setStaticField(DeviceGroupsDB.class, "instance", null);
        DeviceGroupsDB.setContext(RuntimeEnvironment.getApplication());
        db = DeviceGroupsDB.getInstance();
    }

    @Test
    public void repeatedFindsCountUpAndKeepTheNewestName() {
        db.addDeviceFromScan(new DeviceItem("A", "SC300D_1"), 1);
        db.addDeviceFromScan(new DeviceItem("A", "SC300D_2"), 1);
        // After calls with 1, 1 and 0 the count is 2, and the null name keeps SC300D_2 as the tag.
        db.addDeviceFromScan(new DeviceItem("A", null), 0);
        DeviceItem d = db.getGroup("*").get(0);
        // The same object is held by both * and S.
        assertSame(d, db.getGroup("S").get(0));
        assertEquals(2, d.count);
        assertEquals("SC300D_2", d.tag);
        assertEquals(1, db.getGroup("*").size());
    }

    @Test
    public void aDeviceLivesInOneUserGroupAndNeverMovesIntoTheScanGroup() {
        db.addDeviceFromScan(new DeviceItem("A", "SC300D_1"), 1);
        db.addGroup("Lab");
        db.addGroup("Field");
        db.addDevice(new DeviceItem("A", null), "Lab");
        // Filing the device in Field takes it out of Lab.
        db.addDevice(new DeviceItem("A", null), "Field");
        assertEquals(0, db.getGroup("Lab").size());
        assertEquals("Field", DeviceGroupsDB.getDeviceGroupName("A"));

        // S is the scan group: filing into it leaves the device in Field.
        db.addDevice(new DeviceItem("A", null), "S");
        assertEquals("Field", DeviceGroupsDB.getDeviceGroupName("A"));
        // unknown devices are not filed
        db.addDevice(new DeviceItem("B", null), "Lab");
        assertEquals(0, db.getGroup("Lab").size());
    }
}
