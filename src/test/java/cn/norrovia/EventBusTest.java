/*
 * Checks the order in which EventManager dispatches to listeners and how a listener stops it, that
 * malformed game JSON is ignored, and that getCapabilities echoes userData and reports cloud-save
 * support.
 */
package cn.norrovia;

import cn.norrovia.base.NorroViaManager;
import cn.norrovia.event.Event;
import cn.norrovia.event.EventManager;

import com.eclipsesource.json.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EventBusTest {
    private final List<String> calls = new ArrayList<>();

    /**
     * Registers a listener on event "e" that records name:data and, if consume is set, consumes
     * the event.
     */
    private void listen(final String name, int priority, final boolean consume) {
        EventManager.getInstance().addListener("e", priority, new Event.EventListener() {
            @Override
            public void onEvent(Event e) {
                calls.add(name + ":" + e.data);
                if (consume) {
                    e.consume();
                }
            }
        });
    }

    @Test
    public void listenersRunByPriorityThenInOrderAddedUntilOneConsumes() {
        // Listeners live in the singleton across tests, so they are cleared first.
        Sdk.reset();
        listen("first-low", -1, false);
        listen("high", 5, false);
        listen("second-low", -1, true);
        listen("lowest", -2, false);
        EventManager.getInstance().dispatchEvent("e", 7);
        // Priority 5 runs first, then the two -1 listeners in the order they were added;
        // second-low consumes the event, so lowest at -2 never runs.
        assertEquals(Arrays.asList("high:7", "first-low:7", "second-low:7"), calls);
    }

    @Test
    public void badJsonFromTheGameIsDropped() {
        new Sdk().init();
        // A truncated command returns null and leaves no communication log entry.
        assertNull(NorroViaManager.callJsonApi("{\"cmd\":"));
        assertEquals(0, NorroViaManager.getCommunicationLogs().size());
    }

    @Test
    public void capabilitiesComeFromTheModulesAndEchoUserData() {
        Sdk sdk = new Sdk().init();
        sdk.call("/c/getCapabilities", new JsonObject().set("userData", "caps"));
        JsonObject reply = sdk.await("/c/getCapabilitiesResult");
        assertEquals("caps", reply.getString("userData", ""));
        // The capability flag comes from the modules init registered; userData is returned
        // unchanged.
        assertTrue(reply.get("capabilities").asObject().getBoolean("isSupportUserCloudStorage", false));
    }
}
