package nl.fenvalor.nfc;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;

/** Foreground service of type location while a duty is open: keeps the notification up and feeds PhoneRuntime.location. */
public final class DutyService extends Service {
    private LocationManager locations;
    private final LocationListener listener = fix -> { PhoneRuntime runtime = PhoneRuntime.get(this); runtime.location = fix; runtime.refresh(); };

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("duty", "Dienstregistratie", NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, "duty").setSmallIcon(R.drawable.ic_probe)
                .setContentTitle("Dienst actief").setContentText("Ritregistratie loopt op de achtergrond. Geen ILT-aanlevering.").setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE)).build();
        if (Build.VERSION.SDK_INT >= 29) startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        else startForeground(1, notification);
        if (locations == null) {
            locations = getSystemService(LocationManager.class);
            // Without a location permission the service has nothing to register and stops.
            try { locations.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 0, listener, getMainLooper()); }
            catch (SecurityException denied) { stopSelf(); return START_NOT_STICKY; }
        }
        PhoneRuntime runtime = PhoneRuntime.get(this); runtime.background = true; runtime.refresh();
        return START_STICKY;
    }

    @Override public void onDestroy() {
        if (locations != null) locations.removeUpdates(listener);
        PhoneRuntime runtime = PhoneRuntime.get(this); runtime.background = false; runtime.refresh();
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
