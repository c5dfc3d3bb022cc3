/*
 * Edge cases of the plugin's commands: clipboard polling keyed by timestamp, a newer probe
 * cancelling an older one, probing a playlist, licence calls that fail yet still answer with the
 * licence state, and opening files or settings when no activity can handle them.
 */
package com.symeto.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.symeto.stubs.Phone;

import org.json.JSONObject;
import org.junit.Test;

public class SymetoPluginTest extends AppTest {
    @Test
    public void clipboardChangeReadsOnlyANewerTextClip() throws Exception {
        start();
        // With nothing copied the timestamp is 0 and the answer has no url key.
        JSONObject empty = call("clipboardChange", "{\"since\":0}");
        assertEquals(0, empty.getLong("timestamp"));
        assertFalse(empty.has("url"));
        phone("{\"phone\":\"copy\",\"text\":\"no link here\"}");
        JSONObject plain = call("clipboardChange", "{\"since\":0}");
        // A newer clip without a link answers with url present but null, unlike an unchanged clip,
        // which has no url key at all.
        assertTrue(plain.has("url") && plain.isNull("url"));
        JSONObject seen = call("clipboardChange", "{\"since\":" + plain.getLong("timestamp") + "}");
        // Passing the timestamp back returns it unchanged and gives no url.
        assertEquals(plain.getLong("timestamp"), seen.getLong("timestamp"));
        assertFalse(seen.has("url"));
    }

    @Test
    public void aNewerProbeCancelsTheOlder() throws Exception {
        start();
        int older = post("probe", "{\"url\":\"" + BASE + "slow.mp4\"}");
        // Half a second of real time, so the first probe is under way before the second starts.
        phone("{\"phone\":\"wait\",\"seconds\":0.5}");
        assertTrue(call("probe", "{\"url\":\"" + BASE + "clip.mp4\"}").getBoolean("ok"));
        JSONObject cancelled = answer(older).getJSONObject("data");
        assertFalse(cancelled.getBoolean("ok"));
        // The older probe answers as cancelled rather than with a result.
        assertTrue(cancelled.getBoolean("cancelled"));
    }

    @Test
    public void probeCountsAPlaylist() throws Exception {
        start();
        JSONObject list = call("probe", "{\"url\":\"" + BASE + "two.html\"}");
        assertTrue(list.getBoolean("playlist"));
        assertEquals(2, list.getInt("count"));
        // A playlist answer carries a count and no heights.
        assertFalse(list.has("heights"));
    }

    @Test
    public void licenseCallsAnswerWithTheStateWhateverFails() throws Exception {
        start();
        Phone.license.stop(0);
        Phone.license = null;
        JSONObject down = call("licenseRedeem", "{\"code\":\"A\"}");
        // With the licence server stopped, redeem fails as a network error but still carries
        // free-tier fields such as maxFreeHeight.
        assertEquals("network", down.getString("error"));
        assertEquals(480, down.getInt("maxFreeHeight"));
        // Pointing the licenseServer meta-data at the test file server gives answers that are not
        // licence JSON, which the app reports as invalid_response.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("symeto.licenseServer", BASE);
        JSONObject garbled = call("licenseActivateOffline", "{\"code\":\"A\"}");
        assertFalse(garbled.getBoolean("ok"));
        assertEquals("invalid_response", garbled.getString("error"));
    }

    @Test
    public void openingFailsSoftlyWithNothingToOpenIt() throws Exception {
        start();
        // With checkActivities on, starting an activity that nothing can handle throws, as on a
        // device.
        shadowOf((Application) app).checkActivities(true);
        JSONObject gone = reply("openFile", "{\"uri\":\"content://com.symeto.android.fileprovider/downloads/gone.mp4\"}");
        // A deleted file gets a message for the user in error instead of a crash.
        assertEquals("文件已被删除或移动，无法打开", gone.getString("error"));
        assertFalse(reply("openDownloads", "{}").getBoolean("ok"));
        assertEquals("打不开系统设置，请手动在 设置 → 应用 → Symeto 里修改", reply("openAppSettings", "{}").getString("error"));
    }
}
