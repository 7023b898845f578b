/*
 * Runs one LinphoneCore for the app and connects it to the UI through Android Handlers. create()
 * builds the singleton, copies the bundled raw resources into the app's files directory, creates
 * and configures the core, and schedules iterate() every 250 ms on the main looper. Screens
 * register a Handler under one of five type constants, and sendMessage posts Messages to it,
 * dropping them when none is registered. A static boolean call lock lets callers allow one call at
 * a time, and the registration state is stored under its own lock. destroy() stops the timer,
 * unregisters the screen receiver and frees the core.
 */
package rocks.wma.caretelsoftphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.LinphoneCoreListenerBase;
import org.linphone.mediastream.Log;
import org.linphone.mediastream.Version;

import rocks.wma.caretelsoftphone.Stuff.KeepAliveReceiver;
import rocks.wma.caretelsoftphone.Stuff.LinphoneUtils;
import rocks.wma.caretelsoftphone.Stuff.NetworkBroadcastReceiver;

public class PhoneEngine extends LinphoneCoreListenerBase
{
    private static final String TAG = "PhoneEngine";

    /**
     * Keys for registerHandler, getHandler and sendMessage; each selects one of the five public
     * handler fields, and any other value is ignored or gives null.
     */
    public static final int DIALER_HANDLER = 1;
    public static final int CALLUI_HANDLER = 2;
    public static final int INCOMING_HANDLER = 3;
    public static final int POPUP_CONTACT_HANDLER = 4;
    public static final int MAIN_HANDLER = 5;

    /**
     * Values for the stored registration state and for msg.arg1 sent to the dialer handler.
     * PhoneService also sends DialerFragment.MSG_REGISTERING while registering.
     */
    public static final int REGISTERED = 1;
    public static final int NOT_REGISTERED = 2;
    /**
     * Written by acceptIncomingCall and by PhoneService's callState listener just before
     * CallActivity is started for an incoming call; acceptIncomingCall resets it to null before
     * searching.
     */
    public static LinphoneCall IncomingCall;

    /**
     * Type of the last connected network seen by updateNetworkReachability; -1 matches no real
     * type, so the first connection counts as a change.
     */
    private int mLastNetworkType = -1;
    /**
     * Bound to the main looper, so the timer thread posts each iterate() here and the core always
     * runs on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Holds REGISTERED or NOT_REGISTERED; read and written only inside registration_lock.
     */
    private int registered;
    private Object registration_lock;

    private static boolean sExited;
    /**
     * True while a call holds the lock. The fields are static so try_call_lock and
     * release_call_lock need no instance, but call_lock_sync is only created in the constructor,
     * so neither may run before the first create().
     */
    private static boolean call_lock;
    private static Object call_lock_sync;

    /**
     * Context used for toasts and bandwidth checks; null until setMainActivity is called.
     */
    Context main_activity;

    private Context mServiceContext;
    private Resources mR;

    private BroadcastReceiver mKeepAliveReceiver = new KeepAliveReceiver();

    private Timer mTimer;

    /**
     * The app's private files directory; every path below is built on it, and copyFromPackage
     * writes into the same directory through openFileOutput, so only the file names are passed
     * there.
     */
    private String basePath;
    private final String mLPConfigXsd;
    private final String mLinphoneFactoryConfigFile;
    public final String mLinphoneConfigFile;
    private final String mLinphoneRootCaFile;
    private final String mRingSoundFile;
    private final String mRingbackSoundFile;
    private final String mPauseSoundFile;
    private final String mChatDatabaseFile;
    private final String mErrorToneFile;
    private AudioManager mAudioManager;
    private Vibrator mVibrator;
    private PowerManager mPowerManager;
    private ConnectivityManager mConnectivityManager;
    public Handler dialer_handler;
    public Handler callui_handler;
    public Handler incomingcall_handler;
    public Handler popup_contact_handler;
    public Handler main_handler;


    private LinphoneCore mLc;

    private Toast toast;

    private NetworkBroadcastReceiver myNetworkBroadcastReceiver;

    /**
     * Set by create and cleared by destroy; getLc and PhoneService read it to reach the core.
     */
    public static PhoneEngine instance;

    public static PhoneEngine getInstance()
    {
        return instance;
    }

    public static void create(Context c)
    {
        if(instance == null) {}
        // Each call builds and starts a new engine and stores it in instance; PhoneService only
        // calls create when getInstance() is null.
        instance = new PhoneEngine(c);
        instance.start();
    }

    public static boolean isInstanciated()
    {
        return instance != null;
    }

    protected PhoneEngine(Context c)
    {
        // The constructor only stores paths, system services and fresh locks; the core is created
        // later by start().
        sExited = false;
        mServiceContext = c;
        basePath = c.getFilesDir().getAbsolutePath();

        mLPConfigXsd = basePath + "/lpconfig.xsd";
        mLinphoneFactoryConfigFile = basePath + "/linphonerc";
        mLinphoneConfigFile = basePath + "/.linphonerc";
        mLinphoneRootCaFile = basePath + "/rootca.pem";
        mRingSoundFile = basePath + "/oldphone_mono.wav";
        mRingbackSoundFile = basePath + "/ringback.wav";
        mPauseSoundFile = basePath + "/toy_mono.wav";
        mChatDatabaseFile = basePath + "/linphone-history.db";
        mErrorToneFile = basePath + "/error.wav";

        mAudioManager = ((AudioManager) c.getSystemService(Context.AUDIO_SERVICE));
        mVibrator = (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);
        mPowerManager = (PowerManager) c.getSystemService(Context.POWER_SERVICE);

        mConnectivityManager =
            ((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE));

        mR = c.getResources();

        // A new engine gets a new lock object with the call lock released.
        call_lock_sync = new Object();
        call_lock = false;

        registered = NOT_REGISTERED;
        registration_lock = new Object();
    }

    private final synchronized void start()
    {
        try
        {
            // Sounds, the default user config, the schema and the CA file are copied only when
            // absent, so an existing .linphonerc is kept across restarts.
            copyIfNotExist(R.raw.oldphone_mono, mRingSoundFile);
            copyIfNotExist(R.raw.ringback, mRingbackSoundFile);
            copyIfNotExist(R.raw.toy_mono, mPauseSoundFile);
            copyIfNotExist(R.raw.incoming_chat, mErrorToneFile);
            copyIfNotExist(R.raw.linphonerc_default, mLinphoneConfigFile);
            // The factory config is copied on every start, replacing the earlier copy; only the
            // file name is passed because openFileOutput writes into the files directory.
            copyFromPackage(R.raw.linphonerc_factory, new File(mLinphoneFactoryConfigFile).getName());
            copyIfNotExist(R.raw.lpconfig, mLPConfigXsd);
            copyIfNotExist(R.raw.rootca, mLinphoneRootCaFile);

            // The core reads the user config and then the factory config, and this engine is
            // registered as its listener.
            mLc = LinphoneCoreFactory.instance().createLinphoneCore(this, mLinphoneConfigFile,
                    mLinphoneFactoryConfigFile, null, mServiceContext);

            try
            {
                // A configuration failure is only logged, so the core and the timer below still
                // start.
                initLiblinphone();
            }
            catch (LinphoneCoreException e)
            {
                Log.e(e);
            }

            // Runs on the timer thread and only posts work; the null check lets doDestroy clear
            // mLc while posted runnables are still queued.
            TimerTask lTask = new TimerTask()
            {
                @Override
                public void run()
                {
                    mHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (mLc != null)
                            {
                                mLc.iterate();
                            }
                        }
                    });
                }
            };

            /*Timer used to schedule on UI thread liblinphone logic*/
            mTimer = new Timer("Linphone scheduler");
            // No initial delay, then every 250 ms, which is four iterate() calls a second.
            mTimer.schedule(lTask, 0, 250);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.e(e, "Cannot start linphone");
        }

        android.util.Log.i(TAG, "Started!");
    }

    public synchronized static void destroy()
    {
        if(instance!=null)
        {
            // doDestroy runs before instance is cleared because it passes instance to
            // removeListener.
            instance.doDestroy();
            instance = null;
            android.util.Log.i("PhoneEngine.destroy()", "Ending...");
        }
    }

    public synchronized void doDestroy()
    {
        // mLc is null when start() failed.
        if (mLc != null) mLc.removeListener(instance);


        try
        {
            // unregisterReceiver throws IllegalArgumentException when the receiver was never
            // registered, as after a failed initLiblinphone; this is caught and logged.
            mServiceContext.unregisterReceiver(mKeepAliveReceiver);
        }
        catch (Exception e)
        {
            android.util.Log.e("PhoneEngine.destroy()", e.toString());
        }

        try
        {
            // The timer stops first so no new iterate() is posted; if start() failed, a null
            // mTimer or mLc throws here and the exception is only logged.
            mTimer.cancel();
            mLc.destroy();
        }
        catch (Exception e)
        {
            android.util.Log.e("PhoneEngine.destroy()", e.toString());
        }
        finally
        {
            // Cleared even when destroy throws, so getLc returns null afterwards and queued
            // iterate runnables do nothing.
            mLc = null;
        }
    }

  /*
   * ---- Class methods
   */

    public void setMainActivity(Context c)
    {
        this.main_activity = c;
    }

    public Context getMainActivity()
    {
        return this.main_activity;
    }

    /**
     * A later registration of the same type replaces the earlier handler, and passing null removes
     * it; unknown types are ignored.
     */
    public void registerHandler(Handler handler, int handler_type)
    {
        switch(handler_type)
        {
            case DIALER_HANDLER:
                dialer_handler = handler;
                break;
            case CALLUI_HANDLER:
                callui_handler = handler;
                break;
            case INCOMING_HANDLER:
                incomingcall_handler = handler;
                break;
            case POPUP_CONTACT_HANDLER:
                popup_contact_handler = handler;
                break;
            case MAIN_HANDLER:
                main_handler = handler;
                break;
            default:

        }
    }

    /**
     * Returns null both for an unknown type and for a type with no registered handler.
     */
    public Handler getHandler(int handler_type)
    {
        Handler handler;
        switch(handler_type)
        {
            case DIALER_HANDLER:
                handler = dialer_handler;
                break;
            case CALLUI_HANDLER:
                handler = callui_handler;
                break;
            case INCOMING_HANDLER:
                handler = incomingcall_handler;
                break;
            case POPUP_CONTACT_HANDLER:
                handler = popup_contact_handler;
                break;
            case MAIN_HANDLER:
                handler = main_handler;
                break;
            default:
                handler = null;
        }
        return handler;
    }

    /**
     * Synchronized on the class, like destroy; returns null before create, after destroy, or when
     * the core was never created.
     */
    public final synchronized static LinphoneCore getLc()
    {
        return (instance == null) ? null : PhoneEngine.getInstance().mLc;
    }

    /**
     * Reads the active network on each call; states other than DISCONNECTED or CONNECTED, such as
     * CONNECTING, change nothing. mLc must be set.
     */
    public void updateNetworkReachability()
    {
        ConnectivityManager cm = (ConnectivityManager) mServiceContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo eventInfo = cm.getActiveNetworkInfo();

        if (eventInfo == null || eventInfo.getState() == NetworkInfo.State.DISCONNECTED)
        {

            android.util.Log.v("PhoneEngine.updateNetworkReachability()", "No connectivity: setting network unreachable");
            // Besides marking the core unreachable, the dialer is told NOT_REGISTERED, although
            // the stored registration state is not changed here.
            mLc.setNetworkReachable(false);

            Message msg = new Message();
            msg.arg1 = NOT_REGISTERED;
            sendMessage(msg, DIALER_HANDLER);
        }
        else if (eventInfo.getState() == NetworkInfo.State.CONNECTED)
        {
            // In Wi-Fi-only mode the core is reachable only on TYPE_WIFI; the early return leaves
            // mLastNetworkType untouched.
            boolean wifiOnly = LinphonePreferences.instance().isWifiOnlyEnabled();

            if (wifiOnly)
            {
                if (eventInfo.getType() == ConnectivityManager.TYPE_WIFI)
                {
                    mLc.setNetworkReachable(true);
                }
                else
                {
                    Log.i("Wifi-only mode, setting network not reachable");
                    mLc.setNetworkReachable(false);
                }
                return;
            }

            int curtype = eventInfo.getType();
            // A type change, for example from Wi-Fi to mobile, sets reachability false and then
            // true, so the core sees an off-and-on transition; with the same type only true is
            // set.
            if (curtype != mLastNetworkType)
            {
                android.util.Log.v("PhoneEngine.updateNetworkReachability()", "Connectivity has changed.");
                mLc.setNetworkReachable(false);
            }
            mLc.setNetworkReachable(true);
            mLastNetworkType = curtype;
        }
    }

    /**
     * Returns without taking the call lock when the address cannot be parsed or the network is
     * unreachable. On success the lock stays held after the invite; this method releases it only
     * when the invite throws.
     */
    public void newOutgoingCall(String to, String displayName)
    {
        LinphoneAddress lAddress;



        try
        {
            lAddress = mLc.interpretUrl(to);
            mLc.getDefaultProxyConfig();
        }
        catch (LinphoneCoreException e)
        {
            android.util.Log.e("PhoneEngine", "Could not set up call");
            makeToast("Call Failed: Invalid phone number", main_activity, Toast.LENGTH_SHORT);
            return;
        }


        lAddress.setDisplayName(displayName);

        // start linphone call: 
        boolean isLowBandwidthConnection =
                !LinphoneUtils.isHighBandwidthConnection(PhoneService.getInstance().getApplicationContext());



        if (mLc.isNetworkReachable())
        {
            if (try_call_lock())
            {
                try
                {
                    LinphoneCallParams params = mLc.createDefaultCallParameters();
                    params.setVideoEnabled(false);

                    if (isLowBandwidthConnection)
                    {
                        params.enableLowBandwidth(true);
                        android.util.Log.i("PhoneEngine","Low bandwidth enabled in call params");
                    }

                    mLc.inviteAddressWithParams(lAddress, params);
                }

                catch (LinphoneCoreException e)
                {
                    // Released on failure so that a later call attempt can take the lock again.
                    release_call_lock();
                    android.util.Log.e("PhoneEngine","Unknown Error");
                    makeToast("Call Failed", main_activity, Toast.LENGTH_SHORT);
                }
            }
            else
            {
                // Another call holds the lock: this request places no call, and either the current
                // CallActivity call is ended or, with no CallActivity, the lock is cleared; the
                // user must dial again.
                android.util.Log.e("PhoneEngine","Already another call in progress")
                ;
                makeToast("Call Failed: Another call in progress. Cancelling other call", main_activity, Toast.LENGTH_SHORT);
                if(CallActivity.isInstanciated())
                    CallActivity.instance.end_call("lolwtf");
                else
                    release_call_lock();
            }
        }
        else
        {
            android.util.Log.e("PhoneEngine","Network unreachable");
            makeToast("Call Failed: No Network", main_activity, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Accepts the first call found in IncomingReceived state. On both failure paths it sends the
     * call UI handler MSG_HANG_UP, with arg2 = 1.
     */
    public void acceptIncomingCall()
    {
        // getLc() is null before create or after destroy, which would make this line throw.
        LinphoneCallParams params = getLc().createDefaultCallParameters();

        boolean isLowBandwidthConnection = !LinphoneUtils.isHighBandwidthConnection(getMainActivity());
        if (isLowBandwidthConnection)
        {
            params.enableLowBandwidth(true);
        }



        // I have to find the incoming call; one from an earlier call does not count.
        IncomingCall = null;
        // Only the first call in IncomingReceived state is taken; any other ringing calls are left
        // alone.
        List<LinphoneCall> calls = LinphoneUtils.getLinphoneCalls(getLc());
        for (LinphoneCall call : calls)
        {
            if (LinphoneCall.State.IncomingReceived == call.getState())
            {
                IncomingCall=call;
                break;
            }
        }

        if (IncomingCall != null)
        {
            try
            {
                mLc.acceptCallWithParams(IncomingCall, params);
            }
            catch (Exception e)
            {
                makeToast("Call Failed", main_activity, Toast.LENGTH_SHORT);
                Message msg = new Message();
                msg.arg1 = CallActivity.MSG_HANG_UP;
                msg.arg2 = 1;
                sendMessage(msg, CALLUI_HANDLER);
            }
        }
        else
        {
            android.util.Log.e(TAG, "Couldn't find incoming call");
            makeToast("Call Failed", main_activity, Toast.LENGTH_SHORT);
            Message msg = new Message();
            msg.arg1 = CallActivity.MSG_HANG_UP;
            msg.arg2 = 1;
            sendMessage(msg, CALLUI_HANDLER);
        }
    }

    /**
     * Test-and-set under call_lock_sync: the first caller gets true and sets the lock, and every
     * later caller gets false until release_call_lock runs.
     */
    public static boolean try_call_lock()
    {
        boolean result;
        synchronized(call_lock_sync)
        {
            if (!call_lock)
            {
                call_lock = true;
                result = true;
            }
            else
            {
                result = false;
            }
        }
        return result;
    }

    /**
     * Releases unconditionally; the lock does not record which caller took it.
     */
    public static void release_call_lock()
    {
        synchronized(call_lock_sync)
        {
            call_lock = false;
        }
    }


    /**
     * Existence is checked on the full path but the copy goes by name into the files directory, so
     * target must lie directly inside basePath.
     */
    private void copyIfNotExist(int ressourceId, String target) throws IOException
    {
        File lFileToCopy = new File(target);
        if (!lFileToCopy.exists())
        {
            copyFromPackage(ressourceId, lFileToCopy.getName());
        }
    }

    /**
     * MODE_PRIVATE overwrites any existing file. Each read copies at most 8048 bytes.
     */
    public void copyFromPackage(int ressourceId, String target) throws IOException
    {
        // Both streams close even when a read or write throws.
        try (FileOutputStream lOutputStream = mServiceContext.openFileOutput(target, Context.MODE_PRIVATE);
             InputStream lInputStream = mR.openRawResource(ressourceId))
        {
            int readByte;
            byte[] buff = new byte[8048];
            // read returns -1 at the end; only readByte bytes are written, so a short last chunk
            // is not padded. For example, a 20000-byte resource read in full buffers gives chunks
            // of 8048, 8048 and 3904.
            while ((readByte = lInputStream.read(buff)) != -1)
            {
                lOutputStream.write(buff, 0, readByte);
            }
            lOutputStream.flush();
        }
    }

    private synchronized void initLiblinphone() throws LinphoneCoreException
    {
        // Requires mLc to be set; start() calls this right after creating the core.
        mLc.setContext(mServiceContext);

        mLc.setZrtpSecretsCache(basePath + "/zrtp_secrets");

        try
        {
            // Falls back to versionCode as text when the package has no versionName.
            String versionName = mServiceContext.getPackageManager().getPackageInfo(mServiceContext.getPackageName(), 0).versionName;
            if (versionName == null)
            {
                versionName = String.valueOf(mServiceContext
                        .getPackageManager().getPackageInfo(
                                mServiceContext.getPackageName(), 0).versionCode);
            }

            mLc.setUserAgent("CareTelAndroid",versionName);
        }
        catch (PackageManager.NameNotFoundException nnfe)
        {
            Log.e(nnfe, "cannot get version name");
        }

        mLc.setRootCA(mLinphoneRootCaFile);
        mLc.setPlayFile(mPauseSoundFile);
        mLc.setChatDatabasePath(mChatDatabaseFile);

        // The core is told how many processors the runtime reports.
        int availableCores = Runtime.getRuntime().availableProcessors();
        android.util.Log.i("PhoneEngine.initLiblinphone()","MediaStreamer : " + availableCores + " cores detected and configured");
        mLc.setCpuCount(availableCores);

        // Screen on and screen off broadcasts go to the keep-alive receiver; doDestroy unregisters
        // it.
        IntentFilter lFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        lFilter.addAction(Intent.ACTION_SCREEN_OFF);
        mServiceContext.registerReceiver(this.mKeepAliveReceiver, lFilter);

        // Sets the starting reachability once the core is configured; later updates come from
        // other callers.
        updateNetworkReachability();

        if (Version.sdkAboveOrEqual(Version.API11_HONEYCOMB_30))
        {
        }
    }

    /**
     * The c argument is not used: the toast is built on getMainActivity(), and any earlier toast
     * is cancelled first so only the newest one shows, 125 px above the bottom.
     */
    public void makeToast(String msg,Context c, int duration)
    {
        if(toast!= null && toast.getView() != null) toast.cancel();
        toast = Toast.makeText(getMainActivity(),msg,duration);
        toast.setGravity(android.view.Gravity.BOTTOM,0,125);
        toast.show();
    }

    public void adjustVolume(int i)
    {
        // Changes the voice-call stream by one step: a negative i lowers it and zero or a positive
        // i raises it, showing the system volume UI.
        mAudioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, i < 0 ? AudioManager.ADJUST_LOWER : AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
    }

    public boolean isRegistered()
    {
        boolean result;
        synchronized(registration_lock)
        {
            result = (registered == REGISTERED);
        }
        return result;
    }

    /**
     * Any int is stored, but isRegistered is true only for REGISTERED.
     */
    public void setRegistered(int registration_state)
    {
        synchronized(registration_lock)
        {
            registered = registration_state;
        }
    }

    /**
     * The message is dropped silently when the type is unknown or its handler is null. A Message
     * can be sent only once, so callers build a new one for each send.
     */
    public void sendMessage(Message msg, int handler)
    {
        switch(handler)
        {
            case DIALER_HANDLER:
                if(dialer_handler != null) dialer_handler.sendMessage(msg);
                break;
            case CALLUI_HANDLER:
                if(callui_handler != null) callui_handler.sendMessage(msg);
                break;
            case INCOMING_HANDLER:
                if(incomingcall_handler != null) incomingcall_handler.sendMessage(msg);
                break;
            case POPUP_CONTACT_HANDLER:
                if(popup_contact_handler != null) popup_contact_handler.sendMessage(msg);
                break;
            case MAIN_HANDLER:
                if(main_handler != null) main_handler.sendMessage(msg);
                break;
            default:
                break;
        }
    }
}
