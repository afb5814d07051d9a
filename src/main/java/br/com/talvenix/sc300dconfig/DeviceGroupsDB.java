/*
 * Keeps every device group in one process-wide instance, saves it by Java serialization to an
 * app-private file, and exposes it through drop-down and device-list adapters. When no file loads,
 * the constructor creates two reserved groups: "*" for devices seen in scans and "S" for the
 * current scan, which is emptied whenever the instance is created or released. setContext must run
 * before the first getInstance, because loading and saving use that Context. addDeviceFromScan and
 * addDevice put the same DeviceItem object into "*", "S" and user groups, so a counter change on
 * one shows in all.
 */
package br.com.talvenix.sc300dconfig;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;

public class DeviceGroupsDB
{
	ArrayList<DeviceGroup> deviceGroups = null;
	DeviceGroup previousDevicesGroup = null;		
	DeviceGroup lastScanGroup=null;
	
	ArrayAdapter<DeviceGroup> groupsAdapter = null;
	private ArrayAdapter<DeviceGroup> sensorScreenGroupsAdapter;
	static final String PREVIOUS_DEVICES_GROUP="*";
	static final String LAST_SCAN_GROUP="S";
	
	/**
	 * Reserved groups cannot be removed and are skipped when finding a device's user group.
	 */
	static final String	reservedGroups[] = {PREVIOUS_DEVICES_GROUP , LAST_SCAN_GROUP}; 
	private static final String FILENAME = "mainb";

	private static DeviceGroupsDB instance = null;
	private static Context appContext = null;
		
	private DeviceGroupsDB()
	{
		// A missing or unreadable file leaves deviceGroups null, which selects the defaults below.
		loadFromFile();
		
		if (deviceGroups == null)
		{
			deviceGroups= new ArrayList<DeviceGroup>(20);
			deviceGroups.add( new DeviceGroup(PREVIOUS_DEVICES_GROUP));
			deviceGroups.add( new DeviceGroup(LAST_SCAN_GROUP));
		}
		
		previousDevicesGroup = getGroup(PREVIOUS_DEVICES_GROUP);
		lastScanGroup = getGroup(LAST_SCAN_GROUP);
		// Scan results are not kept from one instance to the next.
		lastScanGroup.clear();
		
		if(groupsAdapter != null)
			groupsAdapter.notifyDataSetChanged();
	}
	
	public static void setContext(Context appContextp)
	{
		appContext = appContextp;
	}
	
	public ArrayAdapter<DeviceGroup> getGroupsAdapter(Context context)
	{
		// The adapter is rebuilt when the Context changes. It wraps deviceGroups itself, so group
		// changes show after notifyDataSetChanged.
		if( groupsAdapter == null || (groupsAdapter != null && groupsAdapter.getContext() != context))
		{
			groupsAdapter = new ArrayAdapter<DeviceGroup>(context, R.layout.custom_spinner_layout, deviceGroups);
			groupsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		}
		
		return groupsAdapter;
	}
	
	public ArrayAdapter<DeviceGroup> getSensorScreenGroupsAdapter(Context context)
	{
		if( sensorScreenGroupsAdapter == null || (sensorScreenGroupsAdapter != null && sensorScreenGroupsAdapter.getContext() != context))
		{
			sensorScreenGroupsAdapter = new ArrayAdapter<DeviceGroup>(context, R.layout.custom_spinner_layout, deviceGroups);
			sensorScreenGroupsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		}
		
		return sensorScreenGroupsAdapter;
	}
	
	public DeviceAdapter getAdapter(Context context,String group) 
	{
		DeviceGroup dg = getGroup(group);
		
		if( dg != null )
			return dg.getAdapter(context);
		
		return null;
	}
	
	
	public static DeviceGroupsDB getInstance()
	{
		if (instance == null) 
			instance = new DeviceGroupsDB();
		return instance;
	}

	public static void releaseInstance()
	{
		if( instance != null )
		{
			// Saving before dropping the instance lets the next getInstance reload the groups.
			instance.releaseResources();
			instance = null;
		}
	}

	private void releaseResources()
	{
		lastScanGroup.clear();
		saveToFile();
	}
	
	public void storeData()
	{
		saveToFile();
	}
	
	public void clearScan()
	{
		lastScanGroup.clear();
	}
	
	public static boolean isReservedGroup(String group)
	{
		for( String res: reservedGroups)
			if( res.equals(group))
				return true;
		
		return false;
	}
	
	private void saveToFile()
	{
		FileOutputStream fos = null;
		try 
		{
			// MODE_PRIVATE replaces the old file. Groups and devices are written with shared
			// objects kept shared, while the transient adapters and counters are left out.
			fos = appContext.openFileOutput(FILENAME, Context.MODE_PRIVATE);
			ObjectOutputStream out = new ObjectOutputStream(fos);
			out.writeObject(deviceGroups);
			out.close();
			fos.close();
        
		}
		catch (FileNotFoundException e) 
		{
			e.printStackTrace();
		} 
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			// closed on the error paths as well
			if(fos != null)
				try { fos.close(); } catch (IOException e) { }
		}
	}
	
	@SuppressWarnings("unchecked")
	private void loadFromFile()
	{
	      FileInputStream fis = null;
	      try
	      {
	         fis = appContext.openFileInput(FILENAME);
	         ObjectInputStream in = new ObjectInputStream(fis);
	         // deviceGroups is assigned only after a complete read, so any failure leaves it
	         // unchanged.
	         deviceGroups = (ArrayList<DeviceGroup>) in.readObject();
	         in.close();
	         fis.close();
	         
	      }catch(IOException i)
	      {
	         i.printStackTrace();
	         return;
	         
	      }catch(ClassNotFoundException c)
	      {
	         System.out.println("Employee class not found");
	         c.printStackTrace();
	         return;
	         
	      }finally
	      {
	         // closed on the error paths as well
	         if(fis != null)
	            try { fis.close(); } catch (IOException e) { }
	      }
	}
	
	private void removeGroupForce(String group)
	{
		if( isReservedGroup(group))
			return;

		for(int i=0; i<deviceGroups.size(); i++)
			if( deviceGroups.get(i).name.equals(group))
			{ 
				deviceGroups.remove(i);
				if(groupsAdapter != null)
					groupsAdapter.notifyDataSetChanged();
				return;
			}
	}
	
	public static DeviceGroup getDeviceGroup(String mac)
	{
		DeviceGroup dg;
		
		if( instance != null)
		{
			int i;
			// Reads the singleton directly and returns null when no instance exists yet.
			ArrayList<DeviceGroup> dga = instance.deviceGroups;
			
			for(i=0; i<dga.size();i++)
			{
				dg=dga.get(i);
				// Only user groups count, and the first one holding the MAC is returned.
				if( isReservedGroup(dg.name))
					continue;

				if( dg.getIndex(mac) != -1)
					return dg;
			}
		}
		return null;
	}
	
	public static String getDeviceGroupName(String mac)
	{
		DeviceGroup dg = getDeviceGroup(mac);
		return dg == null? PREVIOUS_DEVICES_GROUP:dg.name;
	}
	
	public DeviceGroup getGroup(String group)
	{
		DeviceGroup dg;
		for(int i=0; i<deviceGroups.size(); i++)
		{
			dg = deviceGroups.get(i);
			if( dg.name.equals(group))
				return dg;
		}
		return null;
	}
	
	public int getGroupIndex(String group)
	{
		DeviceGroup dg;
		for(int i=0; i<deviceGroups.size(); i++)
		{
			dg = deviceGroups.get(i);
			if (dg.name.equals(group)) 
				return i;
		}
		return -1;
	}
	
	public void addGroup(String group)
	{
		DeviceGroup dg =getGroup(group);
		if( dg == null)
		{ 
			dg = new DeviceGroup( group);
			deviceGroups.add( dg);
			if(groupsAdapter != null)
				groupsAdapter.notifyDataSetChanged();
		}
	}
	
	public void removeGroup(String group)
	{
		if (group.equals(LAST_SCAN_GROUP) || group.equals(PREVIOUS_DEVICES_GROUP)) return;
		removeGroupForce(group);
	}
	
	public void addDeviceFromScan(DeviceItem device, int countIncrement)
	{
		DeviceItem d;
		
		// A device already in this scan gains countIncrement and takes any non-null new tag, and
		// every group showing the shared object is notified.
		int index = lastScanGroup.getIndex(device.mac);
		if(index != -1)
		{
			d = lastScanGroup.get(index);
			if( d != null)
			{
				d.count += countIncrement;
				if(device.tag != null)
					d.tag = device.tag;
				lastScanGroup.notifyChanged();
				previousDevicesGroup.notifyChanged();
				DeviceGroup dg=getDeviceGroup(d.mac);
				if( dg != null)
					dg.notifyChanged();
			}
		}
		else
		{
			// Otherwise the stored record from "*" is reused so counts build on it. A never-seen
			// device becomes the record itself with count 1 whatever countIncrement is; for
			// example, 3 still gives 1.
			index = previousDevicesGroup.getIndex(device.mac);
			if(index != -1)
			{
				d = previousDevicesGroup.get(index);
				d.count += countIncrement;
			
				if(device.tag != null)
					d.tag = device.tag;

				previousDevicesGroup.notifyChanged();
				DeviceGroup dg=getDeviceGroup(d.mac);
				if( dg != null)
					dg.notifyChanged();			
			}
			else
			{
				d=device;
				d.count=1;
				d.connections=0;
				previousDevicesGroup.add(device);
			}
		
			// The scan group gets the same object, so it and "*" share one record.
			lastScanGroup.add(d);
		}
	}
	
	public void addDevice(DeviceItem device, String retargetGroup)
	{
		// A null target or the scan group is refused.
		if( retargetGroup == null ||  retargetGroup.equals(LAST_SCAN_GROUP) )
			return;
			
		// A device already in a user group is moved: it is taken out of that group and added to
		// the target, or left in no user group if the target does not exist.
		DeviceGroup dg = getDeviceGroup(device.mac);
		
		if( dg != null)
		{
			if( dg.name.equals(retargetGroup))
				return;
	
			DeviceItem d = dg.remove(device.mac);
			if( d == null)
				return;
			
			dg = getGroup(retargetGroup);
			if( dg != null)
				dg.add( d);
			return;
		}

		
		// Otherwise only a device known in "*" is added, as the stored record rather than the
		// argument, and unknown devices are ignored.
		int index = previousDevicesGroup.getIndex(device.mac);
		if( index != -1)
		{ 
				dg = getGroup(retargetGroup);
				if(dg != null)
				{
					dg.add( previousDevicesGroup.get(index));
					previousDevicesGroup.notifyChanged();
					lastScanGroup.notifyChanged();
				}
		}
	}
	
	public void removeDevice(DeviceItem device, String group)
	{
		DeviceGroup dg = getGroup(group);
		if (dg != null && dg.name.equals(group))
		{
			// Removing from a reserved group forgets the device, so it leaves its user group, the
			// scan and "*". Removing from a user group only detaches it from that group.
			if (isReservedGroup(group))
			{
				DeviceGroup dgother = getDeviceGroup(device.mac);
				if(dgother != null)
				{
					dgother.remove(device.mac);
				}

				lastScanGroup.remove(device.mac);
				previousDevicesGroup.remove(device.mac);				
			}
			else
				dg.remove(device.mac);
		}
	}
	
	public void notifyDataChangeAll()
	{
		for(DeviceGroup dg: deviceGroups)
			dg.notifyChanged();
	}

    public void resetLiveCounters()
	{
		// Counters sit on the records in "*", which the other groups share, so this clears them
		// everywhere.
		ArrayList<DeviceItem> dl = previousDevicesGroup.getDevicesList();
		if( dl != null)
			for(DeviceItem d:dl)
				d.count=0;
		notifyDataChangeAll();
	}

    public void resetConnectCounters()
	{
		ArrayList<DeviceItem> dl = previousDevicesGroup.getDevicesList();
		if( dl != null)
			for(DeviceItem d:dl)
				d.connections=0;
		notifyDataChangeAll();
	}

	public void incrementConnection(String mac)
	{
		DeviceItem d;
		// Unknown MACs are ignored.
		int index = previousDevicesGroup.getIndex(mac);
		if( index != -1)
		{
			d = previousDevicesGroup.get(index);	
			if( d != null)
			{
				d.connections+=1;
				notifyDataChangeAll();
			}
		}
	}
}
