package br.com.talvenix.sc300dconfig;

public final class R {
    public static final class array {
        public static final int filter_array=0x7f050000;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int custom_button_color=0x7f090000;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f070000;
        public static final int activity_vertical_margin=0x7f070001;
    }
    public static final class drawable {
        public static final int arrowleft=0x7f020000;
        public static final int connect=0x7f020001;
        public static final int custom_button_state_default=0x7f020002;
        public static final int custom_button_state_disabled=0x7f020003;
        public static final int custom_button_state_pressed=0x7f020004;
        public static final int custom_progress_bar_horizontal=0x7f020005;
        public static final int custom_seek_bar=0x7f020006;
        public static final int custom_thumb_state_default=0x7f020007;
        public static final int custom_thumb_state_disabled=0x7f020008;
        public static final int custom_thumb_state_pressed=0x7f020009;
        public static final int custom_thumb_state_selected=0x7f02000a;
        public static final int ghost=0x7f02000b;
        public static final int ic_launcher=0x7f02000c;
        public static final int live=0x7f02000d;
        public static final int logo=0x7f02000e;
        public static final int my_shape=0x7f02000f;
        public static final int remove=0x7f020010;
        public static final int seek_bar_thumb=0x7f020011;
    }
    public static final class id {
        public static final int LinearLayout1=0x7f0b0002;
        public static final int ScrollView1=0x7f0b000a;
        public static final int TextView01=0x7f0b002b;
        public static final int TextViewGroup=0x7f0b0023;
        public static final int about=0x7f0b0032;
        public static final int action_settings=0x7f0b0033;
        public static final int buttonBlink=0x7f0b000b;
        public static final int buttonMode=0x7f0b0006;
        public static final int buttonPass=0x7f0b001e;
        public static final int buttonScale=0x7f0b0025;
        public static final int buttonSearch=0x7f0b0009;
        public static final int buttonSpan=0x7f0b000d;
        public static final int buttonTag=0x7f0b000e;
        public static final int buttonZero=0x7f0b000c;
        public static final int checkBoxLocked=0x7f0b0021;
        public static final int checkBoxManual=0x7f0b001f;
        public static final int check_group_connection=0x7f0b0030;
        public static final int imageViewIcon=0x7f0b0027;
        public static final int info_text=0x7f0b0000;
        public static final int legal_text=0x7f0b0001;
        public static final int linearLayoutFilter=0x7f0b001b;
        public static final int list_discovered=0x7f0b0008;
        public static final int new_group=0x7f0b002c;
        public static final int refresh_online=0x7f0b0031;
        public static final int remove_group=0x7f0b002d;
        public static final int reset_connection_counters=0x7f0b002f;
        public static final int reset_live_counters=0x7f0b002e;
        public static final int seekBarCurrent=0x7f0b0010;
        public static final int seekBarSpan=0x7f0b0018;
        public static final int seekBarZero=0x7f0b0015;
        public static final int spinnerFilter=0x7f0b001d;
        public static final int spinnerGroupDev=0x7f0b0024;
        public static final int spinnerGrp=0x7f0b0004;
        public static final int text1=0x7f0b0026;
        public static final int textView1=0x7f0b0007;
        public static final int textView3=0x7f0b0014;
        public static final int textView4=0x7f0b0017;
        public static final int textViewCurrSpan=0x7f0b0019;
        public static final int textViewCurrVal=0x7f0b000f;
        public static final int textViewCurrValue=0x7f0b0011;
        public static final int textViewCurrZero=0x7f0b0016;
        public static final int textViewFilter=0x7f0b001c;
        public static final int textViewFired=0x7f0b001a;
        public static final int textViewGroup=0x7f0b002a;
        public static final int textViewGroupDevicesCnt=0x7f0b0005;
        public static final int textViewGroupLabel=0x7f0b0003;
        public static final int textViewMac=0x7f0b0029;
        public static final int textViewScaleMax=0x7f0b0013;
        public static final int textViewScaleMin=0x7f0b0012;
        public static final int textViewTag=0x7f0b0028;
        public static final int textViewTemperature=0x7f0b0020;
        public static final int textViewVersion=0x7f0b0022;
    }
    public static final class layout {
        public static final int about=0x7f030000;
        public static final int activity_choose_sensor=0x7f030001;
        public static final int activity_main=0x7f030002;
        public static final int custom_list_item=0x7f030003;
        public static final int custom_spinner_layout=0x7f030004;
        public static final int device_view_layout=0x7f030005;
        public static final int textview=0x7f030006;
    }
    public static final class menu {
        public static final int choose_sensor=0x7f0a0000;
        public static final int main=0x7f0a0001;
    }
    public static final class raw {
        public static final int info=0x7f040000;
        public static final int legal=0x7f040001;
    }
    public static final class string {
        public static final int OK=0x7f060000;
        public static final int _found=0x7f060001;
        public static final int about=0x7f060002;
        public static final int about_this_app=0x7f060003;
        public static final int action_settings=0x7f060004;
        public static final int addGroup=0x7f060005;
        public static final int add_group=0x7f060006;
        public static final int add_to_group_mode=0x7f060007;
        public static final int app_name=0x7f060008;
        public static final int are_you_sure=0x7f060009;
        public static final int blink=0x7f06000a;
        public static final int bluetooth_is_discoverying=0x7f06000b;
        public static final int bluetooth_is_enabled=0x7f06000c;
        public static final int bluetooth_is_not_enabled=0x7f06000d;
        public static final int bluetooth_not_available=0x7f06000e;
        public static final int bluetooth_not_supported=0x7f06000f;
        public static final int bt_not_enabled_leaving=0x7f060010;
        public static final int cancel=0x7f060011;
        public static final int check_group_connection=0x7f060012;
        public static final int check_group_connection_done=0x7f060013;
        public static final int clearGroup=0x7f060014;
        public static final int connect=0x7f060015;
        public static final int connect_mode=0x7f060016;
        public static final int current=0x7f060017;
        public static final int device_connection_was_lost=0x7f060018;
        public static final int enter_group_name=0x7f060019;
        public static final int enter_password=0x7f06001a;
        public static final int error_product=0x7f06001b;
        public static final int error_version=0x7f06001c;
        public static final int filter=0x7f06001d;
        public static final int fired=0x7f06001e;
        public static final int group=0x7f06001f;
        public static final int hardRev=0x7f060020;
        public static final int incompatible_product=0x7f060021;
        public static final int incompatible_version=0x7f060022;
        public static final int locked=0x7f060023;
        public static final int logo=0x7f060024;
        public static final int manual_set=0x7f060025;
        public static final int moveGroup=0x7f060026;
        public static final int move_to_group_mode=0x7f060027;
        public static final int new_group=0x7f060028;
        public static final int new_password=0x7f060029;
        public static final int no=0x7f06002a;
        public static final int no_sensor_found=0x7f06002b;
        public static final int not_connected=0x7f06002c;
        public static final int pass=0x7f06002d;
        public static final int password=0x7f06002e;
        public static final int recommended_disable_bluetooth=0x7f06002f;
        public static final int refresh_online=0x7f060030;
        public static final int rem_group=0x7f060031;
        public static final int remove_from_group_mode=0x7f060032;
        public static final int reset_connection_counters=0x7f060033;
        public static final int reset_live_counters=0x7f060034;
        public static final int sc300D_cfg_=0x7f060035;
        public static final int scaleButton=0x7f060036;
        public static final int scaleMsg=0x7f060037;
        public static final int scaleTitle=0x7f060038;
        public static final int search=0x7f060039;
        public static final int searching=0x7f06003a;
        public static final int select=0x7f06003b;
        public static final int select_a_sensor_to_connect=0x7f06003c;
        public static final int select_sensor_to_delete=0x7f06003d;
        public static final int select_sensors=0x7f06003e;
        public static final int select_target_group=0x7f06003f;
        public static final int send=0x7f060040;
        public static final int sensor_unlocked=0x7f060041;
        public static final int sensor_unlocked_but_not_logged=0x7f060042;
        public static final int set_a_tag=0x7f060043;
        public static final int softRev=0x7f060044;
        public static final int span=0x7f060045;
        public static final int tag=0x7f060046;
        public static final int temperature=0x7f060047;
        public static final int testGroup=0x7f060048;
        public static final int textview=0x7f060049;
        public static final int title_activity_main=0x7f06004a;
        public static final int title_connected=0x7f06004b;
        public static final int title_connected_to=0x7f06004c;
        public static final int title_connecting=0x7f06004d;
        public static final int title_not_connected=0x7f06004e;
        public static final int unable_to_connect_device=0x7f06004f;
        public static final int version=0x7f060050;
        public static final int warning=0x7f060051;
        public static final int yes=0x7f060052;
        public static final int zero=0x7f060053;
        public static final int zero0=0x7f060054;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f080000;
        public static final int AppTheme=0x7f080001;
        public static final int CustomProgressBarHorizontal=0x7f080002;
        public static final int CustomSeekBar=0x7f080003;
        public static final int buttonStyle=0x7f080004;
    }
}
