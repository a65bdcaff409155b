/*
 * Handler subclass that passes messages to onHandleMessage only while an owner object is attached,
 * with hooks for owner changes and helpers that schedule messages at a wall-clock time.
 */
package com.briravex.utilities;

import android.os.Handler;
import android.os.Message;

public class EnhancedHandler extends Handler {
    private Object iOwner = null;
    
    protected Object getOwner() { return iOwner; }
    
    public boolean hasOwner() { return (iOwner != null); }
    
    public boolean isOrphan() { return !hasOwner(); }
    
	/**
	 * Messages arriving while no owner is set are consumed and dropped, not requeued.
	 */
	public synchronized void handleMessage(Message message) {
		if (iOwner != null) onHandleMessage(message);
    }
    
    protected void onHandleMessage(Message message) {}
    
	public synchronized void setOwner(Object owner) {
		iOwner = owner;
		onOwnerAssigned();
	}
	
	protected void onOwnerAssigned() {}
    
	/**
	 * Clears only when the same reference is passed, so a stale owner cannot detach a newer one.
	 */
	public synchronized void unsetOwner(Object owner) {
		if (iOwner == owner) {
			iOwner = null;
			onOwnerUnassigned();
		}
	}
	
	protected void onOwnerUnassigned() {}
	
	protected void removeMessages(int what[]) {
		if (what != null) for (int w : what) removeMessages(w);
	}
    
	/**
	 * time is absolute wall-clock milliseconds; now plus 5000 becomes a 5000 ms delay.
	 */
	public boolean sendEmptyMessageBasedOnCurrentTime(int what, long time) {
		return sendEmptyMessageDelayed(what, time - System.currentTimeMillis());
	}
	
	public boolean sendMessageBasedOnCurrentTime(Message msg, long time) {
		return sendMessageDelayed(msg, time - System.currentTimeMillis());
	}
}
