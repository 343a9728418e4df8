package com.velrebex.core.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.velrebex.core.R;
import com.velrebex.core.jni.JFacade;
import com.velrebex.core.ui.LoginActivity;

/**
 * This is the background Android service for Instac. It can switch to a foreground service
 * with a status bar notification.
 */
public class InstacAppService extends Service {

  /**
   * Bound service action.
   */
  public  static final String ACTION_BINDED  = "com.softavail.instac.broadcast.action.BINDED";

  /**
    * Started service action.
    */
  public  static final String ACTION_STARTED  = "com.softavail.instac.broadcast.action.STARTED";

  /**
   * Broadcast action to the service.
   */
  public  static final String ACTION_TO_SERVICE  = "com.softavail.instac.broadcast.action.TO_SERVICE";

  /**
   * Broadcast action to stop service.
   */
  public  static final String ACTION_STOP  = "com.softavail.instac.broadcast.action.STOP";

  /**
   * Service binder.
   */
  public class InstacAppBinder extends Binder {
    /**
     * Needed binder
     * @return current service.
     */
    public InstacAppService getService() {
      // Return this instance so clients can call public methods
      return InstacAppService.this;
    }
  }

  /**
   * Service binder.
   */
  private final IBinder _binder = new InstacAppBinder();

  /**
   * JFacade object
   */
  private JFacade _jFacade = null;

  @Override
  public IBinder onBind(final Intent intent) {
    _jFacade = JFacade.getInstance();
    Intent response = new Intent(ACTION_BINDED);
    sendBroadcast(response);

    return _binder;
  }


  public void setForeground() {
    Intent notificationIntent = new Intent(this, LoginActivity.class);
    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
        Intent.FLAG_ACTIVITY_CLEAR_TASK);
    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
        notificationIntent, 0);

    Notification notification = new NotificationCompat.Builder(this).
      setContentTitle(getString(R.string.app_name)).
        setLargeIcon(BitmapFactory.decodeResource(getResources(),
            R.mipmap.ic_top)).
      setContentIntent(pendingIntent).
      build();

    startForeground(1, notification);
  }

  public void stopForeground() {
    stopForeground(true);
  }

  @Override
  public int onStartCommand (final Intent intent, final int flags, final int startId){
    return Service.START_STICKY;
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

}
