/*
 * Android service that owns the engine's lifetime and turns core events into UI actions. onCreate
 * creates the engine if none exists and adds a listener that declines incoming calls by preference
 * or when the call lock is taken, otherwise starts CallActivity. The same listener maps
 * registration events to the stored state and to dialer messages. It also sets a repeating
 * ten-minute wake-up alarm for KeepAliveHandler, and instance is set only at the end of onCreate.
 * onDestroy reverses these steps, and the service cannot be bound.
 */
package rocks.wma.caretelsoftphone;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreListenerBase;
import org.linphone.core.LinphoneProxyConfig;
import org.linphone.core.Reason;

import rocks.wma.caretelsoftphone.Fragments.DialerFragment;
import rocks.wma.caretelsoftphone.Stuff.KeepAliveHandler;

public class PhoneService extends Service
{

    public static final String TAG = "PhoneService";

    private LinphoneCoreListenerBase mListener;
    private PendingIntent mkeepAlivePendingIntent;
    /**
     * Set at the end of onCreate and cleared in onDestroy; isReady, restartPE and the listener
     * test it.
     */
    private static PhoneService instance;

    public static boolean isReady()
    {
        return instance != null;
    }

    public static Service getInstance()
    {
        return instance;
    }

    /**
     * Creates the engine only while the service exists, since create() needs its context.
     */
    public static void restartPE() {
        // Creates an engine only when none exists and the service is running; otherwise it does
        // nothing.
        if(PhoneEngine.getInstance() == null && isReady())
            PhoneEngine.create(PhoneService.getInstance());
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        PhoneEngine pe = PhoneEngine.getInstance();

        // An existing engine is kept as it is and not restarted.
        if (pe == null) PhoneEngine.create(this);

        mListener = new LinphoneCoreListenerBase()
        {
            @Override
            public void callState(LinphoneCore lc, final LinphoneCall call, LinphoneCall.State state, String message)
            {

                // Events seen while instance is null, before onCreate finishes or after onDestroy,
                // are discarded.
                if (instance == null)
                {
                    Log.e("Service not ready, discarding call state change to ", state.toString());
                    return;
                }

                if (state == LinphoneCall.State.IncomingReceived)
                {
                    Log.v(TAG, "Incoming Received");
                    // Read from the main activity's default shared preferences, defaulting to
                    // true, so the main activity must already be set.
                    boolean receive_incoming = PreferenceManager.getDefaultSharedPreferences(PhoneEngine.getInstance().getMainActivity()).getBoolean("receive_incoming", true);
                    if (!receive_incoming)
                    {
                        Log.v(TAG, "Rejected Incoming Call (preference)");
                        try{
                            // A decline by preference leaves the call lock untouched.
                            lc.declineCall(call, Reason.Declined);
                        } catch (Exception e){
                            Log.e("WTF", e.toString());
                        }
                    }
                    else if (!PhoneEngine.try_call_lock())
                    {
                        Log.v(TAG, "Rejected Incoming Call (busy)");
                        try{
                            lc.declineCall(call, Reason.Busy);
                        }catch (Exception e){
                            Log.e("WTF", e.toString());
                        }
                    }
                    else
                    {
                        Log.v("wtf", "entering here");
                        // With a CallActivity already open, its call is ended first and the new
                        // activity is started from a background thread after a delay; otherwise it
                        // is started at once.
                        if (CallActivity.isInstanciated())
                        {
                            Log.v(TAG, "Ending old call first");
                            CallActivity.instance.end_call("lolwtf");
                            Thread t = new Thread()
                            {
                                @Override
                                public void run()
                                {
                                    try{
                                        synchronized(this)
                                        {
                                            Log.v(TAG,"Closing previous CallActivity...");
                                            // Waits on the thread's own monitor, which nothing
                                            // notifies, so the pause lasts about 1500 ms; an
                                            // interrupt only starts the activity sooner.
                                            wait(1500);
                                        }
                                    }
                                    catch(InterruptedException ie){
                                    }
                                    // IncomingCall is set before CallActivity is started with
                                    // TYPE_INCOMING.
                                    PhoneEngine.IncomingCall = call;
                                    Log.i(TAG + "..callState()", "Incoming Received");
                                    Intent delayedIntent = new Intent(PhoneService.getInstance(), CallActivity.class);
                                    // NEW_TASK is required when an activity is started from a
                                    // service context.
                                    delayedIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    delayedIntent.setAction(Intent.ACTION_MAIN);

                                    delayedIntent.putExtra("type", CallActivity.TYPE_INCOMING);
                                    PhoneService.getInstance().startActivity(delayedIntent);
                                }
                            };
                            t.start();
                        }
                        else
                        {
                            PhoneEngine.IncomingCall = call;
                            Log.i(TAG + "..callState()", "Incoming Received");
                            Intent activityIntent = new Intent(PhoneService.getInstance(), CallActivity.class);
                            activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activityIntent.setAction(Intent.ACTION_MAIN);

                            activityIntent.putExtra("type", CallActivity.TYPE_INCOMING);
                            PhoneService.getInstance().startActivity(activityIntent);
                        }
                    }
                }
            }

            @Override
            public void registrationState(LinphoneCore lc, LinphoneProxyConfig cfg, LinphoneCore.RegistrationState state, String smessage)
            {
                if (instance == null)
                {
                    Log.i("Service not ready, discarding registration state change to ", state.toString());
                    return;
                }

                // RegistrationOk counts only when the default proxy exists and reports registered;
                // then REGISTERED is both stored and sent to the dialer.
                if (state == LinphoneCore.RegistrationState.RegistrationOk && PhoneEngine.getLc().getDefaultProxyConfig() != null
                    && PhoneEngine.getLc().getDefaultProxyConfig().isRegistered())
                {
                    Message msg = new Message();
                    msg.arg1 = PhoneEngine.REGISTERED;
                    PhoneEngine.getInstance().setRegistered(PhoneEngine.REGISTERED);
                    try
                    {
                        // Any exception from sendMessage is ignored.
                        PhoneEngine.getInstance().sendMessage(msg, PhoneEngine.DIALER_HANDLER);
                    }
                    catch (Exception e)
                    {
                    }
                    Log.i(TAG + ".RegistrationState", "Registered! " + lc.getDefaultProxyConfig().getIdentity());
                }

                // Failed or cleared counts only when there is no default proxy or it is not
                // registered, so an event from another proxy leaves a registered default proxy
                // unchanged.
                if ((state == LinphoneCore.RegistrationState.RegistrationFailed || state == LinphoneCore.RegistrationState.RegistrationCleared) &&
                    (PhoneEngine.getLc().getDefaultProxyConfig() == null || !PhoneEngine.getLc().getDefaultProxyConfig().isRegistered()))
                {
                    Message msg = new Message();
                    msg.arg1 = PhoneEngine.NOT_REGISTERED;
                    PhoneEngine.getInstance().setRegistered(PhoneEngine.NOT_REGISTERED);
                    try
                    {
                        PhoneEngine.getInstance().sendMessage(msg, PhoneEngine.DIALER_HANDLER);
                    }
                    catch (Exception e)
                    {
                    }
                    Log.i(TAG + ".RegistrationState", "UNRegistered!");
                }

                // The stored state becomes NOT_REGISTERED, but the dialer receives MSG_REGISTERING.
                if (state == LinphoneCore.RegistrationState.RegistrationNone)
                {
                    Message msg = new Message();
                    msg.arg1 = DialerFragment.MSG_REGISTERING;
                    PhoneEngine.getInstance().setRegistered(PhoneEngine.NOT_REGISTERED);
                    try
                    {
                        PhoneEngine.getInstance().sendMessage(msg, PhoneEngine.DIALER_HANDLER);
                    }
                    catch (Exception e)
                    {
                    }
                    Log.i(TAG + ".RegistrationState", "Registering...");
                }
            }
        };
        // Requires the engine's core; getLc() is null when core creation failed in start().
        PhoneEngine.getLc().addListener(mListener);

        Intent intent = new Intent(this, KeepAliveHandler.class);
        // Request code and flags are both 0; onDestroy cancels the alarm with this same
        // PendingIntent.
        mkeepAlivePendingIntent = PendingIntent.getBroadcast(this, 0, intent, 0);

        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // ELAPSED_REALTIME_WAKEUP wakes the device; 1000 * 60 * 10 is 600000 ms, so the first
        // alarm fires ten minutes from now and then repeats every ten minutes.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()
                + (1000 * 60 * 10), (1000 * 60 * 10), mkeepAlivePendingIntent);

        // Set last, so the listener ignores events until setup is done.
        instance = this;
        Log.i(TAG, "Started!");
    }

    @Override
    public synchronized void onDestroy()
    {
        super.onDestroy();

        LinphoneCore lc = PhoneEngine.getLc();
        if (lc != null)
        {
            // The listener is removed while the core still exists, before PhoneEngine.destroy
            // frees it.
            lc.removeListener(mListener);
        }

        // Cleared before the engine is destroyed, so isReady and restartPE return to their
        // not-running behaviour.
        instance = null;

        PhoneEngine.destroy();
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmManager.cancel(mkeepAlivePendingIntent);

        Log.i(TAG, "Ending...");
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Returning null means clients cannot bind; the service is only started.
        return null;
    }
}
