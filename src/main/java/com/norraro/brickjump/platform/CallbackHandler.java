/*
 * Keeps one Handler per context, keyed by the context's hashCode in a static SparseArray, so
 * repeated getInstance calls for the same context share a queue and callback. Each handler
 * delivers to the Handler.Callback it was built with. release drops the entry and marks it
 * detached. The enqueue methods take pooled Messages and send them now or after a delay.
 */
package com.norraro.brickjump.platform;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;

public class CallbackHandler extends Handler {
    /**
     * Handler(Callback) binds to the Looper of the constructing thread, so the first getInstance
     * call for a context fixes the thread that messages run on.
     */
    CallbackHandler(Callback callback) {
        super(callback);
    }
    private static SparseArray<CallbackHandler> instances = new SparseArray<>();

    boolean attached;
    private static volatile CallbackHandler current;
    private static volatile int currentKey;

    public static synchronized CallbackHandler getInstance(Context context, Callback c){
        CallbackHandler inst = null;
        int key = context.hashCode();
        // Only the first call for a key uses c; later calls return the stored handler and ignore
        // their callback argument.
        if(instances.indexOfKey(key) < 0){
            inst = new CallbackHandler(c);
            instances.put(key, inst);
            inst.attached = true;
        }
        else{
            inst = instances.get(key);
        }
        return inst;
    }

    public static synchronized void release(Context c){
        int key = c.hashCode();
        CallbackHandler inst = instances.get(key);
        if(inst != null){
            inst.attached = false;
            instances.remove(key);
        }
        if (currentKey == key) {
            currentKey = 0;
            current = null;
        }
    }

    public void enqueue(int msgType, int arg1, int arg2) {
        // The data of the WithData forms travels as the message's obj.
        Message msg = this.obtainMessage(msgType, arg1, arg2);
        sendMessage(msg);
    }

    public void enqueueWithData(int msgType, int arg1, int arg2, Object data){
        Message msg = this.obtainMessage(msgType, arg1, arg2, data);
        sendMessage(msg);
    }

    /**
     * delay is in milliseconds, counted from this call.
     */
    public void enqueueDelayed(int msgType, int arg1, int arg2, long delay) {
        Message msg = this.obtainMessage(msgType, arg1, arg2);
        sendMessageDelayed(msg, delay);
    }

    public void enqueueDelayedWithData(int msgType, int arg1, int arg2, Object data, long delay){
        Message msg = this.obtainMessage(msgType, arg1, arg2, data);
        sendMessageDelayed(msg, delay);
    }

}
