/*
 * Carries one dispatch's data. Once a listener calls consume, EventManager stops passing the event
 * on, and nothing resets the flag.
 */
package cn.norrovia.event;

/**
 * 事件: 携带数据, 被某个监听器消费后不再往下传递
 */
public class Event {
    public Object data;
    private boolean consumed = false;

    public Event(Object data) {
        this.data = data;
    }

    public void consume() {
        consumed = true;
    }

    public boolean isConsumed() {
        return consumed;
    }

    public interface EventListener {
        void onEvent(Event e);
    }
}
