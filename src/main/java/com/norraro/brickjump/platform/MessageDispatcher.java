/*
 * Routes Handler messages to up to 128 registered ActivityCallbacks in slot order. register puts a
 * callback in the next slot and attaches it with its message range. release detaches every
 * callback and clears the activity.
 */
package com.norraro.brickjump.platform;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

public class MessageDispatcher implements Handler.Callback{
    ActivityCallback[] slots = new ActivityCallback[128];
    int count;

    Activity activity;
    Host host;

    public MessageDispatcher(Activity activity, Host host){
        this.activity = activity;
        this.host = host;
    }

    public void register(ActivityCallback callback, int rangeStart, int rangeEnd) {
        slots[count] = callback;
        count +=1;
        callback.attach(this, rangeStart, rangeEnd);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Messages below 4000 go to every callback; others only to the first one in range that handles them
        boolean globalMessage = msg.what < 4000;
        // Example: what 12 reaches every callback, while what 4005 is offered in slot order and
        // stops at the first callback whose range holds it and that returns true.
        for (int i = 0; i < slots.length; ++i) {
            ActivityCallback cb = slots[i];
            if (cb != null) {
                if (globalMessage) {
                    cb.handleMessage(activity, msg);
                } else if (cb.isInRange(msg.what) && cb.handleMessage(activity, msg)) {
                    break;
                }
            }
        }
        // Returning true tells Handler the message is consumed, so Handler's own handleMessage is
        // not called.
        return true;
    }

    public void release() {
        for(int i = 0; i < slots.length; ++i) {
            ActivityCallback c = slots[i];
            if (c != null) {
                c.detach();
                slots[i] = null;
            }
        }
        activity = null;
    }
}
