/*
 * Empty listener that inherits all behaviour from NotificationListenerService.
 */
package com.belretia.android.belretia;

import android.service.notification.NotificationListenerService;

public class XIAONotificationListener extends NotificationListenerService {
}
