/*
 * Drives a screen that configures one Bluetooth sensor. It opens the link through loadMyData, then
 * receives device values through reportInfo and link events through handleMessageSecond, both
 * called on it as the second subscriber of a shared MyDataObject. Incoming zero, span and current
 * readings are mapped onto three seek bars. Their range is held in the static scaleMin and
 * scaleMax and widens itself around the readings, while lock, login and manual-mode flags decide
 * which controls are enabled. User actions go back out as ProtoCmd calls such as setLevel, lock,
 * login and setPass. The MyDataObject is handed across configuration changes so the connection
 * outlives the activity instance, and static fields keep the scale and the warning status.
 */
package br.com.talvenix.sc300dconfig;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBarMarked;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

public class MainActivity extends Activity implements SubscriberIntf {
    /**
     * Steps of the unlocked-but-not-logged-in warning kept in inconsistencyReportStatus: not yet
     * shown, dialog shown, user answered.
     */
    static final int INCONSISTENCY_NOT_REPORTED = 0;
    static final int INCONSISTENCY_START_REPORT = 1;
    static final int INCONSISTENCY_USER_REPLIED = 2;

    /**
     * Highest protocol version accepted; a device reporting a larger one in item 0 gets a dialog
     * that closes the screen with RESULT_CANCELED.
     */
    private static final int MAX_SUPPORTED_PROTOCOL_VERSION = 1;

    // Intent request codes
    public static final int REQUEST_CONNECT_DEVICE = 1;
    /**
     * Request code for the enable-Bluetooth prompt; onActivityResult matches it to reconnect after
     * retryOnce.
     */
    private static final int REQUEST_ENABLE_BT = 1;

    /**
     * Default bounds of the displayed value range, restored by resetScale whenever a new
     * connection is made.
     */
    private static final int     SCALE_MIN_DEFAULT = 100000;
    private static final int     SCALE_MAX_DEFAULT = 500000;
    /**
     * Static so the chosen range survives the activity being recreated; every seek bar runs from 0
     * to scaleMax, and scaleToSeekBars maps [scaleMin, scaleMax] onto that.
     */
    private static int scaleMin = SCALE_MIN_DEFAULT;
    private static int scaleMax = SCALE_MAX_DEFAULT;

    /**
     * Static so a warning already shown or answered is not repeated when the activity is
     * recreated; it returns to NOT_REPORTED only in onCreate, on a fresh connection or when a
     * shown dialog was lost.
     */
    static int inconsistencyReportStatus ;
    /**
     * MAC address from the launching intent, kept static so reconnect can use it and the group
     * spinner can file this device.
     */
    private static String lastTargetMac=null;

    private Button btnBlink;
    private Button btnPass;
    private Button btnScale;

    private SeekBar seekZero;
    private SeekBar seekSpan;
    private SeekBarMarked seekCurrent;
    private TextView textViewCurrValue;
    private TextView textViewCurrZero;
    private TextView textViewCurrSpan;

    private TextView textViewScaleMin;
    private TextView textViewScaleMax;
    private CheckBox checkBoxManualSet;
    private TextView textVersion;
    private TextView textTemperature;
    private TextView textViewFired;

    private LinearLayout linearLayoutFilter;

    private CheckBox checkBoxLocked;

    private Spinner spinnerGroup;
    private Spinner spinnerFilter;

    private Button btnZero;
    private Button btnSpan;
    private Button btnTag;

    /**
     * True once the device reports a login, or always when the protocol needs no password;
     * lockCheckChange reads it to decide whether to ask for one.
     */
    private boolean loggedIn=false;

    /**
     * Last status LED bit from item 5; it starts at 2, a value the masked bit can never take, so
     * the first report always paints textViewFired.
     */
    private int m_statusLed=2;

    /**
     * Last values used by reloadAutoScale; -1 means nothing has arrived yet, and reloadAutoScale
     * waits until all three are above zero.
     */
    private int m_lastSpan=-1;
    private int m_lastZero=-1;
    private int m_lastCurrent=-1;

    /**
     * Lets reloadAutoScale run once; its delayed task clears it, and setZero and setSpan set it
     * again so the range is rebuilt after a new level is stored.
     */
    private boolean m_enableReload=true;

    /**
     * Forwards user toggles of the lock box to the device; reportInfo detaches it while mirroring
     * the device's lock bit so that update is not echoed back.
     */
    private CompoundButton.OnCheckedChangeListener checkChgListener=new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            lockCheckChange(isChecked);
        }

    };

    /**
     * Shared connection, command and state object; onCreate sets it from the retained instance or
     * loadMyData, and reconnect replaces it after a Bluetooth restart.
     */
    MyDataObject mdata = null;

    /**
     * Kept in a field so reportInfo can detach and reattach it around a device-driven selection.
     */
    private AdapterView.OnItemSelectedListener filterSelectedListener = null;

    /**
     * Once current, span and zero have all been seen, waits one second and rebuilds the range from
     * scratch. Min and max collapse to the current value, then autoScaleUpdate widens them to
     * cover span and zero with a 10000 margin. Example: current 200000, span 300000 and zero
     * 150000 give [140000, 310000]. The task reads the fields when it runs, and each qualifying
     * call before then posts another task.
     */
    private void reloadAutoScale(){
        if (m_lastCurrent>0 && m_lastSpan>0 && m_lastZero>0 &&
            m_enableReload){

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
              public void run() {
                setScaleMin(m_lastCurrent);
                setScaleMax(m_lastCurrent);
                  autoScaleUpdate(m_lastSpan);
                  autoScaleUpdate(m_lastZero);
                  // Cleared only here, so later readings stop rebuilding the range until setZero
                  // or setSpan sets it again.
                  m_enableReload=false;
              }
            }, 1000);
        }
    }

    /**
     * The three updaters only record the value and try a rebuild; reportInfo calls them before
     * autoScaleUpdate.
     */
    private void updateSpan(int span){
        m_lastSpan=span;
        reloadAutoScale();
    }

    private void updateZero(int zero){
        m_lastZero=zero;
        reloadAutoScale();
    }

    private void updateCurrent(int current){
        m_lastCurrent=current;
        reloadAutoScale();
    }

    /**
     * Only the static bounds and their labels change here; the seek bar maxima follow at the next
     * scaleChanged.
     */
    private void resetScale() {
        setScaleMin(SCALE_MIN_DEFAULT);
        setScaleMax(SCALE_MAX_DEFAULT);
    }

    /**
     * Linear map of a from [aMin, aMax] to [bMin, bMax], truncating toward zero. The product is
     * computed in long because (a - aMin) times the target width easily passes the int limit:
     * 200000 * 500000 is 1e11. A zero-width source is treated as width 1 instead of dividing by
     * zero. Example: scale(300000, 100000, 500000, 0, 500000) = 200000 * 500000 / 400000 = 250000.
     */
    int scale(int a, int aMin, int aMax, int bMin, int bMax) {
        int aDiff = aMax - aMin;
        if(aDiff == 0)
            aDiff = 1;
        return (int) ((((long)(a - aMin) * (bMax - bMin)) / aDiff) + bMin);
    }


    /**
     * Device value to seek bar position: scaleMin lands on 0 and scaleMax on scaleMax, and values
     * below scaleMin give negative positions.
     */
    int scaleToSeekBars(int level)
    {
        return scale(level, scaleMin, scaleMax, 0, scaleMax);
    }

    /**
     * Inverse of scaleToSeekBars: position 250000 with the default range gives 250000 * 400000 /
     * 500000 + 100000 = 300000, up to integer truncation.
     */
    int scaleFromSeekBars(int seekValue) {
        return scale(seekValue, 0, scaleMax, scaleMin, scaleMax);
    }

    /**
     * The password button is enabled only when logged in and btnZero is enabled, which
     * lockStateChanged ties to the unlocked state; setEnabled is called only when that result
     * changes.
     */
    void loginStateChanged(boolean loginState){
        if (!isPasswordRequired()){
            loggedIn=true;
        }
        else {
            loggedIn = loginState;
        }

        if (btnPass.isEnabled() != (loggedIn && btnZero.isEnabled())) {
            btnPass.setEnabled(loggedIn && btnZero.isEnabled());
        }
    }

    /**
     * Locking disables every control that writes to the device and unticks manual mode, which
     * through its listener also disables the zero and span sliders. The password button follows
     * !lock here, and loginStateChanged corrects it when reportInfo calls it right after.
     */
    void lockStateChanged(boolean lock){
        checkBoxManualSet.setEnabled(!lock);
        btnZero.setEnabled(!lock);
        btnSpan.setEnabled(!lock);
        btnTag.setEnabled(!lock);
        spinnerFilter.setEnabled(!lock);
        btnPass.setEnabled(!lock);

        if (lock) {
            checkBoxManualSet.setChecked(false);
            btnPass.setEnabled(false);
        }
    }

    /**
     * Manual mode makes the sliders editable and the scale button unusable; outside it, setZero
     * and setSpan send 0 instead of a slider value.
     */
    void manualSetState(boolean enable){
        seekSpan.setEnabled(enable);
        seekZero.setEnabled(enable);
        btnScale.setEnabled(!enable);
    }

    /**
     * Disconnecting forces the locked, non-manual layout whatever the last device state was;
     * connecting records the connection for lastTargetMac through DeviceGroupsDB.
     */
    void connectStateChange(boolean connected){
        btnBlink.setEnabled(connected);
        checkBoxLocked.setEnabled(connected);

        if (!connected){
            lockStateChanged(true);
            manualSetState(false);
        }
        else{
            DeviceGroupsDB.getInstance().incrementConnection(lastTargetMac);
        }
    }

    /**
     * Starts every control in the disconnected, locked layout until handleMessageSecond and
     * reportInfo report otherwise.
     */
    void initStates(){
        lockStateChanged(true);
        manualSetState(false);
        connectStateChange(false);                  
    }

    /**
     * Applies the current scaleMax to all three bars; it is needed after any widening because
     * positions range from 0 to scaleMax.
     */
    public void scaleChanged()
    {
    	seekCurrent.setMax(scaleMax);
    	seekZero.setMax(scaleMax);
    	seekSpan.setMax(scaleMax);
    }

    /**
     * Only ever widens the range: it lowers scaleMin or raises scaleMax to keep data within 10000
     * of each edge, clamping the lower edge at 0. Example: with [100000, 500000] and data 50000,
     * min becomes 40000 and max 60000, so scaleMin drops to 40000 and scaleMax stays. Non-positive
     * data is ignored.
     */
    private void autoScaleUpdate(int data)
    {
        if(data > 0)
        {
            // Atualiza range das barras automaticamente
            final int margem = 10000;
            int min = data - margem;
            int max = data + margem;
            if(min < 0)
            	min = 0;
            if(max < 0)
            	max = 0;

            if(scaleMin > min)
            {
            	setScaleMin(min);
                scaleChanged();
            }
            if(scaleMax < max)
            {
            	setScaleMax(max);
                scaleChanged();
            }
        }
    }

    /**
     * Applies one device report, where item selects what data carries. Items 2 and 3 match the
     * codes setZero and setSpan send through setLevel, and item 7 matches the filter code.
     */
    @Override
    public void reportInfo(int item, int data) {
        int p;
        switch (item){
            case MyDataObject.ERIL_VERSION:
                // Item 0 packs four bytes: the top byte must be 0 or the product is rejected, then
                // come the hardware revision, the protocol version and the software revision.
                // Example: 0x00020103 gives hardware 2, protocol 1, software 3.
                if ((data >> 24 & 0xFF) != 0){
                    // The dialog does not block, so the rest of this item still runs; closing it
                    // cancels the screen.
                    new AlertDialog.Builder(MainActivity.this).setTitle(getResources().getString(R.string.error_product))
                        .setMessage(getResources().getString(R.string.incompatible_product)).
                            setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Intent returnIntent = new Intent();
                                    MainActivity.this.setResult(RESULT_CANCELED, returnIntent);
                                    MainActivity.this.finish();
                                }
                            }).show();
                }

                // Stored before isFilterSupported and isPasswordRequired are read, since both
                // depend on it.
                mdata.setProtocolVersion(data >> 8 & 0xFF);
                if (mdata.getProtocolVersion()>MAX_SUPPORTED_PROTOCOL_VERSION)
                {
                    new AlertDialog.Builder(MainActivity.this).setTitle(getResources().getString(R.string.error_version))
                            .setMessage(getResources().getString(R.string.incompatible_version)).
                                setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        Intent returnIntent = new Intent();
                                        MainActivity.this.setResult(RESULT_CANCELED, returnIntent);
                                        MainActivity.this.finish();
                                    }
                                }).show();
                }

                linearLayoutFilter.setVisibility(!isFilterSupported()?View.INVISIBLE:View.VISIBLE);

                textVersion.setText(getResources().getString(R.string.hardRev) + String.valueOf(data >> 16 & 0xFF)+" "+
                						getResources().getString(R.string.softRev)+String.valueOf(data & 0xFF));
                // Mark 4 of the current bar is set from the software revision byte as given.
                seekCurrent.setMarkLevel(4, data & 0xFF);
                break;
            case MyDataObject.ERIL_CURRENT:
                // Non-positive current readings are dropped, leaving the last value and scale in
                // place.
                if (data>0) {
                    updateCurrent(data);
                    autoScaleUpdate(data);
                	p = scaleToSeekBars(data);
                	seekCurrent.setProgress(p);
                    textViewCurrValue.setText(String.valueOf(data));
                }
                break;
            case MyDataObject.ERIL_ZERO:
                {
                    updateZero(data);
                    autoScaleUpdate(data);
                	p = scaleToSeekBars(data);
                    // In manual mode the slider and label keep the user's pending value; only the
                    // mark on the current bar moves.
                    if (!checkBoxManualSet.isChecked()) {
                        seekZero.setProgress(p);
                        textViewCurrZero.setText(String.valueOf(data));
                    }
                    // The mark is a percentage of the bar: position 250000 on a bar of 500000
                    // gives scale(250000, 0, 500000, 0, 100) = 50.
                    seekCurrent.setMarkLevel(0, scale(p, 0, seekCurrent.getMax(), 0, 100));
                }
                break;
            case MyDataObject.ERIL_SPAN:
                {
                    updateSpan(data);
                    autoScaleUpdate(data);
                	p = scaleToSeekBars(data);
                    if (!checkBoxManualSet.isChecked()) {
                        seekSpan.setProgress(p);
                        textViewCurrSpan.setText(String.valueOf(data));
                    }
                    seekCurrent.setMarkLevel(1, scale(p, 0, seekCurrent.getMax(), 0, 100));
                }
                break;
          case MyDataObject.ERIL_ZSMskLockOutputLed:
            {
                    boolean b;

                    // Bit 10 of the status word is the lock flag and bit 14 the login flag.
                    if ((data & (1 << 10)) != 0) {
                        b = true;
                    } else {b=false;}

                    // Detaching the listener keeps this device-driven change from calling
                    // lockCheckChange and sending a lock command back.
                    checkBoxLocked.setOnCheckedChangeListener(null);
                    checkBoxLocked.setChecked(b);
                    checkBoxLocked.setOnCheckedChangeListener(checkChgListener);
                  lockStateChanged(b);

                  boolean logstate;
                  if ((data & (1 << 14)) != 0) {
                      logstate = true;
                  } else {logstate=false;}
                  // Runs after lockStateChanged so the password button reflects both the unlocked
                  // state and the login.
                  loginStateChanged(logstate);

                  // A password-protected device that is unlocked while no one is logged in
                  // triggers the one-time warning.
                  if (isPasswordRequired() && !logstate && !b){
                      UnlockedButNotLoggedIn();
                  }

                        // Bit 6 drives the fired indicator, which is repainted only when the bit
                        // changes; 0 for both colours clears them.
                        if (m_statusLed != (data >> 6 & 0x01)) {
                      m_statusLed = (data >> 6 & 0x01);

                      if (m_statusLed != 0) {
                          textViewFired.setTextColor(Color.WHITE);
                          textViewFired.setBackgroundColor(Color.BLUE);
                      }
                      else
                    {
                        textViewFired.setTextColor(0);
                        textViewFired.setBackgroundColor(0);

                    }
                  }

                    break;
            }
          case MyDataObject.ERIL_TEMPERATURE:
              // Temperature arrives in hundredths of a degree and is truncated: 2537 shows as 25C.
              textTemperature.setText(getResources().getString(R.string.temperature)+String.valueOf(data/100)+"C");
              break;
          case MyDataObject.ERIL_FILTER:

            // The device counts filters from 1 and the spinner from 0, so data 3 selects position
            // 2. The listener is detached so the selection is not sent back as a setLevel(7)
            // command.
            if (spinnerFilter.getSelectedItemPosition()+1 != data)
            {
                spinnerFilter.setOnItemSelectedListener(null);
                spinnerFilter.setSelection(data-1);
                spinnerFilter.setOnItemSelectedListener(filterSelectedListener);
            }
            break;
            default:
                break;
        }
    }

    /**
     * Both features are tied to any protocol version above 0, so version 0 devices show no filter
     * and need no password.
     */
    private boolean isFilterSupported() {
        return mdata.getProtocolVersion()>0;
    }

    private boolean isPasswordRequired(){
        return mdata.getProtocolVersion()>0;
    }

    /**
     * When a password is required and no one is logged in, asks for it and then sends login
     * followed by lock, in that order. Cancel sends nothing, and the lock box stays as toggled
     * until the next status report rewrites it. Otherwise the lock command goes out directly.
     */
    void lockCheckChange(boolean isChecked){

        if (isPasswordRequired() && !loggedIn) {
            final EditText txtPass = new EditText(MainActivity.this);
            final boolean fisChecked=isChecked;
            new AlertDialog.Builder(
                    MainActivity.this)
                    .setTitle(R.string.password)
                    .setMessage(getResources().getString(R.string.enter_password)).
                            setView(txtPass).setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                        String pass = txtPass.getText().toString();
                        mdata.protoCmd.login(pass);
                        mdata.protoCmd.lock(fisChecked);
                }
            }).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            }).show();
        }
        else {
            mdata.protoCmd.lock(isChecked);
        }
    }

    /**
     * Strips a leading "SC300D_" (7 characters) before appending the name to the title prefix, so
     * "SC300D_07" shows as "07".
     */
    void setTitleText(String s){
        String s2;
        if (s.startsWith("SC300D_"))
            s2=s.substring(7);
        else
            s2=s;

        setTitle(getResources().getString(R.string.sc300D_cfg_)+" " + s2);
    }

    void setTitleText(int id){
    	setTitleText(getResources().getString(id));
    }

    /**
     * Reuses ChooseSensorActivity's shared data instance and wires it in order: adapter, remote
     * device, a comm service bound to the object's handler, connect, then a ProtoCmd over that
     * service and postInit.
     */
    MyDataObject loadMyData(String address){

        MyDataObject dt = ChooseSensorActivity.getMyDataInstance();

        dt.mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Get the BLuetoothDevice object
        BluetoothDevice device = dt.mBluetoothAdapter.getRemoteDevice(address);

        dt.mCommService = new BluetoothCommService(this, dt.mHandler);

        dt.mCommService.connect(device);

        dt.protoCmd=new ProtoCmd(dt.mCommService, dt);

        dt.postInit();

        return dt;
    }

    /**
     * Binds views and listeners and puts the controls in the disconnected layout. It then either
     * reuses the retained MyDataObject or opens a new connection, and finally subscribes for
     * device reports.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        btnBlink = findViewById(R.id.buttonBlink);
        btnTag = findViewById(R.id.buttonTag);
        btnZero = findViewById(R.id.buttonZero);
        btnSpan = findViewById(R.id.buttonSpan);
        btnScale = findViewById(R.id.buttonScale);
        btnPass = findViewById(R.id.buttonPass);

        seekCurrent = findViewById(R.id.seekBarCurrent);
        seekCurrent.setEnabled(false);
        seekZero = findViewById(R.id.seekBarZero);
        seekSpan = findViewById(R.id.seekBarSpan);
        textViewCurrValue = findViewById(R.id.textViewCurrValue);
        textViewCurrZero = findViewById(R.id.textViewCurrZero);
        textViewCurrSpan = findViewById(R.id.textViewCurrSpan);
        textViewScaleMin = findViewById(R.id.textViewScaleMin);
        textViewScaleMax = findViewById(R.id.textViewScaleMax);
        textVersion = findViewById(R.id.textViewVersion);
        textTemperature = findViewById(R.id.textViewTemperature);
        textViewFired = findViewById(R.id.textViewFired);
        
        checkBoxLocked = findViewById(R.id.checkBoxLocked);
        checkBoxManualSet = findViewById(R.id.checkBoxManual);

        spinnerGroup = findViewById(R.id.spinnerGroupDev);
        spinnerGroup.setAdapter(DeviceGroupsDB.getInstance().getSensorScreenGroupsAdapter(this));

        spinnerFilter = findViewById(R.id.spinnerFilter);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.filter_array, R.layout.custom_spinner_layout );
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinnerFilter.setAdapter(adapter);

        this.filterSelectedListener=new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                mdata.protoCmd.setLevel(MyDataObject.ERIL_FILTER, position+1);
            }
            public void onNothingSelected(AdapterView<?> parent) {

            }
          };
        spinnerFilter.setOnItemSelectedListener(filterSelectedListener);
        
        linearLayoutFilter = findViewById(R.id.linearLayoutFilter);

       	linearLayoutFilter.setVisibility(View.INVISIBLE);
       	
        seekZero.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser)
                    textViewCurrZero.setText(String.valueOf(scaleFromSeekBars(progress)));
            }
        });

        seekSpan.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser)
                    textViewCurrSpan.setText(String.valueOf(scaleFromSeekBars(progress)));
            }
        });

        btnZero.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setZero();
            }
        });

        // The lock box gets no listener here; reportInfo attaches checkChgListener on the first
        // status report, so taps before then send nothing.
        checkBoxLocked.setOnCheckedChangeListener(null);

        btnTag.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setTag();
            }
        });

        btnSpan.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setSpan();
            }
        });

        btnBlink.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                blink();
            }
        });

        btnScale.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setScale();
            }
        });

        btnPass.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setPassword();
            }
        });

        checkBoxManualSet.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onManualCheckChanged(isChecked);
            }
            
        });

        initStates();

        // Get the intent that started this activity, to receive the MAC address
        Intent intent = getIntent();
        String address = intent.getStringExtra(ChooseSensorActivity.EXTRA_DEVICE_ADDRESS);

        lastTargetMac=address;
        String groupname = DeviceGroupsDB.getDeviceGroupName(lastTargetMac);
        // The stored group is selected before the spinner's listener is attached.
        if (groupname!=null) {
            int index= DeviceGroupsDB.getInstance().getGroupIndex(groupname);
            if (index!=-1) {
                spinnerGroup.setSelection(index);
            }
        }

        spinnerGroup.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position>=0)
                {
                    String group = DeviceGroupsDB.getInstance().deviceGroups.get(position).name;

                    // Choosing the group named "S" does not file the device; it puts the spinner
                    // back on the device's stored group. Any other group gets the device added
                    // with addDevice.
                    if (group.equals(DeviceGroupsDB.LAST_SCAN_GROUP))
                    {
                        String groupname = DeviceGroupsDB.getDeviceGroupName(lastTargetMac);
                        if (groupname!=null) {
                            int index= DeviceGroupsDB.getInstance().getGroupIndex(groupname);
                            if (index!=-1) {
                                spinnerGroup.setSelection(index);
                            }
                        }
                    }
                    else {
                        DeviceGroupsDB.getInstance().addDevice(new DeviceItem(lastTargetMac, null),group );
                    }
                }
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Kept off until the device reports a login through item 5.
        btnPass.setEnabled(false);

        // A retained object means the activity was recreated over a live connection, so no
        // reconnect or scale reset is done.
        mdata = (MyDataObject) getLastNonConfigurationInstance();

        if (mdata == null) {


            mdata = loadMyData(address);

            // A new connection resets the warning status and the static scale, which may still
            // hold the previous device's range.
            inconsistencyReportStatus = INCONSISTENCY_NOT_REPORTED;
            resetScale();
        }

        else if (inconsistencyReportStatus == INCONSISTENCY_START_REPORT) {
            // A warning dialog that was showing is lost on recreation, so the status drops back to
            // allow it to be shown again.
            inconsistencyReportStatus=INCONSISTENCY_NOT_REPORTED;
        }

        // If the adapter is null, then Bluetooth is not supported
        if (mdata.mBluetoothAdapter == null) {
            Toast.makeText(this, this.getResources().getString(R.string.bluetooth_not_available), Toast.LENGTH_LONG).show();
            finish();
        }

        else {

            // Restores control states from the shared object, then registers for its reports;
            // onDestroy clears the registration.
            connectStateChange(mdata.connectedState);
            manualSetState(mdata.manualSetEnabled);
            mdata.setSecondSubscriber(this);
        }
    }

    protected void login(String pass) {
        mdata.protoCmd.login(pass);

    }

    /**
     * Sends the new password with setPass exactly as typed, empty text included; Cancel sends
     * nothing.
     */
    protected void setPassword() {
        final EditText txtPass = new EditText(MainActivity.this);
        new AlertDialog.Builder(
                MainActivity.this)
                .setTitle(R.string.password)
                .setMessage(getResources().getString(R.string.new_password)).
                        setView(txtPass).setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String newPass = txtPass.getText().toString();
                        mdata.protoCmd.setPass(newPass);

                    }
                }).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        }).show();
 	
    }

    public void blink(){
        mdata.protoCmd.blink();
    }

    /**
     * Sends level 0 in automatic mode, or in manual mode the slider value converted back to device
     * units, then leaves manual mode. Setting m_enableReload and recording the level allow a range
     * rebuild, but a level of 0 leaves m_lastZero at 0, so the rebuild waits for the device to
     * report a positive zero.
     */
    public void setZero() {
    	int level = 0;
        if(checkBoxManualSet.isChecked())
   		  	level = scaleFromSeekBars(seekZero.getProgress());

   		mdata.protoCmd.setLevel(MyDataObject.ERIL_ZERO, level);
   		m_enableReload=true;
        updateZero(level);
        if(checkBoxManualSet.isChecked())
        	checkBoxManualSet.setChecked(false);
    }

    /**
     * Works like setZero for the span, using level code 3.
     */
    public void setSpan(){
    	int level = 0;

        if(checkBoxManualSet.isChecked())
        	level = scaleFromSeekBars(seekSpan.getProgress());

   		mdata.protoCmd.setLevel(MyDataObject.ERIL_SPAN, level);
   		m_enableReload=true;
        updateSpan(level);
        if(checkBoxManualSet.isChecked())
        	checkBoxManualSet.setChecked(false);
    }

    /**
     * When mdata.setTag accepts the text, the screen closes 2.5 seconds later with result code 165
     * for the caller; otherwise the dialog just closes.
     */
    public void setTag(){
        final EditText txtTag = new EditText(MainActivity.this);
        txtTag.setHint("TAG_01");

         // Set an EditText view to get user input
        new AlertDialog.Builder(MainActivity.this)
            .setTitle("TAG")
            .setMessage(getResources().getString(R.string.set_a_tag))
            .setView(txtTag)
            .setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int whichButton) {
                    String tag = txtTag.getText().toString();
                    if (mdata.setTag(tag, MainActivity.this)) {
                        // 2.5 seconds after the tag, once the link is stopped, without blocking
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                Intent returnIntent = new Intent();
                                MainActivity.this.setResult(ChooseSensorActivity.CONNECT_DEVICE_RCODE_CHANGETAG, returnIntent);
                                MainActivity.this.finish();
                            }
                        }, 2500);
                    }
                }
            })
            .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int whichButton) {

                }
            })
            .show();
    }

    /**
     * Lets the user type explicit bounds; both fields start with the current values.
     */
    public void setScale(){

        // Criar um LinearLayout
        LinearLayout ll = new LinearLayout(this);

        // Colocar a orientacao vertical
        ll.setOrientation(LinearLayout.VERTICAL);

        // Criar um EditText
        final EditText min = new EditText(this);

        // Especificar uma dica e inicializar o valor
        min.setHint("Min");
        min.setText(String.valueOf(scaleMin));
        min.setInputType(InputType.TYPE_CLASS_NUMBER);

        // Colocar EditText dentro do Layout
        ll.addView(min);

        // Criar o outro EditText
        final EditText max = new EditText(this);

        // Especificar o valor
        max.setText(String.valueOf(scaleMax));
        max.setInputType(InputType.TYPE_CLASS_NUMBER);

        // Colocar EditText dentro do Layout
        ll.addView(max);

        new AlertDialog.Builder(
        	    this)
        	    .setTitle(getResources().getString(R.string.scaleTitle))
        	    .setMessage(getResources().getString(R.string.scaleMsg)).
        	    setView(ll).
        	    setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
        	 
        	        public void onClick(DialogInterface dialog, int whichButton) {
        	        	int newMin;
        	        	int newMax;
        	        	try {
        	        		// The bounds change only if both fields parse; one bad field leaves
        	        		// both untouched.
        	        		newMin = Integer.parseInt(min.getText().toString());
        	        		newMax = Integer.parseInt(max.getText().toString());
        	        	} catch (NumberFormatException e) {
        	        		// empty or out-of-range input: keep the current scale
        	        		return;
        	        	}
        	        	setScaleMin(newMin);
        	        	setScaleMax(newMax);
        	        	scaleChanged();
        	        }
        	    }).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
        	        public void onClick(DialogInterface dialog, int whichButton) {

        	        }
        	    }).show();
    }

    /**
     * The null check lets the bounds be set before onCreate binds the labels; the brackets make
     * the two labels read as "[ min" and "max ]".
     */
    void setScaleMin(int min){
		scaleMin = min;
		if(textViewScaleMin != null)
			textViewScaleMin.setText("[ "+String.valueOf(scaleMin));
    }

    void setScaleMax(int max){
		scaleMax = max;
		if(textViewScaleMax != null)
			textViewScaleMax.setText(String.valueOf(scaleMax) + " ]");
    }

    /**
     * Stored in mdata so manual mode survives recreation and is reapplied by onCreate and
     * reconnect.
     */
    public void onManualCheckChanged(boolean isChecked) {
    	mdata.manualSetEnabled = isChecked;
    	manualSetState(isChecked);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Unregisters so reports are no longer delivered to this destroyed screen.
     */
    @Override
    public void onDestroy() {
        mdata.setSecondSubscriber(null);
        super.onDestroy();
    }

    /**
     * Hands the live MyDataObject to the next instance, which reads it back through
     * getLastNonConfigurationInstance in onCreate.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        return mdata;
    }
    
    /**
     * Handles link events from the shared object: what 1 is a state change read from
     * blueToothState, 4 a confirmed device name and 5 a toast code in mdata.toast.
     */
    @Override
    public void handleMessageSecond(int what, int arg1){

        switch (what){

            case MyDataObject.MESSAGE_STATE_CHANGE:
                switch (mdata.blueToothState){
                    // States 0, 1 and 4 all show not connected and force the locked layout; 2 only
                    // changes the title; 3 shows the device name and enables the controls.
                    case BluetoothCommService.STATE_NONE:
                        connectStateChange(false);   
                        setTitleText(R.string.title_not_connected);
                        break;
                    case 1:
                    case BluetoothCommService.STATE_CONNECT_FAILED:
                        connectStateChange(false);
                        setTitleText(R.string.title_not_connected);
                        break;
                    case BluetoothCommService.STATE_CONNECTING:
                        setTitleText(R.string.title_connecting);
                        break;
                    case BluetoothCommService.STATE_CONNECTED:
                        setTitleText(mdata.mConnectedDeviceName + " "+getResources().getString(R.string.title_connected));
                        connectStateChange(true);
                        break;
                    default:
                        break;
                }
                break;
            // Files the device under its reported name through addDeviceFromScan before announcing
            // it.
            case MyDataObject.MESSAGE_DEVICE_NAME:
                // save the connected device's name
                DeviceGroupsDB.getInstance().addDeviceFromScan(new DeviceItem(lastTargetMac, mdata.mConnectedDeviceName),0);
                Toast.makeText(getApplicationContext(), this.getResources().getString(R.string.title_connected_to) + mdata.mConnectedDeviceName,Toast.LENGTH_SHORT).show();
                break;
            case MyDataObject.MESSAGE_TOAST:
                int message_resource = 0;
                switch (mdata.toast){
                    // A failed connect also triggers retryOnce; a lost link only shows the
                    // message.
                    case BluetoothCommService.TOAST_CONNECT_FAILED:
                        message_resource=R.string.unable_to_connect_device;
                        retryOnce();
                        break;
                    case BluetoothCommService.TOAST_CONNECTION_LOST:
                        message_resource = R.string.device_connection_was_lost;
                        break;
                    default:
                        break;
                }
                if (message_resource>0) Toast.makeText(getApplicationContext(), this.getResources().getString(message_resource), Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
    }

    /**
     * Limits the Bluetooth restart to one attempt per activity instance.
     */
    private boolean once=false;

    /**
     * Asks the user to turn Bluetooth back on; the answer arrives in onActivityResult.
     */
    public void askToEnableBluetooth(){
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
    }

    /**
     * Repeats the end of onCreate with a fresh MyDataObject for lastTargetMac, replacing the one
     * in mdata.
     */
    public void reconnect(){

        mdata=loadMyData(lastTargetMac);

        if (mdata.mBluetoothAdapter == null) {
            Toast.makeText(this, this.getResources().getString(R.string.bluetooth_not_available), Toast.LENGTH_LONG).show();
            finish();
        }
        else {
            connectStateChange(mdata.connectedState);
            manualSetState(mdata.manualSetEnabled);
            mdata.setSecondSubscriber(this);
        }

    }

    /**
     * Retry once: turns Bluetooth off and asks the user to enable it again.
     */
    private void retryOnce(){
        // Only the first failed connect restarts Bluetooth: the adapter is disabled at once, and
        // the enable prompt follows 3 seconds later.
        if (!once){
            once=true;

            BluetoothAdapter.getDefaultAdapter().disable();
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    askToEnableBluetooth();
                }
            }, 3000);

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The reconnect runs 1.5 seconds after the prompt returns, whatever resultCode the user
        // chose.
        switch (requestCode) {
            case REQUEST_ENABLE_BT:

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        reconnect();
                    }
                }, 1500);

                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {

        // Leaving while connected and unlocked asks whether to lock first: Yes runs
        // lockCheckChange(true) and stays, No logs off and leaves. A locked sensor is logged off
        // before leaving, and without a connection the screen simply closes.
        if (mdata.connectedState) {

            if (!checkBoxLocked.isChecked()) {

                new AlertDialog.Builder(MainActivity.this).setTitle(getResources().getString(R.string.warning))
                        .setMessage(getResources().getString(R.string.sensor_unlocked)).
                                setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {
                            lockCheckChange(true);
                        }
                    }).setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            mdata.protoCmd.logoff();
                            backPressed();
                        }
                    }).show();

            } else {
                mdata.protoCmd.logoff();
                super.onBackPressed();
            }
        }
        else {
            super.onBackPressed();
        }
    }

    /**
     * Gives the dialog's listener a way to reach Activity.onBackPressed without passing through
     * this class's override and its prompt again.
     */
    void backPressed(){
        super.onBackPressed();
    }

    /**
     * Shows the warning only while connected and only from NOT_REPORTED. Yes asks to unlock
     * through lockCheckChange(false), which prompts for the password and sends login then
     * lock(false). Either answer marks the warning as replied, so it stays silent until a new
     * connection resets the status.
     */
    void UnlockedButNotLoggedIn(){
        if (mdata.connectedState) {

            if (inconsistencyReportStatus==INCONSISTENCY_NOT_REPORTED) {

                inconsistencyReportStatus = INCONSISTENCY_START_REPORT;

                new AlertDialog.Builder(MainActivity.this).setTitle(getResources().getString(R.string.warning))
                        .setMessage(getResources().getString(R.string.sensor_unlocked_but_not_logged)).
                                setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        inconsistencyReportStatus = INCONSISTENCY_USER_REPLIED;
                                        lockCheckChange(false);
                                    }
                                }).setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        inconsistencyReportStatus = INCONSISTENCY_USER_REPLIED;
                    }
                }).show();
            }
        }
    }
}
