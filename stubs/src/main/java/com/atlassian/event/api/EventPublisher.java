// Stand-in for the Confluence API: in-memory listeners; publish calls, on the calling thread, each @EventListener method taking the event.
package com.atlassian.event.api;

import java.lang.reflect.Method;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.LoggerFactory;

public class EventPublisher {

    private final CopyOnWriteArrayList<Object> listeners = new CopyOnWriteArrayList<>();

    public void register(Object listener) {
        if (listener != null) {
            listeners.addIfAbsent(listener);
        }
    }

    public void unregister(Object listener) {
        listeners.remove(listener);
    }

    /**
     * A failing listener is logged and does not stop the others.
     */
    public void publish(Object event) {
        for (Object listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventListener.class) && method.getParameterCount() == 1 && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (ReflectiveOperationException e) {
                        LoggerFactory.getLogger(EventPublisher.class).error("Listener {} failed on {}", method, event, e);
                    }
                }
            }
        }
    }
}
