/*
 * Lists every installed package by label and copies a chosen package's APK file into the public
 * Downloads folder. onCreate attaches banner and interstitial ads, asks for storage write
 * permission, and starts LoadAppsTask. That task reads and sorts the packages off the main thread,
 * then binds them to the ListView through AppListAdapter. Tapping a row starts ExportApkTask with
 * that package's name; the task finds the package's APK, copies it with copyFile, and reports the
 * outcome through toasts posted to the UI thread. The two tasks share the apps field: LoadAppsTask
 * replaces it, and the row click listener reads it by position.
 */
package com.valdator.chaladi.simohamd;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult does not compare
     * against it.
     */
    private final int WRITE_EXTERNAL_STORAGE_PERMISSION_CODE = 1;
    InterstitialAd interstitialAd;
    private ListView appListView;
    /**
     * Built by LoadAppsTask on a worker thread and read by the adapter and the row click listener;
     * it stays null until the first load finishes.
     */
    private List <AppInfo> apps;
    /**
     * Raw AsyncTask, so parameters and result are plain Objects cast at each step: execute must be
     * given a String array, and doInBackground hands back a Boolean.
     */
    private class LoadAppsTask extends AsyncTask {

        private ProgressDialog progressDialog;
        private Context context;

        LoadAppsTask(Context aContext) {
            context = aContext;
            // Created in the constructor, on the UI thread, so onPreExecute can show it before the
            // background work starts.
            progressDialog = new ProgressDialog(context);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The Object[] varargs array is the String[] that execute received, so this cast
            // succeeds only while callers pass a String array.
            return loadInstalledApps((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the UI thread after doInBackground returns, which is what lets showAppList
            // touch the ListView.
            showAppList((Boolean)result);
        }

        protected void onPreExecute() {
            progressDialog.setMessage(getString(R.string.loading_apps));
            progressDialog.show();
        }

        protected Boolean loadInstalledApps(String... params) {
            PackageManager pm = getPackageManager();

            List<PackageInfo> installedPackages = pm.getInstalledPackages(0);

            // Sized to the package count, since each package becomes exactly one entry.
            apps = new ArrayList<>(installedPackages.size());

            for (PackageInfo pi : installedPackages) {
                ApplicationInfo ai = pi.applicationInfo;
                // Each label and icon is resolved here on the worker thread, so the adapter only
                // reads stored values when drawing rows.
                CharSequence label = pm.getApplicationLabel(ai);
                Drawable icon = pm.getApplicationIcon(ai);
                apps.add(new AppInfo(pi, label.toString(), icon));
            }

            // Case-insensitive order by label, for example "camera" before "Clock" before "maps".
            // compare only casts and forwards to compareLabels, and Collections.sort is stable, so
            // equal labels keep their package order.
            Collections.sort(apps, new Comparator() {
                public int compareLabels(AppInfo info1, AppInfo info2) {
                    return info1.label.compareToIgnoreCase(info2.label);
                }

                @Override
                public int compare(Object obj1, Object obj2) {
                    return compareLabels((AppInfo)obj1, (AppInfo)obj2);
                }
            });
            return true;
        }

        protected void showAppList(final Boolean result) {

            // Null only if activity_main has no view with id listView; the progress dialog is
            // still dismissed in that case.
            if (appListView != null) {
                AppListAdapter adapter = new AppListAdapter(context, apps);
                appListView.setAdapter(adapter);

                // Row positions index apps directly, which holds because the adapter was built
                // from this same list in the same order.
                appListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        AppInfo appInfo = apps.get(position);
                        // Passes only the package name; exportApk looks the package up again and
                        // returns false without any toast if it is no longer installed.
                        new ExportApkTask(MainActivity.this).execute(new String[]{appInfo.packageInfo.packageName});
                    }
                });
            }

            if (progressDialog.isShowing())
                progressDialog.dismiss();
            // onPostExecute already runs on the UI thread, so runOnUiThread runs this toast at
            // once.
            runOnUiThread(new Runnable() {
                             @Override
                             public void run() {
                                 Toast.makeText(context, R.string.download_it, Toast.LENGTH_LONG).show();
                             }});

        }

    }

    /**
     * Raw AsyncTask like LoadAppsTask: it expects one package name in a String array and shows a
     * progress dialog while the APK is copied.
     */
    private class ExportApkTask extends AsyncTask {

        private ProgressDialog progressDialog;
        private Context context;

        ExportApkTask(Context aContext) {
            context = aContext;
            progressDialog = new ProgressDialog(context);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return exportApk((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            dismissDialog((Boolean) result);
        }

        protected void onPreExecute() {
            progressDialog.setMessage(getString(R.string.saving));
            progressDialog.show();
        }

        protected Boolean exportApk(String... params) {
            PackageManager pm = getPackageManager();
            final PackageInfo pi;
            try {
                // A name that no longer resolves ends the task with false; onPostExecute then only
                // dismisses the dialog.
                pi = pm.getPackageInfo(params[0], 0);
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }

            // sourceDir is the path of the package's base APK, the single file copied below.
            final String filename = pi.applicationInfo.sourceDir;
            final CharSequence label = pm.getApplicationLabel(pi.applicationInfo);

            File sourceFile = new File(filename);

            // Public Downloads folder on shared storage; writing there depends on the
            // WRITE_EXTERNAL_STORAGE permission requested in onCreate.
            String dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                    .getAbsolutePath();

            // Labels are used as file names with each '/' made '_', so the file stays in Downloads
            // and two apps with the same label write to the same file. An existing file is
            // overwritten, because createNewFile leaves it in place and FileOutputStream truncates it.
            final File destFile = new File(dir + "/" + label.toString().replace('/', '_') + ".apk");

            // An unreadable source skips the copy and both toasts, yet the task still returns
            // true.
            if (sourceFile.canRead()) {
                try {
                    destFile.createNewFile();
                    copyFile(sourceFile, destFile);
                    // exportApk runs on a worker thread, so each toast is posted to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The message gets only the file name, such as "Maps.apk" for a label
                            // "Maps", not the full path.
                            String message = String.format(getString(R.string.saved_to_downloads), destFile.getName());
                            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                        }
                    });
                } catch (IOException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, R.string.download_failed, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
            return true;

        }

        protected void dismissDialog(final Boolean result) {
            if (progressDialog.isShowing())
                progressDialog.dismiss();
        }
    }

    /**
     * Asks only when the permission is not yet granted; the answer arrives later in
     * onRequestPermissionsResult, and the caller does not wait for it.
     */
    private void requestStoragePermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_EXTERNAL_STORAGE_PERMISSION_CODE);
        }

    }

    /**
     * Copies src to dest in 4096-byte chunks, truncating dest first. Each stream has its own
     * finally, so the input closes even if opening the output throws. Any IOException from
     * opening, reading or writing reaches the caller, where exportApk turns it into the failure
     * toast.
     */
    public void copyFile(File src, File dest) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dest);
            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[4096];
                int len;
                // read blocks until at least one byte arrives or returns -1 at end of stream, so
                // the loop ends exactly at end of file.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("INTERSTITIAL_AD_UNIT_ID");
        // One AdRequest serves both the interstitial here and the banner loaded below.
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void a() {
                interstitialAd.a();
            }
        });

        // The banner sits in its own RelativeLayout, pinned to the bottom by gravity and added
        // over the activity content with addContentView, so activity_main does not have to hold
        // it.
        Window window = getWindow();
        RelativeLayout rl = new RelativeLayout(this);
        RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);

        AdView adView = new AdView(this);
        rl.setGravity(Gravity.BOTTOM);
        adView.setAdSize(AdSize.g);
        adView.setAdUnitId("BANNER_AD_UNIT_ID");
        rl.addView(adView);

        adView.loadAd(adRequest);

        window.addContentView(rl, rp);

        // Assigned before LoadAppsTask starts, since showAppList reads this field when loading
        // finishes.
        appListView = findViewById(R.id.listView);
        appListView.setScrollingCacheEnabled(false);
        // The request does not block: the list loads whatever the answer, and only writing into
        // Downloads depends on it.
        requestStoragePermission();

        // An empty String array, so the cast to String[] in doInBackground succeeds.
        new LoadAppsTask(this).execute(new String[0]);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Checks only the first result and ignores requestCode. An empty result, as on a cancelled
        // dialog, counts as a denial and asks again; a denial asks again unless the user chose
        // not to be asked again.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
        {
            // If permission denied, show toast notifying failure
            Toast.makeText(this, R.string.please_grant, Toast.LENGTH_LONG).show();
            // And attempt a new permission request
            if (grantResults.length == 0 || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                requestStoragePermission();
        }
    }
}
