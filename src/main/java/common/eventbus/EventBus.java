package common.eventbus;

import common.util.I;

import java.util.ArrayList;
import java.util.List;

/**
 * Delivers posted data synchronously to the receivers registered at the time of posting.
 */
public class EventBus {
    public interface Inf {
        /**
         * callback is always null for data sent through post().
         */
        void onEventBus(Class subject, Object data, I callback);
    }

    private static final EventBus sIns = new EventBus();
    private final List<Inf> mReceivers = new ArrayList<>();

    public static EventBus getIns() {
        return sIns;
    }

    public void register(Inf receiver) {
        // Registering twice still delivers only once.
        if (!mReceivers.contains(receiver)) {
            mReceivers.add(receiver);
        }
    }

    public void unregister(Inf receiver) {
        mReceivers.remove(receiver);
    }

    public void post(Class sender, Object data) {
        post(sender, null, data);
    }

    /** Only receivers of exactly the target class get the data; a null target means all. */
    public void post(Class sender, Class target, Object data) {
        // A copy, so receivers may register or unregister while being called.
        for (Inf receiver : new ArrayList<>(mReceivers)) {
            // Exact class match: a subclass of target is not a receiver of it.
            if (target == null || target.equals(receiver.getClass())) {
                receiver.onEventBus(sender, data, null);
            }
        }
    }

    /** Delivered as the pair {key, value}. */
    public void post(Class sender, String key, String value) {
        // Sent as a String[] to every receiver.
        post(sender, new String[]{key, value});
    }
}
