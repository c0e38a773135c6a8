/*
 * Base for handlers that a MessageDispatcher owns. attach binds the activity, host and a half-open
 * message range, then runs the onAttach hook; detach runs onDetach before dropping the activity
 * and dispatcher, so subclasses can still use the activity there.
 */
package com.norraro.brickjump.platform;

import android.app.Activity;
import android.os.Message;

public class ActivityCallback {
    protected Activity activity;

    private int rangeStart;
    private int rangeEnd;
    private MessageDispatcher dispatcher;
    protected Host host;

    static final ThreadLocal<Object> current = new ThreadLocal<>();

    /**
     * Half-open range: with 4000 and 4100, the values 4000 through 4099 match.
     */
    final boolean isInRange(int msgWhat) {
        return msgWhat >= rangeStart && msgWhat < rangeEnd;
    }

    final void attach(MessageDispatcher dispatcher, int rangeStart, int rangeEnd) {
        this.activity = dispatcher.activity;
        this.host = dispatcher.host;
        this.dispatcher = dispatcher;
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
        onAttach();
    }

    protected void onAttach() {}

    final void detach() {
        onDetach();
        activity = null;
        dispatcher = null;
    }

    protected void onDetach() {}

    public boolean handleMessage(Activity activity, Message msg) { return false; }
}
