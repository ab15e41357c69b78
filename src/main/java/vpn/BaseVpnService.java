/*
 * Base for VPN services that run a start and stop lifecycle and publish each state change as a
 * local broadcast. onStartCommand records whether a foreground notification is wanted, marks the
 * service STARTING and runs startProxy on a new thread. startProxy asks the subclass through
 * canStart and, if allowed, moves to STARTED and may post the notification. stopService, reached
 * from stopAsync, onRevoke or onDestroy, moves through STOPPING to STOPPED, calls the subclass's
 * onStop and stops the service. A static field exposes the live instance through getInstance.
 */
package vpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.VpnService;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.wum.MainActivity;

import com.blankj.utilcode.util.AppUtils;

import res.NotificationStrings;

import fotiaoqiang.site.R;

import timber.log.Timber;

public abstract class BaseVpnService extends VpnService {

    /**
     * Built on first use from the package name. Receivers must register for this same action
     * string to hear state changes.
     */
    private static String stateAction;

    public static String getStateAction() {
        if (stateAction == null) stateAction = AppUtils.getAppPackageName() + ".PROXY_SERVICE_STATE";
        return stateAction;
    }

    /**
     * Set in onCreate and cleared in onDestroy and at the end of stopService, so getInstance
     * returns null once a stop has finished, even while the service object still exists.
     */
    private static BaseVpnService instance;
    /**
     * Taken from the start intent. It decides whether startProxy posts the notification and
     * whether stopService removes it.
     */
    private boolean foreground;
    private ServiceState state;

    protected int proxyPort;

    public static BaseVpnService getInstance() {
        return instance;
    }

    public int getProxyPort() { return proxyPort; }

    /**
     * STOP_FOREGROUND_REMOVE exists only from API 24. Older releases use the boolean overload,
     * where true also removes the notification.
     */
    private void stopForegroundCompat() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(STOP_FOREGROUND_REMOVE);
        } else {
            stopForeground(true);
        }
    }

    public ServiceState getState() { return state; }

    private void startInBackground() { startProxy(); }
    private void stopInBackground() { stopService(); }

    protected abstract boolean canStart();
    protected abstract void onStop();

    public enum ServiceState { STARTING, STARTED, STOPPING, STOPPED }

    /**
     * The state enum travels as a serializable extra under the key proxy_service_state, and
     * LocalBroadcastManager keeps the broadcast inside the app's process.
     */
    private void broadcastState() {
        Timber.v("Sending state change broadcast: %s", state);
        Intent intent = new Intent(getStateAction());
        intent.putExtra("proxy_service_state", state);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Every change made through here is broadcast. The direct write of STARTING in onStartCommand
     * is not, so listeners first hear STARTING when startProxy runs.
     */
    protected void setState(ServiceState state) {
        this.state = state;
        broadcastState();
    }

    private void showForegroundNotification() {
        Intent contentIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingContentIntent = PendingIntent.getActivity(this, 0, contentIntent,
                PendingIntent.FLAG_IMMUTABLE);
        // Notification channels exist from API 26. Creating a channel again with an existing id is
        // harmless, so this runs on every start.
        String channelId = String.format("%s-STICKY-CHANNEL", AppUtils.getAppPackageName());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, "Sticky Channel",
                    NotificationManager.IMPORTANCE_MIN);
            channel.setLightColor(Color.BLUE);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        String notificationTitle = "$app_name已启动";
        String notificationText = "";
        // Resource ids are read by reflection from static int fields. If a field is missing or
        // inaccessible, the exception is swallowed and the default text above is kept.
        try {
            notificationTitle = getString(NotificationStrings.class.getField("notificationTitle").getInt(NotificationStrings.class));
        } catch (Exception ignored) {}
        try {
            notificationText = getString(NotificationStrings.class.getField("notificationText").getInt(NotificationStrings.class));
        } catch (Exception ignored) {}
        String appName = AppUtils.getAppName();
        // The placeholder is matched as a regular expression, hence the escaped dollar sign.
        notificationTitle = notificationTitle.replaceAll("\\$app_name", appName);
        notificationText = notificationText.replaceAll("\\$app_name", appName);
        Notification notification = new NotificationCompat.Builder(this, channelId)
                .setContentTitle(notificationTitle)
                .setContentText(notificationText)
                .setSmallIcon(R.drawable.app_icon)
                .setContentIntent(pendingContentIntent)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .build();
        // startForeground needs a non-zero id, and stopForegroundCompat later removes this same
        // notification.
        startForeground(23301, notification);
    }

    /**
     * Holds the same lock as stopService, so a stop requested meanwhile waits until this start
     * returns.
     */
    protected synchronized void startProxy() {
        Timber.i("%s starting.", getClass().getSimpleName());
        setState(ServiceState.STARTING);
        // When the subclass refuses, the service stops itself and ends in STOPPED without ever
        // reaching STARTED.
        if (!canStart()) {
            stopService();
            return;
        }

        // Rechecked so that STARTED is only reached if nothing changed the state during canStart.
        // A stopService call on this same thread, for example, is not blocked by the reentrant
        // lock.
        if (getState() == ServiceState.STARTING) {
            setState(ServiceState.STARTED);

            if (foreground) showForegroundNotification();
        }
    }

    /**
     * Runs the stop on a new thread, so a caller on the main thread does not block while a start
     * holds the lock.
     */
    public final void stopAsync() {
        new Thread(this::stopInBackground).start();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;
        Timber.d("%s created.", getClass().getSimpleName());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Covers destruction without stopService, so onStop still releases the tunnel and the core
        // and listeners still receive a final STOPPED.
        if (getState() != ServiceState.STOPPING &&
                getState() != ServiceState.STOPPED) stopService();

        instance = null;
        Timber.d("%s destroyed.", getClass().getSimpleName());
    }

    @Override
    public void onRevoke() {
        stopService();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Timber.i("Starting proxy service on status %s", state);
        // Already starting or running, so this command is ignored.
        if (state == ServiceState.STARTING || state == ServiceState.STARTED) return START_NOT_STICKY;

        // A sticky restart delivers a null intent.
        foreground = intent != null && intent.getBooleanExtra("foreground", false);

        // The start runs off the main thread. startProxy and stopService share one lock, so a stop
        // waits for a start in progress. STARTING is set here already, so a second start command
        // that arrives before the thread runs is turned away above.
        state = ServiceState.STARTING;
        new Thread(this::startInBackground).start();
        return START_STICKY;
    }

    protected synchronized void stopService() {
        // The guard makes repeated stops do nothing. For example, onRevoke followed by onDestroy
        // finds STOPPING or STOPPED on the second call.
        if (getState() != ServiceState.STOPPING && getState() != ServiceState.STOPPED) {
            setState(ServiceState.STOPPING);
            onStop();
            stopSelf();

            if (foreground) stopForegroundCompat();

            setState(ServiceState.STOPPED);
            instance = null;
        }
    }

}
