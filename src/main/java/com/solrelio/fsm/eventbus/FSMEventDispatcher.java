package com.solrelio.fsm.eventbus;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands each event to the handler registered for its class, on the caller's thread. An event
 * with no handler is dropped.
 */
public class FSMEventDispatcher implements IFSMEventDispatcher {

    public interface IFSMEventHandler<T> {
        void handleEvent(T event);
    }

    private final Map<Class<?>, IFSMEventHandler<?>> m_handlers = new ConcurrentHashMap<>();

    public <T> void registerHandler(Class<T> eventClass, IFSMEventHandler<T> handler) {
        m_handlers.put(eventClass, handler);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void dispatchEvent(Object event) {
        IFSMEventHandler<Object> handler = (IFSMEventHandler<Object>) m_handlers.get(event.getClass());
        if (handler != null) {
            handler.handleEvent(event);
        }
    }
}
