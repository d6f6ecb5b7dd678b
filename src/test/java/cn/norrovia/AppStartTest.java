/*
 * Checks that an openId set in one run is returned after the in-memory id is cleared, as a new
 * process would start, but only while ULUserId's cloud-storage flag is on.
 */
package cn.norrovia;

import cn.norrovia.base.NorroViaManager;
import cn.norrovia.base.ULApplication;
import cn.norrovia.utils.ULUserId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void openIdOfOneRunComesBackInALaterRunOnlyWhenTheCloudStorageListenerRan() {
        // reset clears statics but leaves ULUserId's cloud-storage flag as the application set it,
        // which the first half relies on.
        Sdk.reset();
        // Android created ULApplication from the manifest; it created ApplicationULCloudStorage and forwarded onCreate
        assertTrue(RuntimeEnvironment.getApplication() instanceof ULApplication);
        NorroViaManager.setOpenId("player-1");
        Sdk.setStatic(ULUserId.class, "openId", ""); // a later run: the process's memory is gone
        assertEquals("player-1", NorroViaManager.getOpenId());

        ULUserId.setCloudStorageEnabled(false); // as when the listener did not run
        NorroViaManager.setOpenId("player-2");
        Sdk.setStatic(ULUserId.class, "openId", "");
        // With the flag off, setOpenId writes no cache and getOpenId does not read one, so the
        // cleared id stays empty.
        assertEquals("", NorroViaManager.getOpenId());
    }
}
