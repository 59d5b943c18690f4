package com.zalvono.DSdownload.models;

import static org.junit.Assert.assertEquals;

import com.zalvono.DSdownload.events.Event;
import com.zalvono.DSdownload.events.EventListener;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * The drawer rebuilds on MainModel's eMule event and the search list's progress follows
 * BTSearchListModel's loading event: both fire only when the value really changes.
 */
public class ModelChangeEventsTest {

    private static EventListener recorder(final List<String> events) {
        return new EventListener() {
            @Override
            public void onEvent(Event event) {
                events.add(event.getType());
            }
        };
    }

    @Test
    public void eventsFireOnlyOnRealChange() {
        List<String> events = new ArrayList<>();
        MainModel main = MainModel.getInstance();
        BTSearchListModel search = BTSearchListModel.getInstance();
        main.addListener(MainModel.ChangeEvent.EMULE_ENABLED_CHANGED, recorder(events));
        search.addListener(BTSearchListModel.ChangeEvent.IS_LOADING, recorder(events));

        main.setEmuleEnabled(main.isEmuleEnabled());
        search.setLoading(search.isLoading());
        assertEquals(0, events.size());

        main.setEmuleEnabled(!main.isEmuleEnabled());
        main.setEmuleEnabled(main.isEmuleEnabled());
        search.setLoading(!search.isLoading());
        search.setLoading(search.isLoading());
        assertEquals(2, events.size());
        assertEquals(MainModel.ChangeEvent.EMULE_ENABLED_CHANGED, events.get(0));
        assertEquals(BTSearchListModel.ChangeEvent.IS_LOADING, events.get(1));
    }
}
