/*
 * Owns the alarm that later drives an MQTT reconnect. scheduleReconnect arms it, cancelReconnect
 * disarms it, and ReconnectReceiver starts a ReconnectThread when it fires.
 */
package cn.soldalix.groups.logic;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import cn.soldalix.groups.logic.transport.mqtt.MqttManager;

import java.util.Calendar;

/**
 * Schedules a one-shot alarm broadcast 360 seconds ahead. On receipt, it reconnects only when the
 * MQTT state is disconnected. The receiver is registered once, in the constructor.
 */
public final class ReconnectScheduler {

    private ReconnectReceiver receiver;
    private Context context;
    private PendingIntent alarmIntent;

    MqttManager mqttManager;

    public ReconnectScheduler(Context context, MqttManager manager) {
        this.context = context;
        this.mqttManager = manager;

        // The receiver has to be registered before any alarm fires, or the broadcast would go
        // unheard.
        receiver = new ReconnectReceiver();
        context.registerReceiver(receiver, new IntentFilter("cn.jalrovo.gz.zdhp.action.SCHEDULE_RE_CONNECT"));
    }

    public synchronized void scheduleReconnect() {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.SECOND, 360);

        // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on each call, so a
        // new set replaces a pending alarm instead of adding a second one.
        alarmIntent = PendingIntent.getBroadcast(context, 0,
                new Intent("cn.jalrovo.gz.zdhp.action.SCHEDULE_RE_CONNECT"), PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP fires at wall-clock time and wakes the device.
        alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), alarmIntent);
    }

    public synchronized void cancelReconnect() {
        // Before the first schedule there is no PendingIntent, so there is nothing to cancel.
        if (alarmIntent != null) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(alarmIntent);
        }
    }


    final class ReconnectReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            if (mqttManager.getState() == MqttManager.STATE_DISCONNECTED) {
                // onReceive runs on the main thread, so the reconnect is moved to a thread of its
                // own.
                new ReconnectThread(this).start();
            }
        }

        /**
         * Lets ReconnectThread reach the scheduler's mqttManager.
         */
        final ReconnectScheduler getScheduler() {
            return ReconnectScheduler.this;
        }

    }

}
