/*
 * Stand-in for the phone's system side, under Robolectric (the host). Robolectric only records
 * started services and activities; a phone would run them. Phone fires the manifest's launcher
 * intent, hands each started service intent to a real instance of the service (one instance per
 * service, as the system keeps it), connects FileDownloader's bound service, and runs the main
 * looper while the app's background work comes back to it.
 */
package host;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.view.ViewRootImpl;

import com.liulishuo.filedownloader.services.FileDownloadService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public final class Phone {

    private static final String LAUNCHER = "com.galdarix.soundpop.LauncherActivity";
    private static final Map<String, Service> services = new LinkedHashMap<>();
    private static final ArrayList<ActivityController<? extends Activity>> opened = new ArrayList<>();
    private static int startId;
    private static Application process;
    private static final Map<String, Integer> lastStartIds = new LinkedHashMap<>();

    private Phone() {
    }

    /** The app; a new one (each test) is a new process, so the app's singletons start afresh. */
    public static Application app() {
        if (process != RuntimeEnvironment.getApplication()) {
            newProcess();
            process = RuntimeEnvironment.getApplication();
        }
        return process;
    }

    /** Fires the launcher intent and returns the activity it forwards to (the main screen). */
    public static Activity launch() throws Exception {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** Sends an intent to the launcher activity (MAIN, or a SEND share) and opens what it forwards to. */
    public static Activity launch(Intent intent) throws Exception {
        // the last test's process is gone, and its windows with it: late work of its threads draws nothing
        for (ActivityController<? extends Activity> old : opened) {
            ViewRootImpl root = old.get().getWindow().getDecorView().getViewRootImpl();
            if (root != null && old.get().getApplication() != RuntimeEnvironment.getApplication())
                ReflectionHelpers.setField(root, "mAdded", false);
        }
        services.clear();
        opened.clear();
        createProviders();
        connectFileDownloader();
        // a phone has free storage (FileDownloader checks it); Robolectric reports none
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 18, 1 << 18);
        intent.setClassName(app(), LAUNCHER);
        Robolectric.buildActivity(Class.forName(LAUNCHER).asSubclass(Activity.class), intent).setup();
        Activity main = startNextActivity();
        pump();
        return main;
    }

    /** Opens the activity that the app asked for last, as the system would (a singleTop one on top gets onNewIntent). */
    public static Activity startNextActivity() throws Exception {
        Intent next = shadowOf(app()).getNextStartedActivity();
        if (next == null || next.getComponent() == null) return null;
        Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> top = opened.isEmpty() ? null : opened.get(opened.size() - 1);
        if (top != null && top.get().getClass() == cls && !top.get().isFinishing()
                && app().getPackageManager().getActivityInfo(next.getComponent(), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP) {
            return top.newIntent(next).get();
        }
        top = Robolectric.buildActivity(cls, next).setup();
        opened.add(top);
        // the window manager shows the new window to its views (Robolectric leaves them with window visibility GONE)
        ViewRootImpl root = top.get().getWindow().getDecorView().getViewRootImpl();
        if (root != null) root.dispatchAppVisibility(true);
        return top.get();
    }

    /**
     * The user goes back from the top activity (or it finished itself): the system hands its result
     * to the activity below it (stopped while the top one was open) and brings that one back.
     */
    public static Activity back() throws Exception {
        ActivityController<? extends Activity> top = opened.remove(opened.size() - 1);
        ActivityController<? extends Activity> below = opened.remove(opened.size() - 1);
        while (below.get().isFinishing()) below = opened.remove(opened.size() - 1);
        opened.add(below);
        top.pause();
        below.pause().stop().restart();
        if (shadowOf(top.get()).getResultIntent() != null)
            shadowOf(below.get()).receiveResult(top.get().getIntent(), shadowOf(top.get()).getResultCode(), shadowOf(top.get()).getResultIntent());
        below.resume();
        top.stop().destroy();
        pump();
        return below.get();
    }

    /** Runs the main looper and hands every started service intent to its service, until quiet. */
    public static void pump() throws Exception {
        ShadowApplication shadow = shadowOf(app());
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadow.getNextStartedService();
            if (intent == null) {
                stopServices();
                return;
            }
            deliver(intent);
        }
    }

    /** Pumps until the condition holds or the time runs out; returns the condition. */
    public static boolean pumpUntil(BooleanSupplier condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            pump();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(20);
            // the phone's clock moves on too: delayed main-looper work (FileDownloader's callbacks) comes due
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Pumps for the given time. */
    public static void pumpFor(long millis) throws Exception {
        pumpUntil(() -> false, millis);
    }

    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> cls) {
        return (T) services.get(cls.getName());
    }

    private static void deliver(Intent intent) throws Exception {
        ComponentName component = intent.getComponent();
        if (component == null || !component.getPackageName().equals(app().getPackageName())) return;
        Service service = services.get(component.getClassName());
        if (service == null) {
            Class<? extends Service> cls = Class.forName(component.getClassName()).asSubclass(Service.class);
            service = Robolectric.buildService(cls, intent).create().get();
            services.put(component.getClassName(), service);
        }
        lastStartIds.put(component.getClassName(), ++startId);
        service.onStartCommand(intent, 0, startId);
    }

    private static void stopServices() {
        ShadowApplication shadow = shadowOf(app());
        Intent stopped;
        while ((stopped = shadow.getNextStoppedService()) != null) {
            if (stopped.getComponent() != null) destroy(stopped.getComponent().getClassName());
        }
        for (String name : services.keySet().toArray(new String[0])) {
            // stopSelf(id) stops a service only when id is its latest start; stopSelf() always
            int id = shadowOf(services.get(name)).getStopSelfId();
            if (shadowOf(services.get(name)).isStoppedBySelf() && (id == 0 || id == lastStartIds.getOrDefault(name, id))) destroy(name);
        }
    }

    private static void destroy(String name) {
        Service service = services.remove(name);
        if (service != null && !(service instanceof FileDownloadService)) service.onDestroy();
    }

    /** The system creates the manifest's content providers when the app's process starts (e.g. Picasso's, which gives Picasso its context). */
    private static void createProviders() throws Exception {
        ProviderInfo[] providers = app().getPackageManager().getPackageInfo(app().getPackageName(), PackageManager.GET_PROVIDERS).providers;
        for (ProviderInfo provider : providers) {
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
        }
    }

    /** Robolectric keeps statics from test to test; a phone's new process would not. */
    private static void newProcess() {
        for (String singleton : new String[]{"com.galdarix.soundpop.MusicDatabase", "com.galdarix.soundpop.Settings"})
            ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(Phone.class.getClassLoader(), singleton), "instance", null);
    }

    /** FileDownloader binds its service; the system would create it and hand over its binder. */
    private static void connectFileDownloader() {
        Class<? extends Service> cls = FileDownloadService.SharedMainProcessService.class;
        Intent intent = new Intent(app(), cls);
        Service service = Robolectric.buildService(cls, intent).create().get();
        services.put(cls.getName(), service);
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(app(), cls), service.onBind(intent));
    }
}
