/*
 * Wraps the events for the upcoming widget, built from a React Native array, and picks out the
 * ones that have not ended yet.
 */
package com.telrorix.widget.model.upcoming;

import com.facebook.react.bridge.ReadableArray;

import java.util.ArrayList;
import java.util.List;

public class UpcomingEventList {
    private final List<UpcomingEvent> events;

    private UpcomingEventList(List<UpcomingEvent> events) {
        this.events = events;
    }

    public List<UpcomingEvent> getEvents() {
        return events;
    }

    /**
     * Returns a new list of the events whose end time is strictly after now, and an empty list
     * when events is null. With now at 1000, end times 900, 1000 and 1500 keep only 1500.
     */
    public List<UpcomingEvent> getFutureEvents() {
        List<UpcomingEvent> futureEvents = new ArrayList<>();
        if (events == null) {
            return futureEvents;
        }
        for (UpcomingEvent event : events) {
            if (event.getEndDate() > System.currentTimeMillis()) {
                futureEvents.add(event);
            }
        }
        return futureEvents;
    }

    public static UpcomingEventList fromArray(ReadableArray rawEvents) {
        // A null array gives a null list; any other array gives a list, possibly empty.
        if (rawEvents == null) {
            return null;
        }

        List<UpcomingEvent> events = new ArrayList<>();
        for (int i = 0; i < rawEvents.size(); i++) {
            UpcomingEvent event = UpcomingEvent.fromMap(rawEvents.getMap(i));
            // Entries that fromMap turns into null are dropped.
            if (event != null) {
                events.add(event);
            }
        }

        return new UpcomingEventList(events);
    }

    @Override
    public String toString() {
        return "UpcomingEventList{" +
                "events=" + events +
                '}';
    }
}
