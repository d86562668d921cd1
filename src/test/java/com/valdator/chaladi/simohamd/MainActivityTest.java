/*
 * Robolectric tests of MainActivity built on the AppHost helpers. Each test installs fake packages
 * whose APKs are files of seeded random bytes, starts the activity, and checks rows, toasts, saved
 * Downloads files, the permission flow or the ad layout. In these tests start leaves exactly one
 * toast, so toasts().get(1) is the first one that a later tap or answer adds. Package removal and
 * permission denial are acted out by changing the package manager and application shadows partway
 * through a test.
 */
package com.valdator.chaladi.simohamd;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static com.valdator.chaladi.simohamd.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Random is seeded with the size, so equal sizes give equal bytes, and the returned array is
     * what a saved copy must match. Each call makes a new temporary file, and label "x" installs
     * package "app.x".
     */
    private byte[] installApk(String label, int size) throws Exception {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        File apk = folder.newFile();
        Files.write(apk.toPath(), bytes);
        install(apk, label);
        return bytes;
    }

    @Test
    public void listsAppsByLabelIgnoringCase() throws Exception {
        installApk("beta", 1);
        installApk("Alpha", 1);
        installApk("gamma", 1);
        installApk("Delta", 1);
        MainActivity activity = start();
        // The order ignores case: Alpha, beta, then the app's own package, listed under its
        // application class name, whose leading "c" falls between "b" and "D", then Delta and
        // gamma.
        assertEquals(Arrays.asList("Alpha", "beta", "com.valdator.chaladi.simohamd.MainApplication", "Delta", "gamma"), rows(activity));
        // A dialog was shown while loading and must be closed by the time start returns.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Arrays.asList(activity.getString(R.string.download_it)), toasts());
    }

    @Test
    public void tapSavesApkOverAnyOldFile() throws Exception {
        // The size is 10000 bytes, two full 4096-byte blocks plus a partial third. The old file of
        // 12288 bytes is longer, so an exact match also proves its old tail was cut off.
        byte[] bytes = installApk("beta", 2 * 4096 + 1808);
        // The slash in "AC/DC" cannot go into a file name; the expected saved name AC_DC.apk shows
        // it replaced by an underscore.
        byte[] slashed = installApk("AC/DC", 1);
        Files.write(downloads("beta.apk").toPath(), new byte[3 * 4096]);
        MainActivity activity = start();
        tap(activity, "beta");
        assertArrayEquals(bytes, Files.readAllBytes(downloads("beta.apk").toPath()));
        assertEquals(String.format(activity.getString(R.string.saved_to_downloads), "beta.apk"), toasts().get(1));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        tap(activity, "AC/DC");
        assertArrayEquals(slashed, Files.readAllBytes(downloads("AC_DC.apk").toPath()));
        assertEquals(String.format(activity.getString(R.string.saved_to_downloads), "AC_DC.apk"), toasts().get(2));
    }

    @Test
    public void failedCopyShowsDownloadFailed() throws Exception {
        installApk("beta", 1);
        // A directory sits where the file should be written, so the copy fails and the failure
        // toast is shown instead.
        downloads("beta.apk").mkdirs();
        MainActivity activity = start();
        tap(activity, "beta");
        assertEquals(activity.getString(R.string.download_failed), toasts().get(1));
    }

    @Test
    public void removedPackageWritesNothing() throws Exception {
        installApk("beta", 1);
        MainActivity activity = start();
        // The package goes away after the list is shown, so its row is still there. A tap must
        // then write no file and add no toast beyond start's.
        shadowOf(activity.getPackageManager()).removePackage("app.beta");
        tap(activity, "beta");
        assertFalse(downloads("beta.apk").exists());
        assertEquals(1, toasts().size());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void deniedOrEmptyAnswerAsksAgainUntilGrantOrDontAskAgain() {
        MainActivity activity = start();
        String pleaseGrant = activity.getString(R.string.please_grant);
        ShadowActivity shadow = shadowOf(activity);
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        // A true rationale acts out a plain denial, after which the app is expected to explain and
        // ask again.
        pm.setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        answer(activity, shadow.getNextStartedActivityForResult().requestCode, PERMISSION_DENIED);
        assertEquals(pleaseGrant, toasts().get(1));
        // An answer with no results is treated like a denial: the app toasts and asks again.
        answer(activity, shadow.getNextStartedActivityForResult().requestCode);
        assertEquals(pleaseGrant, toasts().get(2));
        answer(activity, shadow.getNextStartedActivityForResult().requestCode, PERMISSION_GRANTED);
        // Once the permission is granted, no new request is started and no toast is added.
        assertNull(shadow.getNextStartedActivityForResult());
        assertEquals(3, toasts().size());
        // "Don't ask again": Android denies at once and no longer asks for an explanation
        shadowOf(activity.getApplication()).denyPermissions(WRITE_EXTERNAL_STORAGE);
        pm.setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, false);
        // The denial is delivered with no new dialog started, acting out "don't ask again". The
        // app must toast but start no further request.
        answer(activity, 1, PERMISSION_DENIED);
        assertEquals(pleaseGrant, toasts().get(3));
        assertNull(shadow.getNextStartedActivityForResult());
    }

    @Test
    public void showsLoadedInterstitialAndBannerOverContent() {
        MainActivity activity = start();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Ads");
        // The interstitial stub reports its load on the main looper, which start drained, so the
        // last Ads line shows the app displayed the ad.
        assertEquals("interstitial shown", logs.get(logs.size() - 1).msg);
        // Searches the whole decor view for the banner, whose parent must be a RelativeLayout.
        ViewParent bannerLayout = find(activity.getWindow().getDecorView()).getParent();
        assertTrue(bannerLayout instanceof RelativeLayout);
        ViewParent parent = activity.findViewById(R.id.listView).getParent();
        // Climbs from the list toward the root. A null result means the list is not inside the
        // banner layout's parent, which fails the check below.
        while (parent != null && parent != bannerLayout.getParent())
            parent = parent.getParent();
        assertNotNull(parent);
    }

    /**
     * Depth-first search that returns the first AdView found, or null if there is none. The loop
     * condition keeps views that are not groups from being cast.
     */
    private static AdView find(View view) {
        if (view instanceof AdView)
            return (AdView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            AdView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }
}
