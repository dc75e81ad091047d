/*
 * Wraps Android's BLE APIs to scan for, connect to and drive a weighing scale, and turns its
 * notifications into listener calls. Setup_Scale picks the service UUID for the model and must run
 * before Connect_Device. The connection then flows through gattcb, which discovers the service,
 * stores three characteristics in static fields and enables notifications on the input
 * characteristic. The command methods write fixed byte frames to those characteristics.
 * onCharacteristicChanged decodes each weight frame or reply, joining split text frames through
 * CombineData, and forwards the result through the On* methods to the ListenAPI given to setAPI.
 * The GATT handle, adapter, context and characteristics are static, so every instance shares them.
 */
package com.example.excell_ble_api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

/**
 * 1.Setup_Scale 设备型号需要设定 直接规定型号再连接  "Scaleplatform"/"General"/"CraneScale"
 * 2.在Onstart里Setup_Scale 设定设备 再扫描连接
 * 3.扫描连接跟随setup之后 再去监听
 * 4.通过setApi监听
 * **/

public class Excell_BLE {
    private static final String TAG = "EXCELL_Ble_API";

    /**
     * onServicesDiscovered fills these from the selected service, and they are null before that,
     * so any command method called before discovery completes throws NullPointerException. They
     * are static, so a connection made by one instance replaces the characteristics every other
     * instance uses.
     */
    private static BluetoothGattCharacteristic my_attr_output;//版本查询口 --> write 再 read
    private static BluetoothGattCharacteristic my_attr_input;//命令口 --> write 并 Notify
    private static BluetoothGattCharacteristic my_attr_disc;//定义蓝牙设备名字的 接口
    private static Context currcontext;
    private static BluetoothGatt mgatt = null;
    /**
     * Model string passed to Setup_Scale. Outside Setup_Scale's own switch, only SetBLE_DeviceName
     * reads it, to choose the name length limit.
     */
    String Scale_Model="";
    /**
     * Raw bytes of the last notification that matched no known frame shape.
     * onCharacteristicChanged puts it in front of the next notification and searches the pair for
     * a complete 21-byte frame. Null means no fragment is pending.
     */
    byte[] CombineData;

//    Service uuid
    public static String AT_MY_SERVICE;

//    Attribute
    public static String AT_CHAR_OUTPUT;
    /**
     * The three characteristic UUID strings are the same for every model; Setup_Scale assigns them
     * on each call.
     */
    public static String AT_CHAR_INPUT;
    public static String AT_CHAR_DISC;

//    Platform Scale
    public static String PlatformUUID= "0000E611-0000-1000-8000-00805f9b34fb";
//    General Scale
    public static String GeneralUUID= "0000E711-0000-1000-8000-00805f9b34fb";
//    Crane Scale
    public static String CraneUUID = "0000E811-0000-1000-8000-00805f9b34fb";

//    Service UUID
    public static UUID UUID_MY_SERIVCE ;
    //Attribute UUID
    public static UUID UUID_CHAR_OUTPUT ;
    /**
     * Parsed forms set by Setup_Scale and read by onServicesDiscovered; they are null until
     * Setup_Scale has run.
     */
    public static UUID UUID_CHAR_INPUT ;
    public static UUID UUID_CHAR_DISC ;

    /**
     * Default adapter fetched in the constructor; Start_Scan, Stop_Scan, onDestroy and the
     * descriptor-failure path in gattcb use it.
     */
    private static BluetoothAdapter ba=null;

    /**
     * Values passed to OnConn_State; gattcb reports only STATE_CONNECTED and STATE_DISCONNECTED.
     */
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;
//    uuid for ble
    public static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";



//    Listen_API
    private ListenAPI mListenAPI;

    /**
     * Each method is reached from gattcb or mLeScanCallback through the matching On* forwarder
     * below. Weight frames of every format arrive through OnWeight_Update, and fields a format
     * doesn't carry are left at their defaults.
     */
    public interface ListenAPI {
        void OnScan_Result(BluetoothDevice dev);
        void OnWeight_Update(boolean Sign,String Unit,Short Battery,boolean Zero,boolean Stable,boolean Net,boolean OL,boolean BeepState,boolean Scale_Off,short Point/*小数点*/,String weight,short HighLowState);
        void OnConn_State(int state);
        void OnGetTareValue(String Value);
        void OnGetPreTareValue(String Value);
        void OnGetVersionValue(String Value);
        void OnGetBatteryValue(String Value);
        void OnGetScaleFunction(boolean MG,boolean MN,boolean BT,boolean MZ,boolean MT,boolean RT,boolean RP,boolean PT,boolean RB);
        void OnGetErrorMsg(String Value);
    }

    /**
     * Must be called before scanning or connecting. Each On* forwarder calls mListenAPI with no
     * null check, so a callback arriving earlier throws NullPointerException.
     */
    public void setAPI(ListenAPI l){
        mListenAPI = l;
    }
//    监听到的var转设备输出
    public void OnScan_Result(BluetoothDevice dev)
    {
        mListenAPI.OnScan_Result(dev);
    }
//    Weight details
    public void OnWeight_Update(boolean Sign,String Unit,Short Battery,boolean Zero,boolean Stable,boolean Net,boolean OL,boolean BeepState,boolean Scale_Off,short Point/*小数点*/,String weight,short HighLowState)
    {
        // HighLowState is 0 except for the limit-judgement text frame, where it is 1 to 3.
        mListenAPI.OnWeight_Update(Sign,Unit,Battery,Zero,Stable,Net,OL,BeepState,Scale_Off,Point,weight,HighLowState);
    }
    public void OnConn_State(int state)
    {
        mListenAPI.OnConn_State(state);
    }

    public void OnGetTareValue(String Value)
    {
        mListenAPI.OnGetTareValue(Value);
    }

    public void OnGetPreTareValue(String Value)
    {
        mListenAPI.OnGetPreTareValue(Value);
    }
    public void OnGetBatteryValue(String Value)
    {
        mListenAPI.OnGetBatteryValue(Value);
    }
    public void OnGetVersionValue(String Value)
    {
        mListenAPI.OnGetVersionValue(Value);
    }
    public void OnGetScaleFunction(boolean MG,boolean MN,boolean BT,boolean MZ,boolean MT,boolean RT,boolean RP,boolean PT,boolean RB)
    {
        mListenAPI.OnGetScaleFunction(MG,MN,BT,MZ,MT,RT,RP,PT,RB);
    }
    public void OnGetErrorMsg(String Value)
    {
        mListenAPI.OnGetErrorMsg(Value);
    }
//    Setup
    public void Setup_Scale(String scale_model)
    {
        // Model names are matched exactly and case-sensitively. Any other string leaves
        // AT_MY_SERVICE at the value from an earlier call; if there was no earlier call it is
        // null, and UUID.fromString below throws NullPointerException.
        Scale_Model = scale_model;
        switch (Scale_Model)
        {
            case "Scaleplatform":
                AT_MY_SERVICE = PlatformUUID;
            break;
            case "General":
                AT_MY_SERVICE = GeneralUUID;
            break;
            case "CraneScale":
                AT_MY_SERVICE = CraneUUID;
            break;
            default:
                break;
        }

        // Only the service UUID depends on the model; the characteristic UUIDs are fixed.
        AT_CHAR_OUTPUT = "0000E812-0000-1000-8000-00805f9b34fb";
        AT_CHAR_INPUT = "0000E813-0000-1000-8000-00805f9b34fb";
        AT_CHAR_DISC = "0000E814-0000-1000-8000-00805f9b34fb";

        // Must happen before Connect_Device, because onServicesDiscovered looks the service up by
        // UUID_MY_SERIVCE. If the connected device lacks that service, nothing is stored and
        // notifications are never enabled.
        UUID_MY_SERIVCE = UUID.fromString(AT_MY_SERVICE);
        UUID_CHAR_OUTPUT = UUID.fromString(AT_CHAR_OUTPUT);
        UUID_CHAR_INPUT = UUID.fromString(AT_CHAR_INPUT);
        UUID_CHAR_DISC = UUID.fromString(AT_CHAR_DISC);

    }
    public void Start_Scan()
    {

        // No filter is passed, so results are not limited to scales; mLeScanCallback forwards each
        // one to OnScan_Result. The scan continues until Stop_Scan or onDestroy.
        ba.startLeScan(mLeScanCallback);
    }
    public void Stop_Scan()
    {
        ba.stopLeScan(mLeScanCallback);
    }
    /**
     * Only disconnects; mgatt is closed by the next Connect_Device or onDestroy, and the service
     * UUID stays. Clearing Scale_Model restores the eight-character name limit, and clearing
     * CombineData keeps a fragment from this session out of the next frame.
     */
    public void Disconnect_Device()
    {
        // Throws NullPointerException if no connection was made, or if onDescriptorWrite or
        // onDestroy has already cleared mgatt. The completed disconnect is reported later through
        // onConnectionStateChange as STATE_DISCONNECTED.
        mgatt.disconnect();
        Scale_Model="";
        CombineData = null;

    }
    public void Connect_Device(BluetoothDevice dev)
    {

        // autoConnect is false, so one direct connection is attempted, and the result arrives in
        // gattcb. The GATT client it replaces is closed first.
        if (mgatt != null)
            mgatt.close();
        mgatt = dev.connectGatt(currcontext,false,gattcb);

    }
    /********************************************************************/
//    ---------------------------CMD----------------------------------//
    public void GetTare_API() {
        // Sends the ASCII letters R T followed by CR LF (13, 10) on the input characteristic.
        // onCharacteristicChanged routes a reply tagged TR or "T " to OnGetTareValue.
        byte[] wbuf = new byte[4];
        wbuf[0] = 82;
        wbuf[1] = 84;
        wbuf[2] = 13;
        wbuf[3] = 10;

        // setValue only fills the local characteristic object. writeCharacteristic starts the GATT
        // write and returns false if it can't, for example while another GATT operation is still
        // pending. Either failure is only logged and never retried.
        if (!my_attr_input.setValue(wbuf) || !mgatt.writeCharacteristic(my_attr_input)) {
            Log.e(TAG, "write RT command failed!");
        }
    }

    public void GetPreTare_API() {
        // Same frame shape with R P; a reply tagged PT goes to OnGetPreTareValue.
        byte[] wbuf = new byte[4];
        wbuf[0] = 82;
        wbuf[1] = 80;
        wbuf[2] = 13;
        wbuf[3] = 10;

        if (!my_attr_input.setValue(wbuf) || !mgatt.writeCharacteristic(my_attr_input)) {
            Log.e(TAG, "write RP command failed!");
        }
    }

    public void GetBattery_API(){
        // Same frame shape with R B; a reply tagged BA goes to OnGetBatteryValue.
        byte[] wbuf = new byte[4];
        wbuf[0] = 82;
        wbuf[1] = 66;
        wbuf[2] = 13;
        wbuf[3] = 10;

        if (!my_attr_input.setValue(wbuf) || !mgatt.writeCharacteristic(my_attr_input)) {
            Log.e(TAG, "write RB command failed!");
        }
    }

    public void Get_Function_API()
    {
        // Compares references, not contents. This holds because Setup_Scale assigns these exact
        // String objects to AT_MY_SERVICE. For CraneScale the call does nothing. A reply tagged RC
        // is decoded into OnGetScaleFunction.
        if(AT_MY_SERVICE == GeneralUUID || AT_MY_SERVICE == PlatformUUID){
            byte[] wbuf = new byte[4];
            wbuf[0] = 82;
            wbuf[1] = 67;
            wbuf[2] = 13;
            wbuf[3] = 10;

            if (!my_attr_input.setValue(wbuf) || !mgatt.writeCharacteristic(my_attr_input)) {
                Log.e(TAG, "write RC command failed!");
            }
        }
    }

    public void GetScaleVersion_API()
    {
        // Unlike the other commands, this one goes to the output characteristic. When
        // onCharacteristicWrite sees that write succeed, it reads the same characteristic, and
        // onCharacteristicRead drops the first two bytes and reports the rest through
        // OnGetVersionValue.
        byte[] wbuf = new byte[3];
        wbuf[0] = (byte)0x98;
        wbuf[1] = 0x01;
        wbuf[2] = 0x01;

        if (!my_attr_output.setValue(wbuf) || !mgatt.writeCharacteristic(my_attr_output)){
            Log.e(TAG, "Get version command failed!");
        }

    }

    public void SetZero(){
        // General and Platform scales take the text command M Z with CR LF. Any other model gets a
        // four-byte binary key-press frame followed by the release frame from FJReleaseKey.
        if(AT_MY_SERVICE == GeneralUUID || AT_MY_SERVICE == PlatformUUID) {
            byte[] wbuf = new byte[4];
            wbuf[0] = 77;
            wbuf[1] = 90;
            wbuf[2] = 13;
            wbuf[3] = 10;

            if (!my_attr_input.setValue(wbuf) || !mgatt.writeCharacteristic(my_attr_input)) {
                Log.e(TAG, "write MZ command failed!");
            }
        }else{
            // SetTare, SetHold and Function send the same first three bytes and differ only in the
            // last byte; FJReleaseKey sends 0x00 there.
            byte[] wbuf=new byte[4];
            wbuf[0] = (byte) 0xA0;
            wbuf[1] = 0x02;
            wbuf[2] = 0x01;
            wbuf[3] = 0x02;

            if (!my_attr_input.setValue(wbuf) || !mgatt.writeCharacteristic(my_attr_input)) {
                Log.e(TAG, "write MZ command failed!");
            }

            FJReleaseKey();
        }

    }

//    非 General/Platform 设备会调用 FJReleaseKey，其中有 300 毫秒延时，会阻塞调用线程
    public void SetTare() {
        // Text command M T for General/Platform; any other model gets the key press ending in 0x01
        // followed by the release frame.
        if(AT_MY_SERVICE == GeneralUUID || AT_MY_SERVICE == PlatformUUID) {
            byte[] wbuf = new byte[4];
            wbuf[0] = 77;
            wbuf[1] = 84;
            wbuf[2] = 13;
            wbuf[3] = 10;

            if (!my_attr_input.setValue(wbuf) || !mgatt.writeCharacteristic(my_attr_input)) {
                Log.e(TAG, "write MT command failed!");
            }
        }else{
            byte[] wbuf=new byte[4];
            wbuf[0] = (byte) 0xA0;
            wbuf[1] = 0x02;
            wbuf[2] = 0x01;
            wbuf[3] = 0x01;

            if (!my_attr_input.setValue(wbuf) || !mgatt.writeCharacteristic(my_attr_input)) {
                Log.e(TAG, "write MT command failed!");
            }

            FJReleaseKey();
        }

    }

    /**
     * CraneScale only; other models get nothing. It sends the key press ending in 0x08, then the
     * release frame after a 300 ms block.
     */
    public void SetHold(){
        if(AT_MY_SERVICE == CraneUUID){
            byte[] wbuf=new byte[4];
            wbuf[0] = (byte) 0xA0;
            wbuf[1] = 0x02;
            wbuf[2] = 0x01;
            wbuf[3] = 0x08;

            if (!my_attr_input.setValue(wbuf) || !mgatt.writeCharacteristic(my_attr_input)) {
                Log.e(TAG, "write Hold command failed!");
            }

            FJReleaseKey();
        }

    }
//      CraneScale 功能键
    public void Function(){
        // Key press ending in 0x03 plus the release frame, for CraneScale only.
        if(AT_MY_SERVICE == CraneUUID){
            byte[] wbuf=new byte[4];
            wbuf[0] = (byte) 0xA0;
            wbuf[1] = 0x02;
            wbuf[2] = 0x01;
            wbuf[3] = 0x03;

            if (!my_attr_input.setValue(wbuf) || !mgatt.writeCharacteristic(my_attr_input)) {
                Log.e(TAG, "write Hold command failed!");
            }

            FJReleaseKey();
        }
    }

//    设置预置皮重 仅 General/Platform
    public void SetPreTare(String Value){
        if(AT_MY_SERVICE == GeneralUUID || AT_MY_SERVICE == PlatformUUID) {
            try {
                // Value must parse as an int, or Integer.valueOf throws NumberFormatException,
                // which is not caught here. %06d zero-pads to six characters: "125" becomes
                // "000125", so the frame is P T 0 0 0 1 2 5 CR LF. Only the first six characters
                // are copied, so "1234567" is sent as "123456", and "-5" becomes "-00005".
                byte[] bytes = String.format("%06d", Integer.valueOf(Value)).getBytes("UTF-8");
                byte[] wbuf = new byte[10];
                wbuf[0] = 80;
                wbuf[1] = 84;
                wbuf[2] = bytes[0];
                wbuf[3] = bytes[1];
                wbuf[4] = bytes[2];
                wbuf[5] = bytes[3];
                wbuf[6] = bytes[4];
                wbuf[7] = bytes[5];
                wbuf[8] = 13;
                wbuf[9] = 10;

                if (!my_attr_input.setValue(wbuf) || !mgatt.writeCharacteristic(my_attr_input)) {
                    Log.e(TAG, "write PT command failed!");
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

//CS Scale 松开按键命令
    public void FJReleaseKey() {
        // The 300 ms pause separates the press frame written just before from this release frame.
        // If the thread is interrupted, the release write is skipped and the exception is only
        // printed.
        try {
            Thread.sleep(300);//休眠300 毫秒

            byte[] wbuf = new byte[4];
            wbuf[0] = (byte) 0xA0;
            wbuf[1] = 0x02;
            wbuf[2] = 0x01;
            wbuf[3] = 0x00;

            if (!my_attr_input.setValue(wbuf) || !mgatt.writeCharacteristic(my_attr_input)) {
                Log.e(TAG, "write MT command failed!");
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    public void SetGrossDisplay() {
        byte[] wbuf;
        // M G for General/Platform; any other model gets nothing. SetNetDisplay follows the same
        // pattern with M N.
        if(AT_MY_SERVICE == GeneralUUID || AT_MY_SERVICE == PlatformUUID) {
            wbuf = new byte[4];
            wbuf[0] = 77;
            wbuf[1] = 71;
            wbuf[2] = 13;
            wbuf[3] = 10;

            if (!my_attr_input.setValue(wbuf) || !mgatt.writeCharacteristic(my_attr_input)) {
                Log.e(TAG, "write MG command failed!");
            }
        }
    }

    public void SetNetDisplay(){
        byte[] wbuf;
        if(AT_MY_SERVICE == GeneralUUID || AT_MY_SERVICE == PlatformUUID) {
            wbuf = new byte[4];
            wbuf[0] = 77;
            wbuf[1] = 78;
            wbuf[2] = 13;
            wbuf[3] = 10;

            if (!my_attr_input.setValue(wbuf) || !mgatt.writeCharacteristic(my_attr_input)) {
                Log.e(TAG, "write MN command failed!");
            }
        }
    }
//设置 High-Low
    public void SetHighLow(int unit, Boolean HL,char[] Value){
        // General only. unit+48 turns 0-9 into its ASCII digit; HL false writes L O and true
        // writes H I. Value needs at least six chars, or indexing throws, and each char keeps only
        // its low eight bits. Example: unit 1, HL true, "001500" gives W S 0 1 H I 0 0 1 5 0 0 CR
        // LF.
        if(AT_MY_SERVICE == GeneralUUID) {
            byte[] wbuf = new byte[14];
            wbuf[0] = 87;
            wbuf[1] = 83;
            wbuf[2] = 48;
            wbuf[3] = (byte)(unit+48);
            if(HL == false) {
                wbuf[4] = 76;
                wbuf[5] = 79;
            }else{
                wbuf[4] = 72;
                wbuf[5] = 73;
            }
            wbuf[6] = (byte)Value[0];
            wbuf[7] = (byte)Value[1];
            wbuf[8] = (byte)Value[2];
            wbuf[9] = (byte)Value[3];
            wbuf[10] = (byte)Value[4];
            wbuf[11] = (byte)Value[5];
            wbuf[12] = 13;
            wbuf[13] = 10;

            if (!my_attr_input.setValue(wbuf) || !mgatt.writeCharacteristic(my_attr_input)) {
                Log.e(TAG, "write High-Low command failed!");
            }
        }
    }
//    Set BLE module output format
    public void SetBLEFormat() {
        // General/Platform only; the frame is B T 1 followed by CR LF.
        if(AT_MY_SERVICE == GeneralUUID || AT_MY_SERVICE == PlatformUUID) {
            byte[] wbuf = new byte[5];
            wbuf[0] = 66;
            wbuf[1] = 84;
            wbuf[2] = 49;
            wbuf[3] = 13;
            wbuf[4] = 10;

            if (!my_attr_input.setValue(wbuf) || !mgatt.writeCharacteristic(my_attr_input)) {
                Log.e(TAG, "write BT command failed!");
            }
        }
    }
//    设置蓝牙设备名字（CraneScale 最多6个字符，其他型号最多8个字符）
    public void SetBLE_DeviceName(char[] Name) {
        // Longer names are cut, not rejected: on other models "Scale12345" is written as
        // "Scale123", and on CraneScale as "Scale1". Each char keeps only its low byte, so
        // characters above U+00FF change. The write goes to the name characteristic, not the input
        // one.
        if("CraneScale".equals(Scale_Model)){
        if (Name.length <= 6) {
            byte[] wbuf = new byte[Name.length];
            for (int i = 0; i < Name.length; i++) {
                wbuf[i] = (byte) (Name[i] & 0xFF);
            }
            if (!my_attr_disc.setValue(wbuf) || !mgatt.writeCharacteristic(my_attr_disc)) {
                Log.e(TAG, "write Zero command failed!");
            }
        } else {
            byte[] wbuf = new byte[6];
            for (int i = 0; i < wbuf.length; i++) {
                wbuf[i] = (byte) (Name[i] & 0xFF);
            }
            if (!my_attr_disc.setValue(wbuf) || !mgatt.writeCharacteristic(my_attr_disc)) {
                Log.e(TAG, "write Zero command failed!");
            }
        }
    }else{
        if (Name.length <= 8) {
        byte[] wbuf = new byte[Name.length];
        for (int i = 0; i < Name.length; i++) {
            wbuf[i] = (byte) (Name[i] & 0xFF);
        }
        if (!my_attr_disc.setValue(wbuf) || !mgatt.writeCharacteristic(my_attr_disc)) {
            Log.e(TAG, "write Zero command failed!");
        }
    } else {
        byte[] wbuf = new byte[8];
        for (int i = 0; i < wbuf.length; i++) {
            wbuf[i] = (byte) (Name[i] & 0xFF);
        }
        if (!my_attr_disc.setValue(wbuf) || !mgatt.writeCharacteristic(my_attr_disc)) {
            Log.e(TAG, "write Zero command failed!");
        }
    }
        }

    }

    /**
     * Gets the default adapter and, if it is off, asks for it to be enabled. enable returns before
     * the adapter has finished turning on, so the adapter may still be off when the constructor
     * returns. The context is kept in a static field for Connect_Device.
     */
    public Excell_BLE(Context context) {
        currcontext = context;
        BluetoothManager bluetoothManager =(BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        ba = bluetoothManager.getAdapter();

        if (!ba.isEnabled()) {
            ba.enable();
        }
    }
//      BLE_Profile
    public final BluetoothGattCallback gattcb = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt,int status,int newState) {

            // On connect the listener is told first, then service discovery starts; commands can't
            // be sent until onServicesDiscovered has stored the characteristics. status is not
            // checked, so only the new state is reported.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                OnConn_State(STATE_CONNECTED);
                gatt.discoverServices();
            } else if(newState == BluetoothProfile.STATE_DISCONNECTED){
                OnConn_State(STATE_DISCONNECTED);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status)
        {

            // Only a completed write to the output characteristic (the version request) leads to a
            // read; writes to the input and name characteristics just log. Authentication and
            // encryption failures are logged, and the write is not retried.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d(TAG, "BLE Write Success");

                if (characteristic.equals(my_attr_output)) {
                    mgatt.readCharacteristic(my_attr_output);
                }
            } else if(status ==BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION)
            {
                Log.d(TAG, "write insufficent auth, wait for auth");
            } else if(status ==BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION)
            {
                Log.d(TAG,"write insufficent encrypt");
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor, int status) {

            if(status == BluetoothGatt.GATT_SUCCESS)
            {
                Log.d(TAG, "write description success");
            } else
            {
                Log.d(TAG, "on descriptor write status = "+ status);
                // Insufficient authentication and encryption are only logged. Any other failure
                // closes the connection and clears mgatt, so Connect_Device is needed again before
                // any command.
                if(status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION)
                {
                    Log.d(TAG, "try to bond..");
                }
                else if(status == BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION)
                {
                    Log.d(TAG, "insufficient encryption...");
                }
                else
                {
                    Log.d(TAG, "RECONNECT!!");
                    mgatt.disconnect();
                    ba.stopLeScan(mLeScanCallback);
                    if(mgatt!=null) {
                        mgatt.close();
                        mgatt = null;
                    }
                }
            }

            return;
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Callbacks from any GATT client other than the current mgatt are ignored, so a
            // replaced connection can't overwrite the characteristic fields.
            if (gatt.equals(mgatt)) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // If the model's service is absent, nothing is stored or enabled, and no
                    // listener call reports it.
                    BluetoothGattService lservice = gatt.getService(UUID_MY_SERIVCE);
                    if(lservice !=null)
                    {
                        my_attr_input = lservice.getCharacteristic(UUID_CHAR_INPUT);
                        my_attr_output = lservice.getCharacteristic(UUID_CHAR_OUTPUT);
                        my_attr_disc = lservice.getCharacteristic(UUID_CHAR_DISC);

                        // Enabling takes two steps. setCharacteristicNotification makes Android
                        // deliver callbacks locally, and writing ENABLE_NOTIFICATION_VALUE to the
                        // standard client configuration descriptor 0x2902 asks the device to send
                        // notifications. The write's outcome arrives in onDescriptorWrite.
                        gatt.setCharacteristicNotification(my_attr_input, true);

                        BluetoothGattDescriptor descriptor= my_attr_input.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        gatt.writeDescriptor(descriptor);

                    }
                } else {

                    Log.d(TAG, "onServicesDiscovered received: " + status);
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status)
        {
            // Only reads of the output characteristic are handled, and status is not checked.
            // Bytes from index 2 onward are decoded with the platform charset: a value of 2 + n
            // bytes gives an n-byte string, and exactly 2 bytes gives an empty string.
            if (characteristic.equals(my_attr_output)) {
                byte[] Data = characteristic.getValue();
                if (Data == null || Data.length < 2)
                    return;

                byte[] VersionData = new byte[Data.length - 2];
                for (int i = 0; i < Data.length - 2; i++) {
                    VersionData[i] = Data[i + 2];
                }
                String BTGetData = new String(VersionData);
                OnGetVersionValue(BTGetData);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic)
        {

            // Only notifications from the current connection's input characteristic are parsed.
            // Three formats are recognised by their content: binary frames starting 0x81, binary
            // frames starting 0x84, and CRLF-terminated text frames, which may be split across two
            // notifications.
            if(!gatt.equals(mgatt) || !characteristic.equals(my_attr_input))
                return;
            byte[] Data = characteristic.getValue();
            if (Data == null || Data.length == 0)
                return;
            // BTGetData uses the platform default charset, and the substring indexes below assume
            // one char per byte. For the binary frames, the length checks on both Data and
            // BTGetData guard those indexes.
            String BTGetData = new String(Data);
            boolean SignSymbol = true;//正负号
            String Unit = "";//单位
            boolean ZeroSymbol = false;//零点
            boolean StableSymbol = true;//稳定
            boolean NetSymbol = true;//净重皮重
            boolean OLSymbol = false;//过载
            short Point = 0;//小数点
            String WeightData = "";//重量
            boolean BeepState = false;//蜂鸣器静音
            boolean Scale_Off = false;//关机状态
            short BatteryState = 0;//电量
            short HighLowState = 0;//上下限判定

            //0x81 数据帧
            if ((Data[0] & 0xFF) == 0x81) {
                // 0x81 frame of at least 10 bytes: bit 0x20 of byte 2 selects kg or lb, byte 3
                // carries the flag bits, byte 4 the decimal point, and bytes 5-9 the weight text.
                if (Data.length < 10 || BTGetData.length() < 10)
                    return;
                if ((Data[2]&0x20)==0) {
                    Unit="kg";
                }else{
                    Unit="lb";
                }

                if((Data[3]&0x40)==0)
                {
                    ZeroSymbol=false;
                }
                else {
                    ZeroSymbol=true;
                }

                if(((Data[3]&0x10))==0) {
                    StableSymbol=false;
                }else{
                    StableSymbol = true;
                }

                if(((Data[3]&8))==0) {
                    NetSymbol = false;
                }else{
                    NetSymbol = true;
                }
                if((Data[3]&0x01) == 0x01){
                    OLSymbol = true ;

                }
                if((Data[3]&4)==0) {
                    BeepState = false;
                }else{
                    BeepState = true;
                }

                if((Data[3]&0x20)==0) {
                    Scale_Off = false;
                }else {
                    Scale_Off = true;
                }

                // Battery is coarse here: 75 when bit 0x01 of byte 3 is set, otherwise 25.
                if((Data[3]&0x01)==0) {
                    BatteryState = 25;
                }else {
                    BatteryState = 75;
                }

                // Point is Pcount+1 for the first shift at which the byte equals exactly 1, which
                // is the highest set bit among bits 0-6. Example: 0x04 matches at Pcount 2, giving
                // Point 3, and 0x05 also gives 3. A zero byte, or one with bit 7 set, leaves Point
                // 0.
                for (int Pcount = 0; Pcount < 7; Pcount++) {
                    if (((Data[4] >> Pcount) & 0xff) == 0x01) {
                        Point = (short) (Pcount + 1);
                        break;
                    }
                }
                // A '-' at byte 5 means negative, and the weight is the four characters 6-9;
                // otherwise the five characters 5-9 are taken as they are.
                if((Data[5] & 0xFF) == '-'){
                    SignSymbol=false;
                    WeightData = BTGetData.substring(6, 10);
                }
                    else
                    {
                        SignSymbol = true;
                        WeightData = BTGetData.substring(5,10);
                    }


                OLSymbol=false;
                OnWeight_Update(SignSymbol, Unit, BatteryState, ZeroSymbol, StableSymbol, NetSymbol, OLSymbol, BeepState, Scale_Off, Point, WeightData, HighLowState);
                return;
            }

            //0x84 数据帧
            if((Data[0] & 0xFF) == 0x84){
                // 0x84 frame of at least 12 bytes. Byte 2 packs the battery level (bits 5-6,
                // giving 0-3), the sign (bit 0x10 set means negative) and a unit code (low
                // nibble). Byte 3 holds the same flag bits as in 0x81, byte 5 the decimal point,
                // and bytes 6-11 the weight. Example: byte 2 = 0x63 gives battery 3, positive, kg.
                if (Data.length < 12 || BTGetData.length() < 12)
                    return;
                BatteryState = (short) ((Data[2] & 0x60)>>5);
                if((Data[2]&0x10)==0){
                    SignSymbol =true;
                }else{
                    SignSymbol = false;
                }
                // Unit codes above 6 leave Unit empty, the same as code 0.
                if((Data[2]&0x0f)==0){
                    Unit = "";
                }else if((Data[2]&0x0f)== 1){
                    Unit = "mg";
                }else if((Data[2]&0x0f)== 2){
                    Unit = "g";
                }else if((Data[2]&0x0f)== 3){
                    Unit = "kg";
                }else if((Data[2]&0x0f)== 4){
                    Unit = "t";
                }else if((Data[2]&0x0f)== 5){
                    Unit = "oz";
                }else if((Data[2]&0x0f)== 6){
                    Unit = "lb";
                }
                if(((Data[3]&(0x40)))==0){
                    ZeroSymbol=false;
                }else{
                    ZeroSymbol=true;
                }

                if((Data[3]&0x10)==0){
                    StableSymbol=false;
                }else{
                    StableSymbol = true;
                }

                if((Data[3]&0x08)==0){
                    NetSymbol = false;
                }else{
                    NetSymbol = true;
                }
                if((Data[3]&0x01)==0){
                    OLSymbol = false;
                }else{
                    OLSymbol = true;
                }

                if((Data[3]&0x04)==0){
                    BeepState=false;
                }else{
                    BeepState = true;
                }

                if((Data[3]&0x20)==0){
                    Scale_Off = false;
                }else{
                    Scale_Off = true;
                }

                for(int Pcount=0;Pcount<7;Pcount++)
                {
                    if(((Data[5]>>Pcount)&0xff)==0x01)
                    {
                        Point = (short) (Pcount+1);
                        break;
                    }
                }

                WeightData = BTGetData.substring(6,12);

                OnWeight_Update(SignSymbol, Unit, BatteryState, ZeroSymbol, StableSymbol, NetSymbol, OLSymbol, BeepState, Scale_Off, Point, WeightData, HighLowState);
                return;
            }

            // Any exception in text parsing, such as an index past the end of a short
            // notification, is swallowed by the empty catch below, so that notification is dropped
            // with no listener call.
            try {
                // Example: "ST,GS,+000" (10 bytes, no CR LF) is stored as the fragment. The next
                // notification "1.23  kg \r\n" (11 bytes) makes 21 bytes in total; the marker ST
                // is found at 0 and byte 19 is CR, so those 21 bytes replace Data.
                if (CombineData != null) {
                    byte[] combined = new byte[CombineData.length + Data.length];
                    for (int i = 0; i < combined.length; i++) {
                        combined[i] = i < CombineData.length ? CombineData[i] : Data[i - CombineData.length];
                    }
                    int i = 0;
                    while (i < combined.length - 1 && !(combined[i] == 'S' && combined[i + 1] == 'T') && !(combined[i] == 'U' && combined[i + 1] == 'S') && !(combined[i] == 'O' && combined[i + 1] == 'L') && !(combined[i] == 'E' && (combined[i + 1] == '1' || combined[i + 1] == '2'||combined[i + 1] == '3'))) {
                        i++;
                    }
                    // If no full 21-byte frame with CR at offset 19 follows the marker, Data stays
                    // as this notification alone and the stored fragment is discarded.
                    if (i + 21 <= combined.length && (combined[i + 19] & 0xFF) == 0x0D) {
                        Data = new byte[21];
                        for (int j = 0; j < 21; j++) {
                            Data[j] = combined[i + j];
                        }
                        BTGetData = new String(Data);
                    }

                    CombineData = null;
                }

                // Accepts three shapes. The first starts with S, U or O and ends in CR LF. The
                // second is a limit frame with '0' or '1' first, '+' or '-' at index 3 and CR LF
                // at 11-12. The third is E followed by 1, 2 or 3. Anything else becomes the
                // pending fragment and nothing is reported.
                if (!((((Data[0] & 0xFF) == 0x53 || (Data[0] & 0xFF) == 0x55 ||(Data[0] & 0xFF) == 0x4F) && (Data[Data.length - 2] & 0xFF) == 0x0D && (Data[Data.length - 1] & 0xFF) == 0x0A)
                        || (((Data[0] & 0xFF) == 0x30 || (Data[0] & 0xFF) == 0x31) && ((Data[3] & 0xFF) == 0x2B || (Data[3] & 0xFF) == 0x2D) && (Data[11] & 0xFF) == 0x0D && (Data[12] & 0xFF) == 0x0A) ||
                        ((Data[0] & 0xFF) == 0x45 &&((Data[1] & 0xFF) == 0x31 || (Data[1] & 0xFF) == 0x32||(Data[1] & 0xFF) == 0x33))))
                {
                    // Stores the raw value of this notification, not the joined bytes, so at most
                    // two notifications are ever joined.
                    CombineData = characteristic.getValue();
                    return;
                }
                else if(((Data[0] & 0xFF) == 0x30 || (Data[0] & 0xFF) == 0x31) && ((Data[3] & 0xFF) == 0x2B || (Data[3] & 0xFF) == 0x2D) && (Data[11] & 0xFF) == 0x0D && (Data[12] & 0xFF) == 0x0A)
                {
                    // The first of bytes 0-2 that is '1' sets state 1, 2 or 3, and all '0' gives
                    // 0. Example: "010+0001.50\r\n" gives state 2, positive, weight "0001.50"; the
                    // other status fields are reported as defaults.
                    HighLowState = 0;
                    if(Data[0] == 0x31)
                        HighLowState = 1;
                    else if(Data[1] == 0x31)
                        HighLowState = 2;
                    else if(Data[2] == 0x31)
                        HighLowState = 3;

                    if((Data[3] & 0xFF) == 0x2B )
                        SignSymbol = true;
                    else
                        SignSymbol = false;
                    // The seven characters between the sign at index 3 and the CR at index 11.
                    WeightData = BTGetData.substring(4,11);
                    Unit = "";
                    BatteryState = 0;
                    ZeroSymbol = false;
                    StableSymbol = false;
                    NetSymbol = false;
                    OLSymbol = false;
                    BeepState = false;
                    Scale_Off = false;
                    Point = 0;
                    CombineData = null;

                    OnWeight_Update(SignSymbol, Unit, BatteryState, ZeroSymbol, StableSymbol, NetSymbol, OLSymbol, BeepState, Scale_Off, Point, WeightData, HighLowState);
                    return;
                }
                else if(!(((Data[0] & 0xFF) == 0x53 || (Data[0] & 0xFF) == 0x55 ||(Data[0] & 0xFF) == 0x4F) && (Data[Data.length - 2] & 0xFF) == 0x0D && (Data[Data.length - 1] & 0xFF) == 0x0A))
                {
                    //未以 CRLF 结尾的 E1/E2/E3 数据不处理
                    return;
                }

                // Only frames that start with S, U or O and end in CR LF reach this point. The
                // first two characters give stability (ST or US) and overload (OL); for OL,
                // StableSymbol keeps its default true.
                String StableState;
                //稳定状态
                StableState =BTGetData.substring(0,2);
                if(StableState.equals("ST"))
                    StableSymbol = true;
                else if(StableState.equals("US"))
                    StableSymbol = false;
                //过载状态
                if(StableState.equals("OL"))
                    OLSymbol = true;
                else
                    OLSymbol = false;

                //净重/毛重或命令应答类型
                String NetState = BTGetData.substring(3,5);
                // Characters 3-4 name the frame type. Weight types set the net flag and read the
                // weight. TR, "T ", PT, BA and E1-E3 pass characters 7-18 to their own callback,
                // and RC decodes the function bits. Unknown types go straight to the report below
                // with default fields.
                switch (NetState) {
                    default:
                        break;
                    case "NT":
                    case "GS":
                    case "G ":
                    case "N ":
                        if (NetState.equals("NT")||NetState.equals("N "))
                            NetSymbol = true;
                        else
                            NetSymbol = false;

                        // The weight starts at char 7, and its width follows from where the unit
                        // starts. A space at 14 means a 7-char weight with the unit at 16-17; a
                        // lowercase letter at 14 means the unit starts there. Otherwise index 15
                        // is tested the same way with an 8-char weight. The joined example above
                        // gives "0001.23" and "kg".
                        if (((Data[14] & 0xFF) == 0x20)&&!OLSymbol) {
                            WeightData = BTGetData.substring(7, 14);
                            Unit = BTGetData.substring(16, 18);
                        }else if (((Data[14] & 0xFF) >= 0x61&&(Data[14] & 0xFF)<=0x7a)&&!OLSymbol) {
                            WeightData = BTGetData.substring(7, 14);
                            Unit = BTGetData.substring(14, 18);
                        }else if (((Data[15] & 0xFF) == 0x20)&&!OLSymbol) {
                            WeightData = BTGetData.substring(7, 15);
                            Unit = BTGetData.substring(15, 19);
                        }else if (((Data[15] & 0xFF) >= 0x61&&(Data[15] & 0xFF)<=0x7a)&&!OLSymbol) {
                            WeightData = BTGetData.substring(7, 15);
                            Unit = BTGetData.substring(15, 19);
                        }else if(OLSymbol==true){
                            WeightData = "  OL  ";
                            Unit = "  ";
                        }
                        //正负号
                        if ((Data[6] & 0xFF) == 0x2B)
                            SignSymbol = true;
                        else
                            SignSymbol = false;
                        break;
                    //皮重
                    case "TR":
                        WeightData = BTGetData.substring(7, 19);
                        OnGetTareValue(WeightData);

                        break;
                    //皮重预设
                    case "PT":
                        WeightData = BTGetData.substring(7, 19);
                        OnGetPreTareValue(WeightData);

                        break;

                    case "T ":
                        WeightData = BTGetData.substring(7, 19);
                        OnGetTareValue(WeightData);

                        break;

                    case "BA":
                        WeightData = BTGetData.substring(7, 19);
                        OnGetBatteryValue(WeightData);
                        break;

                    case "E1":
                    case "E2":
                    case "E3":
                        WeightData = BTGetData.substring(7, 19);
                        OnGetErrorMsg(WeightData);
                        break;

                    case "RC":

                        boolean MG_S = false;
                        boolean MN_S = false;
                        boolean BT_S = false;
                        boolean MZ_S = false;
                        boolean MT_S = false;
                        boolean RT_S = false;
                        boolean RP_S = false;
                        boolean PT_S = false;
                        boolean RB_S = false;
                        // Example: byte 7 = 0x4F contains 0x41, 0x42, 0x44 and 0x48, so MG, MN,
                        // BT, MZ and MT are true and RT is false. RP, PT and RB are true when
                        // bytes 8 and 9 lack their masks.
                        if((Data[7]&0x41)==0x41 ||(Data[8]&0x48)==0x48){
                            MG_S = true;
                            MN_S = true;
                        }
                        if((Data[7]&0x42)==0x42)
                            BT_S = true;
                        if((Data[7] & 0x44) ==0x44)
                            MZ_S = true;
                        if((Data[7] & 0x48) ==0x48)
                            MT_S = true;
                        if((Data[7] & 0x41) !=0x41)
                            RT_S = true;
                        if((Data[8] & 0x42) !=0x42)
                            RP_S = true;
                        if((Data[8] & 0x44) !=0x44)
                            PT_S = true;
                        if((Data[9] & 0x48) !=0x48)
                            RB_S = true;

                        OnGetScaleFunction(MG_S,MN_S,BT_S,MZ_S,MT_S,RT_S,RP_S,PT_S,RB_S);
                        break;

                }

                // Every text frame reaching here, replies such as TR or RC included, also ends in
                // OnWeight_Update, with the point, zero, beep and off fields reset. For a reply,
                // the weight holds the reply text and Unit stays empty.
                Point = 0;
                ZeroSymbol = false;
                BeepState = false;
                Scale_Off = false;
                CombineData = null;

                OnWeight_Update(SignSymbol, Unit, BatteryState, ZeroSymbol, StableSymbol, NetSymbol, OLSymbol, BeepState, Scale_Off, Point, WeightData, HighLowState);

            }
            catch(Exception e)
            {
            }


        }
    };

    /**
     * Forwards each device from the legacy LE scan to OnScan_Result; rssi and the scan record are
     * not passed on.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, int rssi,
                                     byte[] scanRecord) {
                    OnScan_Result(device);
                }
            };
    public void onDestroy() {
        // stopLeScan is called even if no scan was started.
        ba.stopLeScan(mLeScanCallback);
        // The connection is disconnected and closed. With mgatt null, any later command throws
        // NullPointerException.
        if(mgatt != null)
        {
            mgatt.disconnect();
            mgatt.close();
            mgatt = null;
        }
    }
}
