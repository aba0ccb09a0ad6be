/*
 * Checks which audio source AudioService loads for an "ADHAN" intent. On a fresh install that is
 * the bundled "makkah" asset; a chosen voice with no download falls back to "cc0"; once the
 * voice's file exists, that file is used. adhanSource makes Robolectric describe asset file
 * descriptors by their offset in the package, and asset() builds the same kind of value, so the
 * two can be compared. The second test covers Muezzin's id lookup, asset names and length tags.
 */
package com.dallatra.prayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/** Job 23: the adhan voices, bundled or downloaded, and their length tags. */
@RunWith(RobolectricTestRunner.class)
public class MuezzinTest {
    final Context c = AppHost.app();

    @Test public void theChosenVoicePlaysAndAMissingOneFallsBackToCc0() throws Exception {
        AppHost.freshInstall();
        assertEquals(asset("makkah"), adhanSource());
        Prefs.put(c, "muezzin", "alafasy");
        // "alafasy" has no bundled asset and its file does not exist yet.
        assertFalse(Muezzin.available(c, Muezzin.byId("alafasy")));
        assertEquals(asset("cc0"), adhanSource());
        File downloaded = Muezzin.file(c, Muezzin.byId("alafasy"));
        // An empty file is enough for the service to switch to the downloaded path.
        assertTrue(downloaded.createNewFile());
        assertEquals(DataSource.toDataSource(downloaded.getAbsolutePath()), adhanSource());
    }

    @Test public void listsTheVoicesWithTheirLengths() {
        // An unknown id falls back to "makkah".
        assertEquals("makkah", Muezzin.byId("nobody").id);
        assertEquals("adhan/cc0.ogg", Muezzin.assetName(c, Muezzin.byId("cc0")));
        // A voice without a bundled asset has a null asset name.
        assertEquals(null, Muezzin.assetName(c, Muezzin.byId("tunis")));
        assertEquals("  •  long 3:17", Muezzin.lengthTag("makkah", false));
        // The second argument selects Arabic words and digits.
        assertEquals("  •  قصير ٠:٤٢", Muezzin.lengthTag("cc0b", true));
        // A voice with no known length gets an empty tag.
        assertEquals("", Muezzin.lengthTag("alafasy", false));
    }

    /** Asset sources are told apart by their offset in the app's package. */
    DataSource asset(String id) throws Exception {
        return DataSource.toDataSource(String.valueOf(c.getAssets().openFd("adhan/" + id + ".ogg").getStartOffset()));
    }

    DataSource adhanSource() {
        // The transform must be set before the service opens the asset, so that its DataSource
        // matches the one built by asset().
        DataSource.setFileDescriptorTransform((fd, offset) -> String.valueOf(offset));
        // Every source reports a 1000 ms duration and no preparation delay, so the player can
        // prepare.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioService s = Robolectric.buildService(AudioService.class, new Intent("ADHAN")).create().startCommand(0, 1).get();
        // Running the main looper's pending work lets the player's setup finish before its source
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(s.mp).getDataSource();
    }
}
