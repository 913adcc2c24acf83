/*
 * Tests GenericBleKernel through the JSON request envelope, with a Robolectric AppActivity
 * providing the context, permissions and settings screens. Each request is built by request() and
 * sent through dispatch for an immediate reply, and settle() then lets the posted work run. Events
 * are read with pollEvents, and events() keeps the last sequence seen, so each read returns only
 * new ones. Device tests call connect(), which grants access and builds a GATT service with one
 * characteristic and its CCCD. Then discover() records the handles that later reads, writes and
 * subscriptions address. Other tests cover access and settings, scanning, replay and
 * acknowledgement, envelope checks, journal overflow and grant claims; tearDown clears any grant
 * verifier a test installed.
 */
package com.cocos.game.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.cocos.game.AppActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** The BLE jobs through GenericBleKernel.dispatch, with Robolectric's Bluetooth shadows as the device. */
@RunWith(RobolectricTestRunner.class)
public class GenericBleKernelTest {
    /**
     * Address of the one remote device every connect test uses.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";
    private static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    /**
     * The standard Client Characteristic Configuration Descriptor UUID, added to the
     * characteristic so that subscribing and descriptor reads and writes have a target.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Kept so tearDown can pause, stop and destroy the activity.
     */
    private ActivityController<AppActivity> controller;
    private AppActivity activity;
    private BluetoothAdapter adapter;
    /**
     * A new session id per test from System.nanoTime, so request ids such as r1, which every test
     * reuses, belong to a session of their own.
     */
    private String session;
    /**
     * Counter behind the r1, r2, ... request ids; a reused id is answered as a replay or refused
     * as a conflict, as eventsArePolledAckedAndRequestsReplayed shows.
     */
    private int requests;
    /**
     * Highest event sequence read so far; each poll asks only for events after it.
     */
    private long seen;
    /**
     * Set by connect and used afterwards to inject connection changes, notifications and values.
     */
    private BluetoothDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic characteristic;
    /**
     * Handles the kernel assigned during discovery; operations address endpoints by these handles,
     * not by UUID.
     */
    private String characteristicHandle;
    private String descriptorHandle;

    @Before
    public void setUp() {
        // setup creates, starts and resumes the activity the kernel works through.
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
        adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The settle that follows runs whatever the activity's startup posted before a test
        // begins.
        session = "s" + System.nanoTime();
        settle();
    }

    @After
    public void tearDown() {
        // The verifier is set through a static method, so it is cleared here before the next test.
        GenericBleKernel.setGrantVerifier(null);
        controller.pause().stop().destroy();
        settle();
        // Lets the kernel's 2 s retirement timer close the GATT that the peripheral never answered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        settle();
    }

    /**
     * Idles every looper four rounds over, so work that one looper posts to another also runs
     * before the test goes on.
     */
    private static void settle() {
        for (int i = 0; i < 4; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
        }
    }

    /** A phone with BLE, Bluetooth on and the nearby-device permissions granted. */
    private void ready() {
        // Grants the scan and connect permissions, reports BLE as a system feature and turns the
        // adapter on; without the feature the adapter state is unsupported.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(adapter).setEnabled(true);
    }

    /**
     * Builds the envelope in lenient JSON, with action expanded to device.ble.<action>.v2, so
     * request("r1", "connect", p) asks for device.ble.connect.v2; this deadlineAt is accepted,
     * while the envelope test shows deadlineAt 1 refused.
     */
    private String request(String id, String action, String payload) {
        return "{apiVersion:2,requestId:'" + id + "',sessionId:'" + session + "',action:'device.ble." + action
                + ".v2',deadlineAt:4102444800000,payload:" + payload + "}";
    }

    private JSONObject call(String action, String payload) throws Exception {
        // dispatch answers at once with a JSON string; the settle afterwards lets the work it
        // posted emit its events before the caller polls.
        JSONObject reply = new JSONObject(GenericBleKernel.dispatch(request("r" + (++requests), action, payload)));
        settle();
        return reply;
    }

    /**
     * Polls after the last seen sequence and moves seen to each event's sequence in turn, so the
     * last event listed sets where the next poll starts.
     */
    private List<JSONObject> events() throws Exception {
        JSONArray list = call("pollEvents", "{afterSequence:" + seen + "}").getJSONObject("data").getJSONArray("events");
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            out.add(list.getJSONObject(i));
            seen = list.getJSONObject(i).getLong("sequence");
        }
        return out;
    }

    /**
     * Joins event types with commas, as in connecting,mtuChanged,connected, so a whole sequence is
     * compared in one assertion.
     */
    private static String types(List<JSONObject> events) throws Exception {
        StringBuilder text = new StringBuilder();
        for (JSONObject event : events) text.append(text.length() == 0 ? "" : ",").append(event.getString("type"));
        return text.toString();
    }

    /**
     * Returns the first event of that type and fails the test, showing the whole list, when there
     * is none; the return after fail is never reached.
     */
    private static JSONObject find(List<JSONObject> events, String type) throws Exception {
        for (JSONObject event : events) if (type.equals(event.getString("type"))) return event;
        fail("no " + type + " in " + events);
        return null;
    }

    /** Connects to a peripheral with one service, one read/write/notify characteristic and its CCCD. */
    private List<JSONObject> connect(String options) throws Exception {
        ready();
        device = adapter.getRemoteDevice(ADDRESS);
        // The options text goes right after connectionId, so it must start with a comma, as in
        // ",requestedMtu:247"; the request only needs to be accepted, since progress arrives later
        // as events.
        JSONObject reply = call("connect", "{deviceId:'" + ADDRESS + "',connectionId:c1" + options + "}");
        assertTrue(reply.getJSONObject("data").getBoolean("accepted"));
        // The kernel must have opened a GATT on the device by now; the first one is the one the
        // tests drive.
        gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC, BluetoothGattCharacteristic.PROPERTY_READ
                | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        // The service is registered with the shadow GATT so a later discovery finds it, and
        // notifications on the characteristic are allowed so subscribing can succeed.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(characteristic);
        // Reporting the link as connected lets the kernel continue, and the events it emits from
        // there are returned.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        settle();
        return events();
    }

    private JSONObject discover() throws Exception {
        // Discovery must succeed; the handles are taken from the first characteristic of the first
        // service and from that characteristic's first descriptor.
        assertTrue(call("discoverGatt", "{connectionId:c1,operationId:d1}").getBoolean("success"));
        JSONObject data = find(events(), "gattDiscovered").getJSONObject("data");
        JSONObject found = data.getJSONArray("services").getJSONObject(0).getJSONArray("characteristics").getJSONObject(0);
        characteristicHandle = found.getString("handle");
        descriptorHandle = found.getJSONArray("descriptors").getJSONObject(0).getString("handle");
        return data;
    }

    /**
     * Builds a writeBatch payload with one write per Base64 chunk, all to the discovered
     * characteristic in auto mode with the given minimum interval; write("w1", 0, "AQ==") holds
     * one write.
     */
    private String write(String operationId, int interval, String... chunks) {
        StringBuilder writes = new StringBuilder();
        for (String chunk : chunks) {
            writes.append(writes.length() == 0 ? "" : ",").append("{endpointHandle:'").append(characteristicHandle)
                    .append("',writeMode:auto,minIntervalMs:").append(interval).append(",dataBase64:'").append(chunk).append("'}");
        }
        return "{connectionId:c1,operationId:" + operationId + ",writes:[" + writes + "]}";
    }

    @Test
    public void capabilitiesAndAdapterStateFollowTheAdapter() throws Exception {
        // Capabilities are read through their own entry point, with the same envelope fields but
        // no action.
        JSONObject capabilities = new JSONObject(GenericBleKernel.getCapabilities(
                "{apiVersion:2,requestId:cap,sessionId:'" + session + "',deadlineAt:4102444800000}")).getJSONObject("data");
        assertEquals("2.1.0", capabilities.getString("kernelVersion"));
        // A connection needs no grant unless one is given.
        assertFalse(capabilities.getJSONObject("authorization").getBoolean("requiredForConnection"));
        // Before ready() the device reports no BLE feature, so the adapter state is unsupported.
        assertEquals("unsupported", call("getAdapterState", "{}").getJSONObject("data").getString("adapterState"));
        ready();
        assertEquals("poweredOn", call("getAdapterState", "{}").getJSONObject("data").getString("adapterState"));
        // With the permissions already granted, requestAccess reports granted without asking the
        // activity.
        call("requestAccess", "{}");
        assertTrue(find(events(), "accessResult").getJSONObject("data").getBoolean("granted"));

        // Standard output is captured while Bluetooth goes off: the kernel's notice to the script
        // side that events are waiting shows up there as an evalString line, checked below, and
        // output is restored in finally.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            shadowOf(adapter).setEnabled(false);
            // The kernel learns of the change from this state broadcast; setting the shadow
            // adapter's flag alone does not send it.
            activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                    .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
            settle();
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString("UTF-8").contains("[evalString] if(globalThis.__genericBleNativeCallback)"
                + "{globalThis.__genericBleNativeCallback({\"apiVersion\":2,\"type\":\"eventsAvailable\",\"sessionId\":\"" + session));
        JSONObject off = find(events(), "adapterStateChanged");
        assertEquals("poweredOff", off.getJSONObject("data").getString("adapterState"));
        // nativeCode carries the Android state constant the broadcast held.
        assertEquals(BluetoothAdapter.STATE_OFF, off.getInt("nativeCode"));
        shadowOf(adapter).setEnabled(true);
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        settle();
        assertEquals("poweredOn", find(events(), "adapterStateChanged").getJSONObject("data").getString("adapterState"));
    }

    @Test
    public void requestAccessAndOpenSettingsAnswerThroughTheActivity() throws Exception {
        // Only the BLE feature and the adapter are set up, not the permissions, so requestAccess
        // has to ask for them.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(adapter).setEnabled(true);
        call("requestAccess", "{}");
        // The request goes to the activity under code 9312, the code its result is handed back
        // with below.
        assertEquals(9312, shadowOf(activity).getLastRequestedPermission().requestCode);
        call("requestAccess", "{}");
        // A second request while the first is pending is refused as accessRequestBusy.
        assertEquals("accessRequestBusy", find(events(), "error").getString("code"));
        ready();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // The result is fed back directly; 0 is PackageManager.PERMISSION_GRANTED, for both
        // permissions asked.
        activity.onRequestPermissionsResult(9312, asked, new int[]{0, 0});
        settle();
        JSONObject access = find(events(), "accessResult");
        assertTrue(access.getJSONObject("data").getBoolean("granted"));
        assertEquals("poweredOn", access.getJSONObject("data").getString("adapterState"));

        // openSettings starts the Bluetooth settings screen, and pausing and resuming the activity
        // then acts as the return from it.
        call("openSettings", "{target:bluetooth}");
        assertEquals("bluetooth", find(events(), "settingsOpened").getJSONObject("data").getString("target"));
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        controller.pause().resume();
        settle();
        assertTrue(find(events(), "settingsReturned").getJSONObject("data").getBoolean("conditionSatisfied"));
        // Only targets the kernel knows are allowed; wifi is refused as invalidTarget.
        call("openSettings", "{target:wifi}");
        assertEquals("invalidTarget", find(events(), "error").getString("code"));
    }

    @Test
    public void scanReportsAdvertisementsUntilStopped() throws Exception {
        ready();
        // A 60 s duration keeps the scan running through the whole test, so stopScan below is what
        // ends it.
        call("startScan", "{scanId:x1,durationMs:60000}");
        assertEquals(60000, find(events(), "scanStarted").getJSONObject("data").getInt("durationMs"));
        BluetoothDevice seenDevice = adapter.getRemoteDevice(ADDRESS);
        // The result, with RSSI -50, is pushed into every callback the kernel registered with the
        // shadow scanner.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(seenDevice, null, -50, 1000L));
        }
        settle();
        JSONObject advertisement = find(events(), "advertisement").getJSONObject("data");
        assertEquals(ADDRESS, advertisement.getString("id"));
        assertEquals(-50, advertisement.getInt("rssi"));
        assertEquals("x1", advertisement.getString("scanId"));
        call("stopScan", "{}");
        assertEquals("requested", find(events(), "scanStopped").getJSONObject("data").getString("reason"));
        // Stopping unregisters the kernel's scan callback.
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void connectNegotiatesMtuAndDisconnects() throws Exception {
        // With requestedMtu 247 the events run connecting, mtuChanged, connected, and the write
        // limit is the MTU less the 3-byte ATT header: 247 minus 3 is 244.
        List<JSONObject> events = connect(",requestedMtu:247");
        assertEquals("connecting,mtuChanged,connected", types(events));
        assertEquals("bundle-profile", events.get(0).getJSONObject("data").getString("profileId"));
        assertEquals(247, events.get(1).getJSONObject("data").getInt("mtu"));
        assertEquals(244, events.get(2).getJSONObject("data").getInt("maxWriteBytes"));
        assertTrue(events.get(2).getJSONObject("data").getBoolean("connectionPriorityAccepted"));
        // disconnect alone emits nothing; the disconnected event waits for the device to report
        // the link down, after which the GATT is closed and the reason given is requested.
        call("disconnect", "{connectionId:c1}");
        assertEquals("", types(events()));
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        settle();
        assertTrue(shadowOf(gatt).isClosed());
        JSONObject disconnected = find(events(), "disconnected");
        assertEquals("requested", disconnected.getJSONObject("data").getString("reason"));
        assertEquals("c1", disconnected.getString("connectionId"));
    }

    @Test
    public void aSignedGrantIsRefusedWithoutAKeyToCheckIt() throws Exception {
        ready();
        device = adapter.getRemoteDevice(ADDRESS);
        // A signed grant with no verifier installed is refused before any GATT is opened.
        call("connect", "{deviceId:'" + ADDRESS + "',connectionId:c1,grant:{algorithm:ES256,keyId:k1,"
                + "signedPayloadBase64:'e30=',signatureBase64:'AAAA'}}");
        assertEquals("grantVerifierUnavailable", find(events(), "error").getString("code"));
        assertTrue(shadowOf(device).getBluetoothGatts().isEmpty());
    }

    @Test
    public void discoverGattReportsTheServices() throws Exception {
        connect("");
        JSONObject data = discover();
        assertEquals(1, data.getInt("serviceCount"));
        JSONObject service = data.getJSONArray("services").getJSONObject(0);
        assertEquals(SERVICE.toString(), service.getString("uuid"));
        JSONObject found = service.getJSONArray("characteristics").getJSONObject(0);
        assertEquals(CHARACTERISTIC.toString(), found.getString("uuid"));
        // The reported properties follow the characteristic's flags, and the CCCD is listed as its
        // descriptor.
        assertTrue(found.getJSONObject("properties").getBoolean("notify"));
        assertEquals(CCCD.toString(), found.getJSONArray("descriptors").getJSONObject(0).getString("uuid"));
    }

    @Test
    public void subscribeDeliversNotificationsUntilUnsubscribed() throws Exception {
        connect("");
        discover();
        // Subscribing uses notify, the only one of notify and indicate that this characteristic
        // offers.
        call("subscribe", "{connectionId:c1,operationId:n1,endpointHandle:'" + characteristicHandle + "'}");
        JSONObject on = find(events(), "subscriptionChanged").getJSONObject("data");
        assertTrue(on.getBoolean("enabled"));
        assertEquals("notify", on.getString("mode"));
        // A notification is injected straight into the kernel's GATT callback; CQg= is the Base64
        // of the bytes 9 and 8, and it is reported under the characteristic's handle.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, new byte[]{9, 8});
        settle();
        JSONObject value = find(events(), "characteristicValue").getJSONObject("data");
        assertEquals("CQg=", value.getString("dataBase64"));
        assertEquals(characteristicHandle, value.getString("endpointHandle"));
        call("unsubscribe", "{connectionId:c1,operationId:n2,endpointHandle:'" + characteristicHandle + "'}");
        assertFalse(find(events(), "subscriptionChanged").getJSONObject("data").getBoolean("enabled"));
    }

    @Test
    public void readsAnswerWithTheValues() throws Exception {
        connect("");
        discover();
        // The values are set on the shadow objects so the reads return them: AQID is 1, 2, 3 and
        // AQA= is 1, 0.
        characteristic.setValue(new byte[]{1, 2, 3});
        characteristic.getDescriptor(CCCD).setValue(new byte[]{1, 0});
        call("readCharacteristic", "{connectionId:c1,operationId:r1,endpointHandle:'" + characteristicHandle + "'}");
        assertEquals("AQID", find(events(), "readCompleted").getJSONObject("data").getString("dataBase64"));
        call("readDescriptor", "{connectionId:c1,operationId:r2,endpointHandle:'" + descriptorHandle + "'}");
        assertEquals("AQA=", find(events(), "descriptorReadCompleted").getJSONObject("data").getString("dataBase64"));
    }

    @Test
    public void writeBatchReportsEachChunkThenCompletes() throws Exception {
        connect("");
        discover();
        // Three chunks with no interval give queued, one progress per write, then completed; the
        // third progress reports 3 writes done.
        call("writeBatch", write("w1", 0, "AQ==", "AgI=", "AwMD"));
        List<JSONObject> events = events();
        assertEquals("operationQueued,writeProgress,writeProgress,writeProgress,writeCompleted", types(events));
        assertEquals(3, events.get(3).getJSONObject("data").getInt("completedWrites"));
        JSONObject done = events.get(4).getJSONObject("data");
        assertEquals(3, done.getInt("writeCount"));
        // Auto mode becomes a write with response for this characteristic, which offers write but
        // not write without response, and the completion is the ATT acknowledgement.
        assertEquals("withResponse", done.getString("writeMode"));
        assertEquals("attAcknowledged", done.getString("completion"));
        // The last bytes written are those of the last chunk, so the writes went out in order.
        assertArrayEquals(new byte[]{3, 3, 3}, shadowOf(gatt).getLatestWrittenBytes());
        // A descriptor write puts its bytes on the CCCD itself.
        call("writeDescriptor", "{connectionId:c1,operationId:w2,endpointHandle:'" + descriptorHandle + "',dataBase64:'AgA='}");
        assertEquals(descriptorHandle, find(events(), "descriptorWriteCompleted").getJSONObject("data").getString("endpointHandle"));
        assertArrayEquals(new byte[]{2, 0}, characteristic.getDescriptor(CCCD).getValue());
    }

    @Test
    public void writesLargerThanTheMtuAllowsAreRefused() throws Exception {
        connect("");
        discover();
        // Without requestedMtu the limit stays at the default MTU of 23 less 3, so 20 bytes; the
        // first value is refused in the reply as valueTooLarge, while the second, 20 bytes by the
        // event's byteCount, is written.
        JSONObject tooLarge = call("writeBatch", write("w1", 0, "AAAAAAAAAAAAAAAAAAAAAAAAAAAA"));
        assertEquals("valueTooLarge", tooLarge.getString("code"));
        call("writeBatch", write("w2", 0, "AAAAAAAAAAAAAAAAAAAAAAAAAAA="));
        assertEquals(20, find(events(), "writeCompleted").getJSONObject("data").getInt("byteCount"));
    }

    @Test
    public void cancellingARunningWritePoisonsTheLink() throws Exception {
        connect("");
        discover();
        // A 10 s minimum interval holds the second chunk back, so the operation is still running
        // after the first write when it is cancelled.
        call("writeBatch", write("w1", 10000, "AQ==", "Ag=="));
        assertEquals("operationQueued,writeProgress", types(events()));
        call("cancelOperation", "{connectionId:c1,operationId:w1}");
        List<JSONObject> events = events();
        // Cancelling mid-batch reports the outcome as uncertain, marks the connection poisoned and
        // ends it with a disconnected event.
        JSONObject cancelled = find(events, "operationCancelled");
        assertEquals("operationCanceled", cancelled.getString("code"));
        assertTrue(cancelled.getBoolean("outcomeUncertain"));
        assertEquals("poisoned", find(events, "connectionPoisoned").getJSONObject("data").getString("state"));
        find(events, "disconnected");
    }

    @Test
    public void eventsArePolledAckedAndRequestsReplayed() throws Exception {
        ready();
        // The first dispatch with request id same is answered and its work runs.
        String first = GenericBleKernel.dispatch(request("same", "requestAccess", "{}"));
        settle();
        // The same id with the same body gets back the identical reply text.
        assertEquals(first, GenericBleKernel.dispatch(request("same", "requestAccess", "{}")));
        // The same id with a different action is a conflict, not a replay.
        JSONObject conflict = new JSONObject(GenericBleKernel.dispatch(request("same", "openSettings", "{target:bluetooth}")));
        assertEquals("requestIdConflict", conflict.getString("code"));
        settle();
        List<JSONObject> events = events();
        // Only one accessResult exists, so the replay did not repeat the work.
        assertEquals("accessResult", types(events));
        // Acking through the last seen sequence removes that one event; polling from 0 afterwards
        // returns nothing and reports the acked sequence.
        JSONObject ack = call("ackEvents", "{throughSequence:" + seen + "}").getJSONObject("data");
        assertEquals(seen, ack.getLong("ackedThroughSequence"));
        assertEquals(1, ack.getInt("removedCount"));
        JSONObject poll = call("pollEvents", "{afterSequence:0}").getJSONObject("data");
        assertEquals(0, poll.getJSONArray("events").length());
        assertEquals(seen, poll.getLong("ackedThroughSequence"));
        // An ack past any sequence issued is refused.
        assertEquals("invalidAckRange", call("ackEvents", "{throughSequence:" + (seen + 1000) + "}").getString("code"));
    }

    @Test
    public void theEnvelopeIsChecked() throws Exception {
        // A JSON array is refused as invalidJson, so the envelope must be an object.
        assertEquals("invalidJson", new JSONObject(GenericBleKernel.dispatch("[1]")).getString("code"));
        assertEquals("unsupportedApiVersion", new JSONObject(GenericBleKernel.dispatch(
                request("e1", "getAdapterState", "{}").replace("apiVersion:2", "apiVersion:1"))).getString("code"));
        assertEquals("unsupportedAction", new JSONObject(GenericBleKernel.dispatch(request("e2", "fly", "{}"))).getString("code"));
        String late = request("e3", "getAdapterState", "{}");
        // deadlineAt 1 is already past; the same id e3 then succeeds with the normal deadline, so
        // a request refused for its deadline is not kept as that id's reply.
        assertEquals("deadlineExceeded", new JSONObject(GenericBleKernel.dispatch(
                late.replace("deadlineAt:4102444800000", "deadlineAt:1"))).getString("code"));
        assertTrue(new JSONObject(GenericBleKernel.dispatch(late)).getBoolean("success"));
        // A deadline that is not a number is refused as invalidDeadline.
        assertEquals("invalidDeadline", new JSONObject(GenericBleKernel.dispatch(
                request("e4", "getAdapterState", "{}").replace("4102444800000", "'soon'"))).getString("code"));
    }

    @Test
    public void aFullJournalDropsAdvertisementsBeforeOtherEvents() throws Exception {
        // A startScan command is built directly, so events can be emitted without any device.
        GenericBleKernel.Command command = GenericBleKernel.Command.createLocal(session, "j1", "device.ble.startScan.v2");
        // The first event is a scanStarted, not an advertisement, and its sequence is kept.
        long first = GenericBleKernel.emitEvent(command, "scanStarted", null, null, null, null, null, null, true, false);
        PrintStream out = System.out;
        System.setOut(new PrintStream(new ByteArrayOutputStream()));
        try {
            // 2100 advertisements with distinct ids, for example i = 125 gives AA:BB:CC:00:2:5;
            // output is discarded because each emit can print the script notice.
            for (int i = 0; i < 2100; i++) {
                JSONObject data = new JSONObject().put("id", "AA:BB:CC:00:" + (i / 60) + ":" + (i % 60));
                GenericBleKernel.emitEvent(command, "advertisement", null, null, null, data, null, null, true, false);
            }
            settle();
        } finally {
            System.setOut(out);
        }
        // maxEvents 1 returns only the oldest event still held.
        JSONObject poll = call("pollEvents", "{afterSequence:0,maxEvents:1}").getJSONObject("data");
        // scanStarted is still the oldest, so overflow removed advertisements and no critical
        // event; 2101 events with at least 53 dropped leaves at most 2048 held, and hasMore says
        // more are waiting.
        assertEquals(first, poll.getJSONArray("events").getJSONObject(0).getLong("sequence"));
        assertTrue(poll.getLong("droppedAdvertisementCount") >= 53);
        assertEquals(0, poll.getLong("droppedCriticalEventCount"));
        assertTrue(poll.getBoolean("hasMore"));
    }

    @Test
    public void grantClaimsAreCheckedWhenConnectingAndOnEachEndpoint() throws Exception {
        // The verifier accepts any signature and returns the claims carried in the grant, so only
        // the claim checks are exercised.
        GenericBleKernel.setGrantVerifier(grant -> grant.getJSONObject("claims"));
        ready();
        long now = System.currentTimeMillis();
        // The claims allow connect, discoverGatt, readCharacteristic and writeBatch, and only
        // write on the one endpoint, with payloads up to 2 bytes; expiresAt is appended per call.
        String claims = "{profileId:p1,profileRevision:1,minimumKernelVersion:'2.0.0',minimumTransportTier:legacy,"
                + "actions:['device.ble.connect.v2','device.ble.discoverGatt.v2','device.ble.readCharacteristic.v2',"
                + "'device.ble.writeBatch.v2'],endpoints:[{serviceUuid:'" + SERVICE + "',characteristicUuid:'"
                + CHARACTERISTIC + "',actions:[write],maxPayloadBytes:2}],expiresAt:";
        // The text leaves grant and claims open, so each use must close both and then the payload;
        // connect() adds the payload's closing brace itself, which is why the call below passes
        // only two.
        String unsigned = ",grant:{algorithm:ES256,keyId:k1,signatureBase64:'AAAA',claims:" + claims;
        // A grant that expired 360000 ms, six minutes, ago is refused.
        call("connect", "{deviceId:'" + ADDRESS + "',connectionId:c0" + unsigned + (now - 360000) + "}}}");
        assertEquals("grantExpired", find(events(), "error").getString("code"));
        // With the connect action taken out of the claims, they are invalid.
        call("connect", "{deviceId:'" + ADDRESS + "',connectionId:c0" + unsigned.replace("'device.ble.connect.v2',", "")
                + (now + 60000) + "}}}");
        assertEquals("invalidGrantClaims", find(events(), "error").getString("code"));

        // A grant that expired only 60 s ago is still accepted, so the expiry check allows some
        // skew, less than six minutes; the connection takes its profile id from the claims.
        List<JSONObject> events = connect(unsigned + (now - 60000) + "}}");
        assertEquals("p1", find(events, "connected").getJSONObject("data").getString("profileId"));
        discover();
        // Reading is refused because the endpoint allows only write, even though
        // readCharacteristic is among the grant's actions.
        assertEquals("grantEndpointDenied", call("readCharacteristic",
                "{connectionId:c1,operationId:g1,endpointHandle:'" + characteristicHandle + "'}").getString("code"));
        // AQID is three bytes, over the endpoint's limit of 2, while AQI= is two and passes that
        // check, whatever else the write then meets.
        assertEquals("grantPayloadTooLarge", call("writeBatch", write("g2", 0, "AQID")).getString("code"));
        assertNotEquals("grantPayloadTooLarge", call("writeBatch", write("g3", 0, "AQI=")).getString("code"));
        // subscribe is not among the grant's actions at all.
        assertEquals("grantActionDenied", call("subscribe",
                "{connectionId:c1,operationId:g4,endpointHandle:'" + characteristicHandle + "'}").getString("code"));
    }
}
