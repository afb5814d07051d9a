/*
 * Turns each DeviceItem into a list row with a live or ghost icon, its tag, a numbered summary
 * line and its group name, and reuses recycled rows through a ViewHolder kept in the row's tag.
 */
package br.com.talvenix.sc300dconfig;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class DeviceAdapter extends ArrayAdapter<DeviceItem> 
{
	public DeviceAdapter(Context context, ArrayList<DeviceItem> devices) 
	{
		super(context, R.layout.device_view_layout, devices);
	}

	/**
	 * Caches the child views so findViewById runs only when a row is inflated.
	 */
	private static class ViewHolder {
		ImageView ivIcon;
		TextView tvTag;
		TextView tvMac;
		TextView tvGroup;
	}

	
	public View getView(int position, View convertView, ViewGroup parent) 
	{
	    DeviceItem dev = getItem(position);
	    ViewHolder viewHolder;
	    
	    if (convertView == null)
	    { 
	    	viewHolder = new ViewHolder();
	    	convertView = LayoutInflater.from(getContext()).inflate(R.layout.device_view_layout, parent, false);
	    	viewHolder.ivIcon = convertView.findViewById(R.id.imageViewIcon);
		    viewHolder.tvTag = convertView.findViewById(R.id.textViewTag);
	    	viewHolder.tvMac = convertView.findViewById(R.id.textViewMac);
	    	viewHolder.tvGroup = convertView.findViewById(R.id.textViewGroup);
	    	convertView.setTag(viewHolder);
	    } 
	    else 
	    {
	      	viewHolder = (ViewHolder) convertView.getTag();
	    }
	    
	    
	    // The live icon shows when count plus connections is positive, for example count 0 and
	    // connections 2; otherwise the ghost icon shows.
	    int liveness = dev.count + dev.connections;
	    Drawable dr ;
	    dr = (liveness > 0) ?  getContext().getResources().getDrawable(R.drawable.live) : getContext().getResources().getDrawable(R.drawable.ghost);
	    viewHolder.ivIcon.setImageDrawable(dr);
	  
	    viewHolder.tvTag.setText(dev.tag);
	    // Numbering starts at 1, so position 0 shows as "1# " followed by the MAC and both
	    // counters.
	    viewHolder.tvMac.setText(String.valueOf(1+position) + "# " + dev.mac+" cnt:"+String.valueOf(dev.count)+" con:"+String.valueOf(dev.connections));
	    // Devices in no user group show "*".
	    viewHolder.tvGroup.setText(DeviceGroupsDB.getDeviceGroupName(dev.mac));
	    return convertView;
	}
}
