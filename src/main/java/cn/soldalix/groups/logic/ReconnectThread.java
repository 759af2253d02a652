/*
 * Runs the MQTT manager's reconnect off the main thread, reaching it through the receiver's
 * scheduler.
 */
package cn.soldalix.groups.logic;

final class ReconnectThread extends Thread {

    private final ReconnectScheduler.ReconnectReceiver receiver;

    ReconnectThread(ReconnectScheduler.ReconnectReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public final void run() {
        receiver.getScheduler().mqttManager.reconnect();
    }

}
