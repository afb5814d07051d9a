/*
 * Holds a named, serializable list of devices with unique MACs and tells its DeviceAdapter to
 * refresh after each change. The adapter is transient, so it is rebuilt on demand and never saved.
 */
package br.com.talvenix.sc300dconfig;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;

public class DeviceGroup implements Serializable
{
	private static final long serialVersionUID = 2926315780673693126L;
	private ArrayList<DeviceItem> devices;
	String	name;
	transient DeviceAdapter deviceAdapter= null;
	
	public ArrayList<DeviceItem> getDevicesList(){ return devices;}
	
	DeviceGroup(String namep)
	{
		name = namep;
		devices = new ArrayList<DeviceItem> ();
		notifyChanged();
	}
	
	public String toString()
	{
		return name;
	}
	
	public DeviceAdapter getAdapter(Context context) 
	{
		// A new adapter is made for a different Context, and it wraps the same devices list.
		if (deviceAdapter == null || (deviceAdapter != null && deviceAdapter.getContext()!= context))
			deviceAdapter = new DeviceAdapter(context, devices);
		return deviceAdapter;
	}
	
	
	DeviceItem remove (String mac)
	{
		DeviceItem dev = null;
		int index = getIndex(mac);
		if(index >= 0)
		{ 
			dev = devices.remove(index);
			notifyChanged();
		}
		return dev;
	}
	
	int getIndex(String mac)
	{
		int i;
		for (i=0; i<devices.size(); i++)
			if( devices.get(i).mac.equals(mac) )
				return i;
		return -1;
	}
	
	void add(final DeviceItem device)
	{
		// A known MAC only gets its tag updated, and only by a non-null tag.
		int index= getIndex(device.mac);
		if(index == -1)
		{
			devices.add(device);
			notifyChanged();
		}
		else if(device.tag != null)
		{
			DeviceItem dev = devices.get(index);
			dev.tag = device.tag;
			notifyChanged();
		}
	}
	
	DeviceItem get(int index)
	{
		DeviceItem device = null;
		
		// A negative index such as getIndex's -1 yields null, but an index past the end still
		// throws.
		if (index >= 0)
		{
										device = devices.get(index);
		}
		return device;
	}
	
	int size()
	{
		return devices.size();
	}
	
	void clear()
	{
		devices.clear(); 
		notifyChanged();
	}
	
	void notifyChanged()
	{
		if(deviceAdapter != null)
			deviceAdapter.notifyDataSetChanged();
	}
}
