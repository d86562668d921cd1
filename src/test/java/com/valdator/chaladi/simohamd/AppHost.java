/*
 * Helpers that stand in for the device around MainActivity, plus a run() entry point that uses
 * them. install puts fake packages into Robolectric's package manager. start builds the activity
 * and sends its AsyncTasks to a paused executor kept in a static field. idle, tap and the run loop
 * then drive that executor and the main looper, so background work and its UI follow-up finish
 * before anything is read. rows and toasts read the screen back through the list adapter and the
 * shadow application. start must run before idle or tap, since both depend on the executor it
 * sets.
 */
package com.valdator.chaladi.simohamd;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric as the app's host, started from the README: installs each -Dapps=DIR/*.apk as a
 * package, starts the app, answers its storage permission request as the user would (-Dgrant=true,
 * false, or never for "don't ask again"), taps the row labelled -Dtap and prints what the screen
 * showed. Left out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    /**
     * Resolves a name inside the emulated public Downloads folder, which is where saved copies are
     * looked for and listed.
     */
    static File downloads(String name) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
    }
    /**
     * Shared static so idle can drain AsyncTask work. It is null until start runs, so calling idle
     * or tap before start throws a NullPointerException.
     */
    private static PausedExecutorService executor;

    /** The device's part: an app with this label and this APK. */
    static void install(File apk, String label) {
        PackageInfo pi = new PackageInfo();
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.nonLocalizedLabel = label;
        // The label doubles as the package-name suffix, so label "beta" gives package "app.beta".
        // That is the name a test later passes to removePackage.
        pi.packageName = pi.applicationInfo.packageName = "app." + pi.applicationInfo.nonLocalizedLabel;
        // sourceDir points at the real file, so anything that copies from it gets exactly these
        // bytes.
        pi.applicationInfo.sourceDir = apk.getPath();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
    }

    static MainActivity start() {
        // A new paused executor on every start, so AsyncTasks queue up instead of running, and
        // each start begins with an empty queue.
        executor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        // setup() drives create, start and resume. The idle that follows lets the loading work and
        // posted callbacks finish before returning, such as the interstitial stub's load report.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Runs the AsyncTasks' background work, then the main looper, until both are idle. */
    static void idle() {
        // Loops because looper callbacks can queue new background tasks, and background results
        // post back to the looper. It ends only when a pass leaves the executor empty.
        do {
            executor.runAll();
            shadowOf(getMainLooper()).idle();
        } while (executor.hasQueuedTasks());
    }

    /** Hands the permission dialog's answer back the way Android does. */
    static void answer(Activity activity, int requestCode, int... results) {
        // Only a first result of GRANTED changes the app's permission state. A denial or an empty
        // answer leaves it as it was.
        if (results.length > 0 && results[0] == PERMISSION_GRANTED)
            shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // An empty answer sends empty name and result arrays, as Android does when a permission
        // request is cancelled.
        Intent data = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES",
                        results.length == 0 ? new String[0] : new String[]{WRITE_EXTERNAL_STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        // Routes the result through the activity's dispatch under the prefix Activity uses for
        // permission requests, so onRequestPermissionsResult runs as it would on a device.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", requestCode, Activity.RESULT_OK, data);
    }

    /** The labels of the list's rows, as its adapter makes them. */
    static List<String> rows(MainActivity activity) {
        ListView list = activity.findViewById(R.id.listView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++)
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.labelTextView)).getText().toString());
        return rows;
    }

    static void tap(MainActivity activity, String label) {
        ListView list = activity.findViewById(R.id.listView);
        // The label's index serves as both position and id. With duplicate labels, the first
        // matching row is tapped.
        int position = rows(activity).indexOf(label);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // Lets the copy task and the toast it posts finish before the caller checks files or
        // toasts.
        idle();
    }

    static List<String> toasts() {
        List<String> texts = new ArrayList<>();
        // Lists every toast shown since the application started, in order, reading each shadow's
        // private text field.
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts())
            texts.add(ReflectionHelpers.getField(shadowOf(toast), "text"));
        return texts;
    }

    @Test
    public void run() {
        // Each APK's file name without the extension becomes its label, so beta.apk is listed as
        // "beta" in package "app.beta".
        for (File apk : new File(System.getProperty("apps", ".")).listFiles((dir, name) -> name.endsWith(".apk")))
            install(apk, apk.getName().replaceFirst("\\.apk$", ""));
        MainActivity activity = start();
        String grant = System.getProperty("grant", "true");
        // Any value but "true" answers with a denial; "false" and "never" differ only in the
        // rationale flag set below.
        int answer = grant.equals("true") ? PERMISSION_GRANTED : PERMISSION_DENIED;
        // After a denial Android asks apps to explain and ask again, unless "don't ask again" was chosen
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, grant.equals("false"));
        int asked = 0;
        // Takes each permission request the activity started, in turn. Only the first two are
        // answered; later ones are only counted, so an app that keeps asking still lets the loop
        // end, and asked reports how often it asked.
        for (ShadowActivity.IntentForResult request; (request = shadowOf(activity).getNextStartedActivityForResult()) != null; )
            if (++asked <= 2)
                answer(activity, request.requestCode, answer);
        // Drains the work the answers started before anything is tapped or printed.
        idle();
        if (System.getProperty("tap") != null)
            tap(activity, System.getProperty("tap"));

        System.out.println("Rows: " + rows(activity));
        System.out.println("Toasts: " + toasts());
        System.out.println("Permission asked: " + asked + " time(s)");
        // Prints the lines the ad stubs logged under the "Ads" tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Ads"))
            System.out.println("Ads: " + item.msg);
        for (File file : downloads("").listFiles())
            System.out.println("Downloads: " + file.getName() + " " + file.length() + " bytes");
    }
}
