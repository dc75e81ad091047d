package com.example.excell_ble_api;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Plays the app's part against the stand-in scale: mvn -B -q test -Dtest=ScaleExample */
@RunWith(RobolectricTestRunner.class)
public class ScaleExample {
    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        Excell_BLE ble = new Excell_BLE(context);
        BluetoothDevice device = context.getSystemService(BluetoothManager.class).getAdapter()
                .getRemoteDevice("00:11:22:33:44:55");
        StandInScale scale = new StandInScale(Excell_BLE.GeneralUUID, device);

        ble.setAPI(new Excell_BLE.ListenAPI() {
            public void OnScan_Result(BluetoothDevice dev) {
                System.out.println("OnScan_Result " + dev.getAddress());
                // Stopping first keeps later advertisements from reporting the device again.
                ble.Stop_Scan();
                ble.Connect_Device(dev);
            }
            public void OnWeight_Update(boolean Sign, String Unit, Short Battery, boolean Zero, boolean Stable, boolean Net,
                                        boolean OL, boolean BeepState, boolean Scale_Off, short Point, String weight, short HighLowState) {
                System.out.println("OnWeight_Update " + (Sign ? "+" : "-") + "[" + weight + "] unit [" + Unit + "] stable " + Stable
                        + " net " + Net + " zero " + Zero + " point " + Point);
            }
            public void OnConn_State(int state) { System.out.println("OnConn_State " + state); }
            public void OnGetTareValue(String Value) { System.out.println("OnGetTareValue [" + Value + "]"); }
            public void OnGetPreTareValue(String Value) { System.out.println("OnGetPreTareValue [" + Value + "]"); }
            public void OnGetVersionValue(String Value) { System.out.println("OnGetVersionValue [" + Value + "]"); }
            public void OnGetBatteryValue(String Value) { System.out.println("OnGetBatteryValue [" + Value + "]"); }
            public void OnGetScaleFunction(boolean MG, boolean MN, boolean BT, boolean MZ, boolean MT, boolean RT, boolean RP, boolean PT, boolean RB) {
                System.out.println("OnGetScaleFunction MG " + MG + " BT " + BT + " MZ " + MZ + " MT " + MT);
            }
            public void OnGetErrorMsg(String Value) { System.out.println("OnGetErrorMsg [" + Value + "]"); }
        });
        ble.Setup_Scale("General");
        ble.Start_Scan();
        // advertise reaches only scan callbacks registered now, so it must follow Start_Scan; the
        // callback above then connects.
        scale.advertise();
        // linkUp needs the GATT created by that connect; until the library switches notifications
        // on, send drops every frame.
        scale.linkUp();

        ble.GetTare_API();
        ble.GetScaleVersion_API();
        ble.SetZero();
        for (String frame : scale.received) {
            StringBuilder hex = new StringBuilder();
            // Frames hold one char per byte, so each value lies in 0 to 255 and prints as two hex
            // digits.
            for (char c : frame.toCharArray()) {
                hex.append(String.format(" %02X", (int) c));
            }
            System.out.println("scale received:" + hex);
        }

        scale.send("ST,GS,+0012.50  kg\r\n");
        // This frame is split across two sends, and the library joins the halves into one frame.
        scale.send("US,NT,-0000.");
        scale.send("750  kg\r\n");
        scale.send(new byte[] {(byte) 0x84, 0x0C, 0x03, 0x10, 0x00, 0x02, '0', '0', '1', '2', '5', '0'});
        // The tare reply reaches OnGetTareValue and also produces a weight update.
        scale.send("ST,TR,+0000.500  kg\r\n");
        ble.Disconnect_Device();
    }
}
