// Stand-in for the Confluence host API (events): in-memory listener list; publish calls, on the calling thread, every @EventListener method whose single parameter fits the event.
package com.atlassian.event.api;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventPublisher {

    private static final Logger logger = LoggerFactory.getLogger(EventPublisher.class);

    private final List<Object> listeners = new CopyOnWriteArrayList<>();

    public void register(Object listener) {
        if (listener != null && listeners.stream().noneMatch(l -> l == listener)) {
            listeners.add(listener);
        }
    }

    public void unregister(Object listener) {
        listeners.removeIf(l -> l == listener);
    }

    /**
     * A failing listener is logged and does not stop the others.
     */
    public void publish(Object event) {
        if (event == null) {
            return;
        }
        for (Object listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventListener.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isAssignableFrom(event.getClass())) {
                    try {
                        method.invoke(listener, event);
                    } catch (InvocationTargetException e) {
                        logger.error("Listener {} failed on {}", method, event, e.getCause());
                    } catch (IllegalAccessException e) {
                        logger.error("Cannot call listener {}", method, e);
                    }
                }
            }
        }
    }
}
