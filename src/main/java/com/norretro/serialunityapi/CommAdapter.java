/*
 * Abstract transport base that holds a Context fixed at construction and one handler; subclasses
 * implement setup, teardown and sending, and report incoming bytes and connection changes to that
 * handler.
 */
package com.norretro.serialunityapi;

import android.content.Context;

public abstract class CommAdapter {

    public static interface AdapterHandler {
        void OnDataReceived(byte[] data);

        void OnConnected();

        void OnDisconnected();
    }

    /**
     * Protected so subclasses can call it; null until setListener runs.
     */
    protected AdapterHandler listener;
    private Context context;

    public CommAdapter(Context context) {
        this.context = context;
    }

    public abstract void Initialize();

    public abstract void Disconnect();

    public abstract void SendData(String data);

    public abstract void SendData(byte[] data);

    public void setListener (AdapterHandler handler) {
        this.listener = handler;
    }

    public Context getContext() {
        return context;
    }


}
