/*
 * Process-wide state shared by MainActivity, the messaging service and the JavaScript bridge. It
 * records whether the main activity is running and in the foreground, whether the page has
 * registered its notification handler, and one pending notification. It starts as not running,
 * paused, not ready and empty.
 */
package ca.calsavio.mobile;

import android.app.Application;

import java.util.Map;

public class GbcApplication extends Application {

    private boolean mainActivityRunning = false;
    private boolean mainActivityPaused = true;
    private boolean notificationHandlerReady = false;
    /**
     * This is a single slot: a new notification replaces an unread one, and
     * JavaScriptCommunication.handleNotification sets it back to null after delivery.
     */
    private Map<String, Object> notification;

    public boolean getMainActivityRunning() { return mainActivityRunning; }
    public void setMainActivityRunning(boolean mainActivityRunning) { this.mainActivityRunning = mainActivityRunning; }

    public boolean getMainActivityPaused() { return mainActivityPaused; }
    public void setMainActivityPaused(boolean mainActivityPaused) { this.mainActivityPaused = mainActivityPaused; }

    public boolean getNotificationHandlerReady() { return  notificationHandlerReady; }
    public void setNotificationHandlerReady(boolean notificationHandlerReady) { this.notificationHandlerReady = notificationHandlerReady; }

    public Map<String, Object> getNotification() { return notification; }
    public void setNotification(Map<String, Object> notification) {
        this.notification = notification;
    }
}
