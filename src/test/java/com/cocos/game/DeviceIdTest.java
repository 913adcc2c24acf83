/*
 * Checks that the device id survives a simulated restart, where it is read back from storage after
 * the static identityService is cleared. It also checks that getSystemParam_string carries that id
 * together with the brand, model, channel, device type and capability fields.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.cocos.game.utils.DeviceUuidUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdTest {
    @Test
    public void theDeviceIdStaysAcrossRestartsAndTheSystemParametersCarryIt() throws Exception {
        // Brand and model are set before the activity starts. The expected values show the brand
        // lowercased and the model prefixed with the brand as given, "Xiaomi" plus "M2012K11AC".
        ShadowBuild.setBrand("Xiaomi");
        ShadowBuild.setModel("M2012K11AC");
        // Clearing the static identityService first means no cached service from an earlier test
        // can supply the id.
        ReflectionHelpers.setStaticField(DeviceUuidUtils.class, "identityService", null);
        Robolectric.buildActivity(AppActivity.class).setup();
        String id = AppActivity.getDeviceUuid();
        assertFalse(id.isEmpty());

        // A new process: nothing kept in memory, the id comes back from storage.
        ReflectionHelpers.setStaticField(DeviceUuidUtils.class, "identityService", null);
        Robolectric.buildActivity(AppActivity.class).setup();
        assertEquals(id, AppActivity.getDeviceUuid());

        JSONObject params = new JSONObject(AppActivity.getSystemParam_string());
        assertEquals(id, params.getString("deviceId"));
        // deviceIdVersion 2 and socialImportProtocolVersion 2 are fixed values the parameters must
        // report.
        assertEquals(2, params.getInt("deviceIdVersion"));
        assertEquals("xiaomi", params.getString("brand"));
        assertEquals("XiaomiM2012K11AC", params.getString("model"));
        assertEquals("official", params.getString("channel"));
        assertEquals("android", params.getString("deviceType"));
        assertEquals("", params.getString("oaid_md5"));
        assertFalse(params.getString("userAgent").isEmpty());
        assertEquals(2, params.getJSONObject("capabilities").getInt("socialImportProtocolVersion"));
    }
}
