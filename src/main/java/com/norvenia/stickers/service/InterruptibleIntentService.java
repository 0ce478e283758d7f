package com.norvenia.stickers.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.norvenia.stickers.utils.UtilsCommon;

/**
 * IntentService is a base class for {@link android.app.Service}s that handle asynchronous
 * requests (expressed as {@link android.content.Intent}s) on demand.  Clients send requests
 * through {@link android.content.Context#startService(android.content.Intent)} calls; the
 * service is started as needed, handles each Intent in turn using a worker
 * thread, and stops itself when it runs out of work.</p>
 *
 * <p>This "work queue processor" pattern is commonly used to offload tasks
 * from an application's main thread.  The IntentService class exists to
 * simplify this pattern and take care of the mechanics.  To use it, extend
 * with it a class that implements {@link #onHandleIntent}.  IntentService will
 * receive the Intents, launch a worker thread, and stop the service as
 * appropriate.
 *
 * <p>All requests are handled on a single worker thread -- they may take as
 * long as necessary (and will not block the application's main loop), but
 * only one request will be processed at a time.</p>
 *
 * <p>An Intent carrying the "INTERRUPT" extra drops all queued requests,
 * interrupts the one in progress and restarts the worker thread.</p>
 */
public abstract class InterruptibleIntentService extends Service {
    /**
     * Used only to name the worker thread, and it is the same for every subclass.
     */
    public final String threadName = ResultProcessorService.class.getSimpleName();

    /**
     * Volatile because an interrupt request replaces the looper and handler while the old worker
     * thread may still be reading them.
     */
    public volatile Looper looper;
    public volatile ServiceHandler handler;

    /**
     * Handles queued start requests on the worker thread.
     */
    public final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Intent intent = (Intent) msg.obj;

            onHandleIntent(intent);

            // Stop the service using the startId, so that we don't stop
            // the service in the middle of handling another job
            stopSelf(msg.arg1);
        }
    }

    /**
     * Creates an IntentService.  Invoked by your subclass's constructor.
     *
     */
    public InterruptibleIntentService() {
        super();
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // getLooper() blocks until the new thread has prepared its looper, so the handler is never
        // built on a null looper.
        HandlerThread thread = new HandlerThread("IntentService[" + threadName + "]");
        thread.start();

        looper = thread.getLooper();
        handler = new ServiceHandler(looper);
    }

    /**
     * You should not override this method for your IntentService. Instead,
     * override {@link #onHandleIntent}, which the system calls when the IntentService
     * receives a start request.
     */
    @Override
    public final void onStart(Intent intent, int startId) {
        // A null intent skips the interrupt check and is still queued, so onHandleIntent must
        // accept null.
        if (intent != null) {
            UtilsCommon.prepareIntent(this, intent);
            if (intent.hasExtra("INTERRUPT")) {
                // Drop queued work, interrupt the running job and restart the worker thread
                handler.removeCallbacksAndMessages(null);
                // Interrupt before quitting so a blocking call in the running job throws
                // InterruptedException. Quitting the old looper then discards anything still
                // queued on it.
                looper.getThread().interrupt();
                looper.quit();

                HandlerThread thread = new HandlerThread("IntentService[" + threadName + "]");
                thread.start();
                looper = thread.getLooper();
                handler = new ServiceHandler(looper);

                // The interrupt request itself is never queued. The service stops only if no later
                // start has arrived.
                stopSelf(startId);
                return;
            }
        }

        Message msg = handler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        handler.sendMessage(msg);
    }

    /**
     * You should not override this method for your IntentService. Instead,
     * override {@link #onHandleIntent}, which the system calls when the IntentService
     * receives a start request.
     */
    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        UtilsCommon.prepareIntent(this, intent);
        onStart(intent, startId);
        // If the process is killed, the service is not restarted and pending intents are lost.
        return START_NOT_STICKY;
    }

    @Override
    public final void onDestroy() {
        // Queued requests that have not started are dropped.
        looper.quit();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service, so binding is refused.
        return null;
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(android.content.Intent)}.
     */
    public abstract void onHandleIntent(Intent intent);
}
