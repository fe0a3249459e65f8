/*
 * Registers three listeners on one id and one listener on another. It then fires the first id with
 * data and fires an id that has no listeners.
 */
package com.ixtenix.talkingfriends.event;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class EventBusTest {

    @Test
    public void eventsReachTheirListenersOnceInOrderWithTheirData() {
        List<String> got = new ArrayList<>();
        EventListener first = (id, data) -> got.add("first " + id + " " + data);
        EventBus bus = EventBus.getInstance();
        bus.addListener(-7001, first);
        bus.addListener(-7001, (id, data) -> got.add("second " + id + " " + data));
        bus.addListener(-7001, first);
        bus.addListener(-7002, (id, data) -> got.add("other " + id));

        bus.fireEvent(-7001, "x");
        bus.fireEvent(-7003);

        // The same listener added twice runs once, listeners run in the order they were added, and
        // neither the other id nor the unheard id adds a line.
        assertEquals(List.of("first -7001 x", "second -7001 x"), got);
    }
}
