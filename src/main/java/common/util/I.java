package common.util;

/**
 * Callback that receives a single result object.
 */
public interface I {
    /**
     * Called when callback is call.
     *
     * @param data pass data result for back
     */
    void run(Object data);
}
