package com.briravex.utilities;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;

/**
 * A service's own notification under a fixed id. A foreground one is posted with startForeground
 * and removed with stopForeground.
 */
@SuppressWarnings("deprecation")
public abstract class ServiceNotification {
	private final Service iService;
	private final int iId;
	private final boolean iForeground;
	
	public ServiceNotification(Service service, int id, boolean foreground) {
		iService = service;
		iId = id;
		iForeground = foreground;
	}
	
	/**
	 * Null when no notification must be shown.
	 */
	protected abstract Notification build();
	
	private NotificationManager getNotificationManager() {
		return (NotificationManager) iService.getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	public void update() {
		Notification notification = build();
		if (notification == null) hide();
		else if (iForeground) iService.startForeground(iId, notification);
		else getNotificationManager().notify(iId, notification);
	}
	
	public void hide() {
		if (iForeground) iService.stopForeground(true);
		else getNotificationManager().cancel(iId);
	}
}
