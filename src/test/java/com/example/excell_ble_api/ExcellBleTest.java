package com.example.excell_ble_api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExcellBleTest {
    private static final String CR_LF = "\r\n";

    private final Context context = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
    private final BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
    private final List<String> events = new ArrayList<>();
    private Short battery;
    private Excell_BLE ble;
    private StandInScale scale;

    private void newBle() {
        ble = new Excell_BLE(context);
        ble.setAPI(new Recorder());
    }

    /** A fresh library and scale of the given model, connected with notifications on. */
    private void connect(String model, String serviceUuid) {
        newBle();
        ble.Setup_Scale(model);
        scale = new StandInScale(serviceUuid, device);
        ble.Connect_Device(device);
        scale.linkUp();
        events.clear();
    }

    private void connectGeneral() {
        connect("General", Excell_BLE.GeneralUUID);
    }

    /** Reads one of the library's private static fields. */
    private static Object libraryStatic(String name) throws Exception {
        Field field = Excell_BLE.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    // ---- one test a job ----

    @Test
    public void startUpSwitchesBluetoothOnAndKeepsTheContext() throws Exception {
        shadowOf(adapter).setEnabled(false);
        new Excell_BLE(context);
        assertTrue(adapter.isEnabled());
        assertSame(context, libraryStatic("currcontext"));
    }

    @Test
    public void setupScalePicksEachModelsServiceAndKeepsTheLastForAnUnknownName() {
        newBle();
        ble.Setup_Scale("Scaleplatform");
        assertEquals(UUID.fromString("0000E611-0000-1000-8000-00805f9b34fb"), Excell_BLE.UUID_MY_SERIVCE);
        ble.Setup_Scale("CraneScale");
        assertEquals(UUID.fromString("0000E811-0000-1000-8000-00805f9b34fb"), Excell_BLE.UUID_MY_SERIVCE);
        ble.Setup_Scale("Unknown");
        assertEquals(UUID.fromString("0000E811-0000-1000-8000-00805f9b34fb"), Excell_BLE.UUID_MY_SERIVCE);
        ble.Setup_Scale("General");
        assertEquals(UUID.fromString("0000E711-0000-1000-8000-00805f9b34fb"), Excell_BLE.UUID_MY_SERIVCE);
        assertEquals(UUID.fromString("0000E812-0000-1000-8000-00805f9b34fb"), Excell_BLE.UUID_CHAR_OUTPUT);
        assertEquals(UUID.fromString("0000E813-0000-1000-8000-00805f9b34fb"), Excell_BLE.UUID_CHAR_INPUT);
        assertEquals(UUID.fromString("0000E814-0000-1000-8000-00805f9b34fb"), Excell_BLE.UUID_CHAR_DISC);
    }

    @Test
    public void scanReportsAdvertisingDevicesUntilStopped() {
        newBle();
        ble.Setup_Scale("General");
        scale = new StandInScale(Excell_BLE.GeneralUUID, device);
        ble.Start_Scan();
        scale.advertise();
        ble.Stop_Scan();
        scale.advertise();
        assertEquals(List.of("Scan 00:11:22:33:44:55"), events);
    }

    @Test
    public void connectBringsLinkUpSwitchesNotificationsOnAndReportsLinkDown() {
        newBle();
        ble.Setup_Scale("Scaleplatform");
        scale = new StandInScale(Excell_BLE.PlatformUUID, device);
        ble.Connect_Device(device);
        scale.linkUp();
        scale.send("ST,GS,+0012.50  kg" + CR_LF);
        scale.linkDown();
        assertEquals(List.of("Conn 2", "W +|0012.50|kg|S|p0|h0", "Conn 0"), events);
    }

    @Test
    public void stableGrossTextFrameGivesWeight() {
        connectGeneral();
        scale.send("ST,GS,+0012.50  kg" + CR_LF);
        assertEquals(List.of("W +|0012.50|kg|S|p0|h0"), events);
    }

    @Test
    public void tareQueryReplyReachesOnGetTareValue() {
        connectGeneral();
        ble.GetTare_API();
        assertEquals(List.of("RT" + CR_LF), scale.received);
        scale.send("ST,TR,+0000.500  kg" + CR_LF);
        assertEquals(List.of("Tare 0000.500  kg", "W +|0000.500  kg||SN|p0|h0"), events);
    }

    @Test
    public void versionQueryReadsTheReplyLessItsFirstTwoBytes() {
        connectGeneral();
        ble.GetScaleVersion_API();
        assertEquals(List.of("\u0098\u0001\u0001"), scale.received);
        assertEquals(List.of("Version " + StandInScale.FIRMWARE), events);
    }

    @Test
    public void zeroAndTareKeysSendTextCommandsOnGeneral() {
        connectGeneral();
        ble.SetZero();
        ble.SetTare();
        assertEquals(List.of("MZ" + CR_LF, "MT" + CR_LF), scale.received);
    }

    @Test
    public void presetTareIsSentPaddedToSixDigits() {
        connectGeneral();
        ble.SetPreTare("150");
        assertEquals(List.of("PT000150" + CR_LF), scale.received);
    }

    @Test
    public void renameIsCutToEightCharacters() {
        connectGeneral();
        ble.SetBLE_DeviceName("SCALE-1234".toCharArray());
        assertEquals(List.of("SCALE-12"), scale.received);
    }

    @Test
    public void disconnectReportsLinkDownAndDropsAHeldFragment() throws Exception {
        connectGeneral();
        scale.send("ST,GS,+0000.");
        ble.Disconnect_Device();
        scale.linkUp();
        scale.send("500  kg" + CR_LF);
        assertEquals(List.of("Conn 0", "Conn 2"), events);
        BluetoothGatt first = (BluetoothGatt) libraryStatic("mgatt");
        ble.Connect_Device(device);
        assertTrue(shadowOf(first).isClosed());
    }

    @Test
    public void onDestroyStopsTheScanAndBringsTheLinkDown() throws Exception {
        connectGeneral();
        BluetoothGatt gatt = (BluetoothGatt) libraryStatic("mgatt");
        ble.Start_Scan();
        ble.onDestroy();
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        assertEquals(List.of("Conn 0"), events);
        assertTrue(shadowOf(gatt).isClosed());
    }

    // ---- the rules the jobs rest on ----

    @Test
    public void textFrameLayoutsStatesAndSign() {
        connectGeneral();
        scale.send("US,NT,-0012.50kg  " + CR_LF);
        scale.send("ST,G ,+0000.500  kg" + CR_LF);
        scale.send("ST,N ,+0000.500kg  " + CR_LF);
        scale.send("OL,GS,+9999999  kg" + CR_LF);
        assertEquals(List.of(
                "W -|0012.50|kg  |N|p0|h0",
                "W +|0000.500|  kg|S|p0|h0",
                "W +|0000.500|kg  |SN|p0|h0",
                "W +|  OL  |  |SO|p0|h0"), events);
    }

    @Test
    public void splitTextFrameIsJoinedAndAStrayFragmentDropped() {
        connectGeneral();
        scale.send("ST,GS,+0000.");
        scale.send("500  kg" + CR_LF);
        scale.send("ST,GS,+00");
        scale.send("12.50  kg" + CR_LF);
        assertEquals(List.of("W +|0000.500|  kg|S|p0|h0"), events);
    }

    @Test
    public void binaryFramesAndShortOrEmptyOnesIgnored() {
        connectGeneral();
        scale.send(new byte[] {(byte) 0x81, 0x0A, 0x20, 0x58, 0x04, '-', '1', '2', '3', '4'});
        scale.send(new byte[] {(byte) 0x81, 0x0A, 0x00, 0x00, 0x00, '0', '1', '2', '3', '4'});
        scale.send(new byte[] {(byte) 0x84, 0x0C, 0x56, 0x7D, 0x00, 0x02, '0', '0', '1', '2', '5', '0'});
        assertEquals(Short.valueOf((short) 2), battery);
        scale.send(new byte[] {(byte) 0x81, 0x0A, 0x00, 0x00});
        scale.send(new byte[] {(byte) 0x84, 0x0C, 0x03, 0x10, 0x00, 0x02, '0'});
        scale.send(new byte[0]);
        assertEquals(List.of(
                "W -|1234|lb|ZSN|p3|h0",
                "W +|01234|kg||p0|h0",
                "W -|001250|lb|ZSNOBF|p2|h0"), events);
    }

    @Test
    public void highLowFramesGiveStateSignAndWeightWithoutTheCr() {
        connectGeneral();
        scale.send("100+0012.50" + CR_LF);
        scale.send("010+0012.50" + CR_LF);
        scale.send("001-0012.50" + CR_LF);
        assertEquals(List.of("W +|0012.50|||p0|h1", "W +|0012.50|||p0|h2", "W -|0012.50|||p0|h3"), events);
    }

    @Test
    public void queryRepliesReachTheirCallbacks() {
        connectGeneral();
        ble.GetPreTare_API();
        ble.GetBattery_API();
        ble.Get_Function_API();
        assertEquals(List.of("RP" + CR_LF, "RB" + CR_LF, "RC" + CR_LF), scale.received);
        scale.send("ST,T ,+0000.500  kg" + CR_LF);
        scale.send("ST,PT,+0001.000  kg" + CR_LF);
        scale.send("ST,BA,+0000075  pct" + CR_LF);
        scale.send("ST,E2,+0000.000  kg" + CR_LF);
        scale.send("ST,RC,+OB@000000000" + CR_LF);
        events.removeIf(e -> e.startsWith("W "));
        assertEquals(List.of("Tare 0000.500  kg", "PreTare 0001.000  kg", "Battery 0000075  pct",
                "Error 0000.000  kg", "Function MG MN BT MZ MT PT RB"), events);
    }

    @Test
    public void craneKeysPressThenReleaseAndHoldAndFunctionAreCraneOnly() {
        connectGeneral();
        ble.SetHold();
        ble.Function();
        assertTrue(scale.received.isEmpty());
        connect("CraneScale", Excell_BLE.CraneUUID);
        ble.SetZero();
        ble.SetTare();
        ble.SetHold();
        ble.Function();
        String release = "\u00A0\u0002\u0001\u0000";
        assertEquals(List.of("\u00A0\u0002\u0001\u0002", release, "\u00A0\u0002\u0001\u0001", release,
                "\u00A0\u0002\u0001\u0008", release, "\u00A0\u0002\u0001\u0003", release), scale.received);
    }

    @Test
    public void settingsGoOnlyToTheModelsThatTakeThem() {
        connect("Scaleplatform", Excell_BLE.PlatformUUID);
        ble.SetGrossDisplay();
        ble.SetNetDisplay();
        ble.SetBLEFormat();
        ble.SetHighLow(1, true, "001500".toCharArray());
        assertEquals(List.of("MG" + CR_LF, "MN" + CR_LF, "BT1" + CR_LF), scale.received);
        connectGeneral();
        ble.SetHighLow(1, true, "001500".toCharArray());
        ble.SetHighLow(2, false, "000200".toCharArray());
        assertEquals(List.of("WS01HI001500" + CR_LF, "WS02LO000200" + CR_LF), scale.received);
        connect("CraneScale", Excell_BLE.CraneUUID);
        ble.SetPreTare("150");
        ble.SetGrossDisplay();
        ble.SetNetDisplay();
        ble.SetBLEFormat();
        assertTrue(scale.received.isEmpty());
    }

    @Test
    public void renameIsCutToSixOnCrane() {
        connect("CraneScale", Excell_BLE.CraneUUID);
        ble.SetBLE_DeviceName("CRANE-12".toCharArray());
        ble.SetBLE_DeviceName("HOOK".toCharArray());
        assertEquals(List.of("CRANE-", "HOOK"), scale.received);
    }

    /** Records each callback as one line. */
    private class Recorder implements Excell_BLE.ListenAPI {
        public void OnScan_Result(BluetoothDevice dev) {
            events.add("Scan " + dev.getAddress());
        }

        public void OnWeight_Update(boolean Sign, String Unit, Short Battery, boolean Zero, boolean Stable, boolean Net,
                                    boolean OL, boolean BeepState, boolean Scale_Off, short Point, String weight,
                                    short HighLowState) {
            battery = Battery;
            String flags = (Zero ? "Z" : "") + (Stable ? "S" : "") + (Net ? "N" : "") + (OL ? "O" : "")
                    + (BeepState ? "B" : "") + (Scale_Off ? "F" : "");
            events.add("W " + (Sign ? "+" : "-") + "|" + weight + "|" + Unit + "|" + flags + "|p" + Point
                    + "|h" + HighLowState);
        }

        public void OnConn_State(int state) {
            events.add("Conn " + state);
        }

        public void OnGetTareValue(String Value) {
            events.add("Tare " + Value);
        }

        public void OnGetPreTareValue(String Value) {
            events.add("PreTare " + Value);
        }

        public void OnGetVersionValue(String Value) {
            events.add("Version " + Value);
        }

        public void OnGetBatteryValue(String Value) {
            events.add("Battery " + Value);
        }

        public void OnGetScaleFunction(boolean MG, boolean MN, boolean BT, boolean MZ, boolean MT, boolean RT,
                                       boolean RP, boolean PT, boolean RB) {
            String[] names = {"MG", "MN", "BT", "MZ", "MT", "RT", "RP", "PT", "RB"};
            boolean[] set = {MG, MN, BT, MZ, MT, RT, RP, PT, RB};
            StringBuilder line = new StringBuilder("Function");
            for (int i = 0; i < names.length; i++) {
                if (set[i]) {
                    line.append(' ').append(names[i]);
                }
            }
            events.add(line.toString());
        }

        public void OnGetErrorMsg(String Value) {
            events.add("Error " + Value);
        }
    }
}
