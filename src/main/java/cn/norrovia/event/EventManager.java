/*
 * Singleton event bus keyed by event name. addListener keeps each name's list sorted by descending
 * priority. dispatchEvent runs a snapshot of that list synchronously on the calling thread and
 * stops as soon as a listener consumes the event. dispatch and postEvent are plain aliases of
 * dispatchEvent.
 */
package cn.norrovia.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 事件总线: 监听器按优先级从高到低(同优先级按添加顺序)在调用者线程上执行, 直到事件被消费
 */
public class EventManager {
    private static final EventManager instance = new EventManager();

    /**
     * In the methods shown, these lists are read and changed only while holding this manager's
     * lock.
     */
    public final Map<String, List<Listener>> listeners = new HashMap<>();

    public static EventManager getInstance() {
        return instance;
    }

    public synchronized void addListener(String name, int priority, Event.EventListener listener) {
        List<Listener> list = listeners.get(name);
        if (list == null) {
            list = new ArrayList<>();
            listeners.put(name, list);
        }
        int index = 0;
        // Skips every entry whose priority is at least the new one, so equal priorities keep
        // insertion order. For example, with [5,3,3], adding another 3 inserts it at index 3,
        // after both existing 3s.
        while (index < list.size() && list.get(index).priority >= priority) {
            index++;
        }
        list.add(index, new Listener(priority, listener));
    }

    public void dispatchEvent(String name, Object data) {
        List<Listener> list;
        synchronized (this) {
            List<Listener> current = listeners.get(name);
            if (current == null) {
                return;
            }
            // 监听器可能在回调中增删监听器, 因此遍历副本
            list = new ArrayList<>(current);
        }
        // One Event is shared by all listeners, so a consume call made inside any callback is seen
        // by this loop.
        Event event = new Event(data);
        for (Listener listener : list) {
            listener.listener.onEvent(event);
            if (event.isConsumed()) {
                break;
            }
        }
    }

    public void dispatch(String name, Object data) {
        dispatchEvent(name, data);
    }

    public void postEvent(String name, Object data) {
        dispatchEvent(name, data);
    }

    public static class Listener {
        final int priority;
        final Event.EventListener listener;

        Listener(int priority, Event.EventListener listener) {
            this.priority = priority;
            this.listener = listener;
        }
    }
}
