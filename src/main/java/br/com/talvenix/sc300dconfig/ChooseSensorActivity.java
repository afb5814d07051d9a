/*
 * Lists Bluetooth sensors kept in a stored group database and lets the user connect to a sensor,
 * move it into a group or remove it from a group. A mode button cycles between these three
 * actions. A static LookForDevice scanner outlives the activity; onCreate reattaches to it, and
 * the scanner calls back into onNewDevice, onClearDevices and onBlueToothChangeState.
 * runningOperation sets the search button's label and decides what a click on it does. A batch
 * test turns Bluetooth off, asks to turn it back on, then connects to each device of one group in
 * turn through BluetoothCommService, counting successes via mHandler.
 */
package br.com.talvenix.sc300dconfig;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

public class ChooseSensorActivity extends Activity {

	/**
	 * Result code from the connect screen; when it equals CONNECT_DEVICE_RCODE_CHANGETAG,
	 * onActivityResult starts a service discovery on the device last requested.
	 */
	public static final int CONNECT_DEVICE_RCODE_NONE = 0;
	public static final int CONNECT_DEVICE_RCODE_CHANGETAG = 0xa5;
	
    /**
     * Request codes that onActivityResult uses to tell the connect screen's return apart from the
     * Bluetooth enable request's return.
     */
    private static final int REQUEST_CONNECT_DEVICE = 2;
    private static final int REQUEST_ENABLE_BT = 1;
    
    /**
     * Static, so both objects survive the activity being recreated; onCreate reuses an existing
     * scanner instead of starting a new scan.
     */
    private static MyDataObject myDataObj = null;
    private static LookForDevice lookForDevice = null;
    
    // DEVICE ADDRESS extra intent
    public static String EXTRA_DEVICE_ADDRESS = "device_address";
    // operating mode
    protected static int mode = 0;	
    // state
	private static final int OPERATION_NONE = 0; 
	/**
	 * Values for runningOperation; only setRunningOperation writes the field, and it also relabels
	 * or disables the search button.
	 */
	private static final int OPERATION_DISCOVERY = 1;
	private static final int OPERATION_CONNECT = 2;
	private static final int OPERATION_CHECK_GROUP_CONNECTION = 3;
	private int runningOperation = OPERATION_NONE;
	// components
	Button btnScanDevice, btnMode;
	TextView stateBluetooth, groupDevicesCnt;
	ListView listDevicesFound;
    private Spinner spinnerGroups;
	private String currentGroup;
	/**
	 * True only between a volume-down press and its release, as tracked in dispatchKeyEvent.
	 */
	boolean volumeDownKeyIsPressed = false;
	// mode
	final int MODE_CONNECT = 0;
	/**
	 * Values of the static mode field, cycled in this order by the mode button; MODE_MAXIMUM_VALUE
	 * is the point where the cycle wraps back to MODE_CONNECT.
	 */
	final int MODE_MOVE_TO_GROUP = 1;
	final int MODE_REMOVE_FROM_GROUP = 2;
	final int MODE_MAXIMUM_VALUE = MODE_REMOVE_FROM_GROUP;
    /**
     * Group the list showed when move mode was entered; in move mode the list keeps showing it
     * while currentGroup becomes the target.
     */
    private String moveFromGroup;	
    /**
     * Kept so onActivityResult knows which device the connect screen was opened for.
     */
    private DeviceItem lastConnectRequestedDevice;
    private View.OnClickListener btnScanDeviceOnClickListener;
	
	/**
	 * Keeps the count label equal to the current adapter's item count whenever that adapter's data
	 * changes; setCurrentGroup moves the observer from the old adapter to the new one.
	 */
	DataSetObserver listDevicesDataChangeObserver = new DataSetObserver(){
		@Override
		public void onChanged() {
	        groupDevicesCnt.setText(String.valueOf(listDevicesFound.getAdapter().getCount()));
		}
		
		@Override
		public void onInvalidated() {
	        groupDevicesCnt.setText(String.valueOf(listDevicesFound.getAdapter().getCount()));
		}		
	};

	/**
	 * Releases any earlier instance first, so this class holds at most one MyDataObject at a time;
	 * the new one stays until releaseMyDataInstance runs, which onActivityResult does on return
	 * from the connect screen.
	 */
	public static MyDataObject getMyDataInstance(){

		releaseMyDataInstance();
		myDataObj = new MyDataObject();
    	return myDataObj;   
    		
	}
	
	public static void releaseMyDataInstance(){
		
		if(myDataObj != null){
			myDataObj.releaseResources();
			myDataObj = null;
		}
	}	

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	    // Request code 200 forwards the first grant result to the scanner; an empty result array
	    // counts as a denial.
	    switch (requestCode) {
	        case 200:
	        	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
	        		if(lookForDevice != null)
	        			lookForDevice.OnPermissionReply(true);
	        	}
	        	else{
	        		if(lookForDevice != null)
	        			lookForDevice.OnPermissionReply(false);
	        	}
	            break;
	        }
	}
	
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
	    int action = event.getAction();
	    int keyCode = event.getKeyCode();
	    switch (keyCode) {
	    case KeyEvent.KEYCODE_VOLUME_DOWN:
	        // holding volume down changes the discovery started by the search button
	        volumeDownKeyIsPressed = (action == KeyEvent.ACTION_DOWN);
	        break;
	    default:
	        break;
	    }
	    // Every key event is still passed on, so volume down keeps its normal effect while also
	    // being tracked.
	    return super.dispatchKeyEvent(event);
	}
	
	/**
	 * Used when the group is chosen by code rather than by the spinner, so the spinner is moved to
	 * match.
	 */
	private void setCurrentGroup(String groupname) {
		setCurrentGroup(groupname, false);
	}
	
	/**
	 * In MODE_MOVE_TO_GROUP only currentGroup changes and the list keeps showing the source group,
	 * so picking a spinner group there only sets the target that moveTo uses; a list made anew in
	 * move mode has no group yet and gets this one.
	 */
	private void setCurrentGroup(String groupname, boolean calledFromGroupSpinner) {

		// update sensor list if not moving from group to group, or if it has none yet
        if(mode != MODE_MOVE_TO_GROUP || listDevicesFound.getAdapter() == null){
        	// must know the group to get sensors that belong to it
    		DeviceGroup dg = DeviceGroupsDB.getInstance().getGroup(groupname);
    		// update sensors found, and give it a new adapter
            groupDevicesCnt.setText(String.valueOf(dg.size()));
            // Detaching the observer from the old adapter keeps that adapter from writing stale
            // counts into the label.
            if(listDevicesFound.getAdapter() != null)
                listDevicesFound.getAdapter().unregisterDataSetObserver(listDevicesDataChangeObserver);          
            listDevicesFound.setAdapter(dg.getAdapter(this));
            listDevicesFound.getAdapter().registerDataSetObserver(listDevicesDataChangeObserver);
        }

        // The spinner's own listener passes true, so the spinner is not set again from inside it;
        // a name not found (index -1) leaves the spinner where it is.
        if(calledFromGroupSpinner == false){
	    	// must update group spinner if not already, it's done on spinner click
        	int index = DeviceGroupsDB.getInstance().getGroupIndex(groupname);
        	if(index != -1)
        		spinnerGroups.setSelection(index);
        }
		
        currentGroup = groupname;
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_sensor);
               
        // Done first, before the group database is used below for the spinner and the list.
        DeviceGroupsDB.setContext(getApplicationContext());
        // Initialize components
        btnScanDevice = findViewById(R.id.buttonSearch);
        btnMode = findViewById(R.id.buttonMode);
        stateBluetooth = findViewById(R.id.textView1);
        groupDevicesCnt = findViewById(R.id.textViewGroupDevicesCnt);
        spinnerGroups = findViewById(R.id.spinnerGrp);
        listDevicesFound = findViewById(R.id.list_discovered);
        listDevicesFound.setEnabled(true);
        
        // setup spinner
        spinnerGroups.setAdapter(DeviceGroupsDB.getInstance().getGroupsAdapter(ChooseSensorActivity.this));
        // Selecting a group loads it, except in move mode. In move mode with no scan running, the
        // status shows source => target; for example, moving from A while choosing B shows the
        // select-sensors text followed by A => B.
        spinnerGroups.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int index, long id) {
				if(index >= 0){
					String groupname = DeviceGroupsDB.getInstance().deviceGroups.get(index).name;
					setCurrentGroup(groupname, true);
			        if(lookForDevice.bluetoothAdapter.isDiscovering() == false){
						if(mode == MODE_MOVE_TO_GROUP){
							String msg = getResources().getString(R.string.select_sensors) + " " + moveFromGroup + " => " + groupname;
							stateBluetooth.setText(msg);
						}
			        }
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
        });
        // setup mode button
        btnMode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Example: mode 2 plus one is 3, which is above MODE_MAXIMUM_VALUE, so it wraps to
				// MODE_CONNECT. Leaving move mode reloads currentGroup (the target) into the list,
				// since move mode never loaded it.
				boolean wasMovingFromGroup = (mode == MODE_MOVE_TO_GROUP);
				// update mode
				mode++;
				if(mode > MODE_MAXIMUM_VALUE)
					mode = MODE_CONNECT;
				// update current group if mode = move target,
				// else moving target won't load sensors in group
				if(wasMovingFromGroup)
					setCurrentGroup(currentGroup);
				// Entering move mode records the group currently on screen as the source.
				if(mode == MODE_MOVE_TO_GROUP)
					moveFromGroup = currentGroup;
				// update display
				onModeUpdate();
			}
		});
        // The click depends on runningOperation: idle starts a scan, discovery cancels it, and a
        // batch test is stopped with the button disabled. During OPERATION_CONNECT the click does
        // nothing.
        btnScanDeviceOnClickListener= new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				
		        if(runningOperation == OPERATION_NONE){
		        	// Shows the group named "S" both before and after starting discovery; holding
		        	// volume down passes false to startDiscovery.
		        	setCurrentGroup(DeviceGroupsDB.LAST_SCAN_GROUP);
					// check for bluetooth state, it can get turned off by another activity
		        	CheckBlueToothState();
			        // look for devices
					lookForDevice.startDiscovery(volumeDownKeyIsPressed == false);
		        	setCurrentGroup(DeviceGroupsDB.LAST_SCAN_GROUP);	        	
		    		setRunningOperation(OPERATION_DISCOVERY);
		    		return;
		        }
		        if(runningOperation == OPERATION_DISCOVERY){
		    		lookForDevice.cancelDiscovery();
		    		setRunningOperation(OPERATION_NONE);
					// broadcast on screen current state of blue tooth
	    			CheckBlueToothState();      
					return;		        	
		        }
		        // The button stays disabled until connectNextDevice next runs, sees
		        // batchConnectRunning cleared and calls setRunningOperation(OPERATION_NONE).
		        if(runningOperation == OPERATION_CHECK_GROUP_CONNECTION){
		        	btnScanDevice.setEnabled(false);
		        	stopBatchConnect();
				}
			}
    		
    	};
    	// set click listener
    	btnScanDevice.setOnClickListener(btnScanDeviceOnClickListener);       
        // set up the ListView for discovered devices
        listDevicesFound.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int indexInAdapter, long id) {
				// get selected device
				DeviceItem device = ((DeviceAdapter)listDevicesFound.getAdapter()).getItem(indexInAdapter);
				// please see mode definitions among the class fields
				switch(mode){
				case MODE_CONNECT:
					connectTo(device);
					break;
				case MODE_MOVE_TO_GROUP:
					moveTo(device);
					break;
				case MODE_REMOVE_FROM_GROUP:
					removeFrom(device);
					break;			
				}
			}
        });
        // set up the device scanner
        if(lookForDevice == null){        
	        // First creation: the scanner is built and a scan is started with true right away.
	        lookForDevice = new LookForDevice(ChooseSensorActivity.this);
	        lookForDevice.setChooser(ChooseSensorActivity.this);	        
	        // check for bluetooth state, it can get turned off by another activity
	        CheckBlueToothState();	        
	        // setup look for device
	        lookForDevice.startDiscovery(true);
	        // initialize all devices in group
	        setCurrentGroup(DeviceGroupsDB.LAST_SCAN_GROUP);
	        // update button look
			setRunningOperation(OPERATION_DISCOVERY);
        }
        else{
        	// The scanner already exists from an earlier instance of this activity, so this
        	// instance attaches to it and syncs the button and status with the scanner's state
        	// instead of rescanning.
        	lookForDevice.setChooser(ChooseSensorActivity.this);	        
	        // check for bluetooth state, it can get turned off by another activity
	        CheckBlueToothState();
	        // update view with any change done on scanner while we were away
	        onBlueToothChangeState(lookForDevice.getLastBtState());
	        // make sure this activity receives messages from look for device
	        lookForDevice.register(ChooseSensorActivity.this);
	        // update running operation
	        if(lookForDevice.bluetoothAdapter.isDiscovering())
	        	setRunningOperation(OPERATION_DISCOVERY);
	        else
	        	setRunningOperation(OPERATION_NONE);        
        }
        
    	// set current group same as the default spinner group
    	setCurrentGroup(DeviceGroupsDB.PREVIOUS_DEVICES_GROUP);
    	// A screen made anew in move mode moves from the group it now shows.
    	if(mode == MODE_MOVE_TO_GROUP)
    		moveFromGroup = currentGroup;
        // Runs after the final setCurrentGroup(PREVIOUS_DEVICES_GROUP), so the status text, list
        // color, mode button and title match the static mode, which survives recreation.
        onModeUpdate();
    }
    
	/**
	 * Acts on currentGroup, which is whatever group the spinner last set.
	 */
	protected void removeFrom(DeviceItem device) {
    	// registered device list, remove device from group
		DeviceGroupsDB.getInstance().removeDevice(device, currentGroup);
	}
	
	/**
	 * In move mode currentGroup is the target picked in the spinner, while the list still shows
	 * moveFromGroup.
	 */
	protected void moveTo(DeviceItem device) {
    	// registered device list, add device to group
		DeviceGroupsDB.getInstance().addDevice(device, currentGroup);
	}

    /**
     * While a batch test runs, only lastConnectRequestedDevice is updated. Otherwise any scan is
     * stopped, MainActivity opens with the device MAC, and OPERATION_CONNECT disables the search
     * button until onActivityResult resets it.
     */
    protected void connectTo(DeviceItem device) {
    	// keep reference for when activity returns from current
    	// connected device
    	lastConnectRequestedDevice = device;
		// not while the group connection test is running
		if(runningOperation != OPERATION_CHECK_GROUP_CONNECTION){
			// cancel scan to save battery and interference with bt module
			if (runningOperation == OPERATION_DISCOVERY || lookForDevice.bluetoothAdapter.isDiscovering()) {
	    		lookForDevice.cancelDiscovery();
	    		// check for bluetooth state, it can get turned off by another activity
	        	CheckBlueToothState();
			}
			// connect to selected device
	        Intent serverIntent = new Intent(ChooseSensorActivity.this, MainActivity.class);
	        // sending mac address to main activity
	        serverIntent.putExtra(EXTRA_DEVICE_ADDRESS, device.mac);
	        startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
			setRunningOperation(OPERATION_CONNECT);
		}
	}
    
    /**
     * The group removed is the spinner's selected item, read when Yes is pressed; No only closes
     * the dialog.
     */
    protected void remGroup() {	
		AlertDialog.Builder alert = new AlertDialog.Builder(ChooseSensorActivity.this);
		alert.setTitle(getResources().getString(R.string.rem_group) + " " + currentGroup);  
		alert.setMessage(R.string.are_you_sure);  		      
		alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {  
		public void onClick(DialogInterface dialog, int whichButton) {        	  
           	DeviceGroupsDB.getInstance().removeGroup(spinnerGroups.getSelectedItem().toString());
           	setCurrentGroup(DeviceGroupsDB.PREVIOUS_DEVICES_GROUP);
		}  
		});  		      
		alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {  
			public void onClick(DialogInterface dialog, int whichButton) {    
		    }
		});  		
		alert.show();
    }

    /**
     * OK passes the typed text as-is to addGroup; Cancel only closes the dialog.
     */
    protected void addGroup() {	
		AlertDialog.Builder alert = new AlertDialog.Builder(ChooseSensorActivity.this);
		alert.setTitle(R.string.add_group);  
		alert.setMessage(R.string.enter_group_name);  
		// Set an EditText view to get user input   
		final EditText input = new EditText(ChooseSensorActivity.this);
		alert.setView(input);  		      
		alert.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {  
           public void onClick(DialogInterface dialog, int whichButton) {        	  
           	String value = input.getText().toString();
           	DeviceGroupsDB.getInstance().addGroup(value);
           	}  
		});  		      
		alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {  
			public void onClick(DialogInterface dialog, int whichButton) {    
		    }
		});   		
		alert.show();
    }
    
    /**
     * Any mode outside the three known values is reset to MODE_CONNECT. The prompt is kept off the
     * status line while a scan runs, so scan progress text is not overwritten. The list color,
     * mode button image and title always change.
     */
    protected void onModeUpdate(){
    	String msg = null;
    	int id, modeStrId, color = Color.BLACK;
    	switch(mode){
    	case MODE_CONNECT:
    		id = R.drawable.connect;
    		modeStrId = R.string.connect_mode;
    		msg = getResources().getString(R.string.select_a_sensor_to_connect);
    		break;
    	case MODE_MOVE_TO_GROUP:
    		msg = getResources().getString(R.string.select_target_group);
    		id = R.drawable.arrowleft;
    		modeStrId = R.string.move_to_group_mode;
			color = 0xff336600;
    		break;
    	case MODE_REMOVE_FROM_GROUP:
     		msg = getResources().getString(R.string.select_sensor_to_delete);
    		id = R.drawable.remove;
    		modeStrId = R.string.remove_from_group_mode;
			color = 0xff800000;
    		break;
    	default:
    		mode = MODE_CONNECT;
    		id = R.drawable.connect;
    		modeStrId = R.string.connect_mode;
    		msg = getResources().getString(R.string.select_a_sensor_to_connect);
    		break;
    	}
    	if(lookForDevice.bluetoothAdapter.isDiscovering() == false && msg != null)
    		stateBluetooth.setText(msg);     		
    	listDevicesFound.setBackgroundColor(color);
    	btnMode.setBackgroundDrawable(getResources().getDrawable(id));
       	setTitle(getResources().getText(R.string.app_name) + " - " + getResources().getText(modeStrId));
    }

    /**
     * The scanner is static and outlives this activity, so it is detached here; a later onCreate
     * reattaches it with setChooser and register.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();        
        // stop receiving scanner broadcasts
        lookForDevice.unregisterReceiver(this);
        // remove this reference from look for device
        lookForDevice.setChooser(null);
        // a running group connection check ends with the screen
        stopBatchConnect();
	}    

    /**
     * Saves the group database each time the activity leaves the screen, including changes from
     * the group dialogs and counter resets.
     */
    @Override
    public void onStop() {
        super.onStop();
        // save data in db
        DeviceGroupsDB.getInstance().storeData();
    }
    
    //
    // callback methods from LookForDevice object
    //
    void onNewDevice(BluetoothDevice device){
		// allow clicking on device
        listDevicesFound.setEnabled(true);
        updateFoundInfo();
	}
    
	/**
	 * The status shows the searching and found texts, then the size of lastScanGroup, then the
	 * scanner's scanCounter in parentheses. For example, 3 devices on scan 2 ends in 3 (#2).
	 */
	private void updateFoundInfo() {
		// info on screen
        stateBluetooth.setText(getResources().getString(R.string.searching) + " " + getResources().getString(R.string._found) + String.valueOf(DeviceGroupsDB.getInstance().lastScanGroup.size()) + " (#" + String.valueOf(lookForDevice.scanCounter) + ")");
	}

    /**
     * Called by the scanner; empties the last-scan group held in the database.
     */
    void onClearDevices(){
    	// clear devices in list and in devices collection
    	DeviceGroupsDB.getInstance().clearScan();
    }    

    /**
     * Sets the status text from the scanner's adapter. When Bluetooth is off, it also asks the
     * user to enable it, and the answer returns to onActivityResult as REQUEST_ENABLE_BT. The
     * discovering text appears only while some operation is running.
     */
    private void CheckBlueToothState(){
    	
        if (lookForDevice.bluetoothAdapter == null){
        	stateBluetooth.setText(getResources().getString(R.string.bluetooth_not_supported));
        }
        else{
            if (lookForDevice.bluetoothAdapter.isEnabled()){
                if (lookForDevice.bluetoothAdapter.isDiscovering()){
                	// skip message when user is not interested in discoverying
                	if(runningOperation != OPERATION_NONE)
                		stateBluetooth.setText(getResources().getString(R.string.bluetooth_is_discoverying));
                }
                else{
                	stateBluetooth.setText(getResources().getString(R.string.bluetooth_is_enabled));
                }
            }
            else{
            	stateBluetooth.setText(getResources().getString(R.string.bluetooth_is_not_enabled));           	
            	Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            	startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }
        }
    } 


    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.choose_sensor, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        // Menu items at positions 4 and 5 are enabled only while nothing runs, and item 1 only
        // when currentGroup is not reserved. The positions follow the item order in the
        // choose_sensor menu.
        menu.getItem(4).setEnabled(runningOperation == OPERATION_NONE);
        menu.getItem(5).setEnabled(runningOperation == OPERATION_NONE);
        menu.getItem(1).setEnabled(DeviceGroupsDB.isReservedGroup(currentGroup) == false);
        return true;
    }

    /**
     * Clearing the flag makes the next connectNextDevice call end the batch; stopping the service
     * ends the current connection attempt.
     */
    protected void stopBatchConnect() {
    	batchConnectRunning = false;
    	if(mCommService != null)
    		mCommService.stop();
	}
    
    //
    //  Activity management
    //

	public void onBlueToothChangeState(int state){	    
		// bt module changed state, lets see if we have something in our list
    	switch(state){
    	
    	// State 1 refreshes the found count and rebuilds the menu on API levels above 10, so
    	// onPrepareOptionsMenu re-evaluates. It then marks discovery as running.
    	case 1:
    		updateFoundInfo();
            if (Build.VERSION.SDK_INT > 10)
                invalidateOptionsMenu();
    		setRunningOperation(OPERATION_DISCOVERY);
    		break;
    	// State 2 reports whether the last scan found anything and returns to idle.
    	case 2:
    		if(  DeviceGroupsDB.getInstance().lastScanGroup.size() == 0)
    			stateBluetooth.setText(getResources().getString(R.string.no_sensor_found));
    		else{
    			stateBluetooth.setText(getResources().getString(R.string.select_a_sensor_to_connect));
    	        // reenable the devices list
    	        listDevicesFound.setEnabled(true);
    		}
    		setRunningOperation(OPERATION_NONE);
    		break;
    	}
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        switch (requestCode){
        // Back from MainActivity: the shared MyDataObject is dropped, and for
        // CONNECT_DEVICE_RCODE_CHANGETAG a service discovery starts on the same MAC. The search
        // button is always re-enabled.
        case REQUEST_CONNECT_DEVICE:
        	
            // when returning from connection make sure do not use my data it has never been released
    		releaseMyDataInstance();            
    		if(resultCode == ChooseSensorActivity.CONNECT_DEVICE_RCODE_CHANGETAG && lastConnectRequestedDevice != null){
                final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(lastConnectRequestedDevice.mac);
    			// in case connection dropped, save any of the tag data
        		if(device != null)
        			LookForDevice.startServiceDiscovery(device);
    		}    		
    		setRunningOperation(OPERATION_NONE);
    		
            break;
        // Reached both from CheckBlueToothState and from askToEnableBluetooth; batchConnectRunning
        // tells the two apart.
        case REQUEST_ENABLE_BT:
        	
        	// if this was for batch we continue, we might have turned off BT
        	if(batchConnectRunning){
        		connectNextDevice();
        	}
        	else{
        		CheckBlueToothState();
        		setRunningOperation(OPERATION_NONE);
        	}
            break;
        }
    }

    // runs whenever menu is selected
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Handle item selection
        switch (item.getItemId()){
        case R.id.new_group:
            addGroup();
            return true;
        case R.id.remove_group:
            remGroup();
            return true;
        case R.id.reset_live_counters:
            DeviceGroupsDB.getInstance().resetLiveCounters();
            return true;
        case R.id.reset_connection_counters:
            DeviceGroupsDB.getInstance().resetConnectCounters();
            return true;
        case R.id.check_group_connection:
           	startGroupConnectionTest();
            return true;
        case R.id.refresh_online:
        	refreshOnline();
        	return true;
        case R.id.about:
            AboutDialog about = new AboutDialog(this);
            about.setTitle(R.string.about_this_app);
            about.show();
            // falls through to the default handling
        default:
            return super.onOptionsItemSelected(item);
        }
    }

	/**
	 * OPERATION_CONNECT disables the button without changing its text; the other states enable it
	 * with a Search or Cancel label.
	 */
	void setRunningOperation(int state) {
		
		// update UI 
		switch(state){
		case OPERATION_NONE:
	        btnScanDevice.setEnabled(true);
			btnScanDevice.setText(getResources().getString(R.string.search));
			break;
		case OPERATION_DISCOVERY:
	        btnScanDevice.setEnabled(true);
			btnScanDevice.setText(getResources().getString(R.string.cancel));
			break;
		case OPERATION_CHECK_GROUP_CONNECTION:
	        btnScanDevice.setEnabled(true);
			btnScanDevice.setText(getResources().getString(R.string.cancel));
			break;
		case OPERATION_CONNECT:
	        btnScanDevice.setEnabled(false);
			break;
		}
		
		// update current running operation state
		runningOperation = state;
	}
	
	/**
	 * Only when idle: starts a service discovery by MAC for every device of currentGroup; an
	 * unknown group does nothing.
	 */
	private void refreshOnline() {
		
		if (runningOperation == OPERATION_NONE) {

	        DeviceGroup dg = DeviceGroupsDB.getInstance().getGroup(currentGroup);
	        
	        if(dg != null){
	        	
		        for (int n = 0; n < dg.size(); n++){
	                final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(dg.get(n).mac);
	                if(device != null)
	        			LookForDevice.startServiceDiscovery(device);
		        }
	        }

		}
	}    

	/**
	 * batchConnectIndex is the next position in batchCheckGroup to try. batchCheckGroup stays
	 * fixed even if currentGroup changes during the run.
	 */
	private int batchConnectIndex = 0;
	private boolean batchConnectRunning = false;
	private String batchCheckGroup;

	/**
	 * Runs only for a non-empty group while no scan runs. Bluetooth is disabled, and 2000 ms later
	 * askToEnableBluetooth asks to re-enable it; batchConnectRunning is set before that request's
	 * result can come back.
	 */
	private void startGroupConnectionTest() {
		
		batchCheckGroup = currentGroup;
		// do not if group is empty
        if(DeviceGroupsDB.getInstance().getGroup(batchCheckGroup).size() > 0){
        	
        	batchConnectIndex = 0;
			// do not while discovery is running
	        if(lookForDevice.bluetoothAdapter.isDiscovering() == false){
	        	setRunningOperation(OPERATION_CHECK_GROUP_CONNECTION);
	        	// turn bluetooth off, askToEnableBluetooth asks to turn it on again and
	        	// connectNextDevice connects
	        	BluetoothAdapter.getDefaultAdapter().disable(); 
	        	batchConnectRunning = true;
	            Handler handler = new Handler();
	            handler.postDelayed(new Runnable() {                  
	                public void run() {
	                	askToEnableBluetooth();
	                }
	            }, 2000);
	        }
        }
	}

	//
	// Batch connect manager
	//

	public void askToEnableBluetooth(){
		// The result is handled in onActivityResult, which calls connectNextDevice while
		// batchConnectRunning is true.
		Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);		
	}

	BluetoothAdapter mBluetoothAdapter = null;
	BluetoothDevice btDevice = null;
	BluetoothCommService mCommService = null;
	// Name of the connected device
	String mConnectedDeviceName = "";
	// Mac of the connected device
	String mConnectedDeviceMac = "";
	
    /**
     * Re-reads the group on each call, so edits made during the run take effect. Example with two
     * devices: the first call shows next:#1, connects index 0 and moves the index to 1. The second
     * shows next:#2 and moves it to 2. The third finds 2 not below size 2 and ends the run.
     */
    public void connectNextDevice(){
		// get updated device list
		DeviceGroup deviceCollection = DeviceGroupsDB.getInstance().getGroup(batchCheckGroup);
		if(deviceCollection != null && batchConnectIndex < deviceCollection.size() && batchConnectRunning == true){
	        stateBluetooth.setText("next:#" + String.valueOf(batchConnectIndex + 1));
			// connect next
			connect(deviceCollection.get(batchConnectIndex).mac);
			batchConnectIndex++;
		}
		else{
			batchConnectRunning = false;
			stateBluetooth.setText(getResources().getText(R.string.check_group_connection_done));
			setRunningOperation(OPERATION_NONE);
		}
	}
	
	/**
	 * One BluetoothCommService is created on first use and reused for every later address; its
	 * events go to mHandler. If there is no adapter, the activity finishes.
	 */
	public void connect(String address){

		 mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	 
		// If the adapter is null, then Bluetooth is not supported
		if (mBluetoothAdapter == null) {
			Toast.makeText(this, getResources().getString(R.string.bluetooth_not_available), Toast.LENGTH_LONG).show();
			finish();
		}
		else{
			// save mac
			mConnectedDeviceMac = address;
		    // Get the BLuetoothDevice object
			btDevice = mBluetoothAdapter.getRemoteDevice(address);      
			if(mCommService == null)
				mCommService = new BluetoothCommService(this, mHandler);    
		    
		    mCommService.connect(btDevice);
		}
	}

	/**
	 * Stops the current connection and, when it succeeded, adds one to the stored connection count
	 * for mConnectedDeviceMac.
	 */
	protected void goToNextDevice(boolean success) {
		
		mCommService.stop();
		
		if(success == true)
			DeviceGroupsDB.getInstance().incrementConnection(mConnectedDeviceMac);
	}

	/**
	 * Messages from BluetoothCommService drive the batch. With what 1, arg1 3 counts a success,
	 * arg1 4 counts nothing, and arg1 0 schedules connectNextDevice after 500 ms, so the batch
	 * moves on only when arg1 0 arrives.
	 */
	public final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MyDataObject.MESSAGE_STATE_CHANGE:
				switch (msg.arg1) {
				case BluetoothCommService.STATE_CONNECTED:
					stateBluetooth.setText(mConnectedDeviceName + " " + getResources().getString(R.string.title_connected));
					// count the connection and stop the current one
					goToNextDevice(true);
					break;
				case BluetoothCommService.STATE_CONNECTING:
					// batchConnectIndex was already incremented in connectNextDevice, so this shows
					// the same 1-based number as the earlier next:# text.
					stateBluetooth.setText(getResources().getString(R.string.title_connecting) + " #" + String.valueOf(batchConnectIndex));
					break;
				case BluetoothCommService.STATE_NONE:
					// delay before connecting the next device
					Handler myHandler = new Handler();
					myHandler.postDelayed(new Runnable() {
						public void run() {
							connectNextDevice();
						}
					}, 500);
					break;
				case BluetoothCommService.STATE_CONNECT_FAILED:
					goToNextDevice(false);
					stateBluetooth.setText(getResources().getString(R.string.unable_to_connect_device) + " #" + String.valueOf(batchConnectIndex));
					break;
				}
				break;
			// Stores the reported name, shows it, and adds the device to the registered collection
			// under the MAC that was passed to connect.
			case MyDataObject.MESSAGE_DEVICE_NAME:
				// save the connected device's name
				mConnectedDeviceName = msg.getData().getString(MyDataObject.DEVICE_NAME);
				stateBluetooth.setText(mConnectedDeviceName);
				// add device to registered collection	
				DeviceGroupsDB.getInstance().addDeviceFromScan(new DeviceItem(mConnectedDeviceMac,mConnectedDeviceName),0);
				break;
	
			}
		}
	};

}
