/*
 * Exposes two calls to the web layer: check fetches a JSON manifest from the update host, pulls a
 * version name, a version code and a relative path out of it by plain string search, and reports
 * whether a newer build can be downloaded. downloadAndInstall accepts a URL under the same base,
 * streams the APK into the cache folder while emitting updateProgress events, and hands the file
 * to the system installer through a FileProvider URI. Each call does its network work on its own
 * single-thread executor, so checks queue behind checks and downloads behind downloads. The URL
 * that downloadAndInstall expects is the downloadUrl returned by check, since both start with the
 * same base.
 */
package com.fenvoro.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@CapacitorPlugin(name = "AppUpdate")
public class AppUpdatePlugin extends Plugin {

    // The update host; the system property fenvoro.updateHost points it elsewhere, e.g. at this machine.
    private static final String BLOB_BASE_URL = System.getProperty("fenvoro.updateHost", "https://updates.example/");
    /**
     * The manifest path is appended directly, so the base must end with a slash, as the default
     * does.
     */
    private static final String MANIFEST_URL = BLOB_BASE_URL + "android/latest.json";
    /**
     * Separate executors keep a long download from delaying an update check issued meanwhile.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final ExecutorService downloadExecutor = Executors.newSingleThreadExecutor();

    @PluginMethod
    public void check(PluginCall call) {
        executor.execute(() -> {
            try {
                // The millisecond timestamp makes every request URL distinct, so a cached copy of
                // the manifest is not reused.
                HttpURLConnection connection = (HttpURLConnection) new URL(MANIFEST_URL + "?t=" + System.currentTimeMillis()).openConnection();
                connection.setRequestProperty("Accept", "application/json");
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(15000);
                StringBuilder raw = new StringBuilder();
                // Line breaks are dropped when joining, which the key searches below do not need,
                // but those searches still require each key to be written with no space after its
                // colon.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) raw.append(line);
                }

                String json = raw.toString();
                String latestVersion = jsonString(json, "version");
                String pathname = jsonString(json, "pathname");
                // The pathname is relative to the base, so "android/app.apk" becomes the base
                // followed by that path; a missing pathname leaves downloadUrl null, which later
                // forces available to false.
                String downloadUrl = pathname == null ? null : BLOB_BASE_URL + pathname;
                String currentVersion = BuildConfig.VERSION_NAME;
                boolean available;
                // A positive versionCode decides: a manifest code of 54 against this build's 53
                // gives true. A missing or unreadable code yields 0, and the version names are
                // compared instead.
                int latestCode = jsonInt(json, "versionCode");
                if (latestCode > 0) {
                    available = latestCode > BuildConfig.VERSION_CODE;
                } else {
                    available = compareVersions(latestVersion, currentVersion) > 0;
                }

                JSObject result = new JSObject();
                result.put("currentVersion", currentVersion);
                result.put("latestVersion", latestVersion);
                result.put("downloadUrl", downloadUrl);
                // An update is offered only when a download location is known, even if the version
                // is newer.
                result.put("available", available && downloadUrl != null);
                call.resolve(result);
            } catch (Exception error) {
                // Any failure, including an HTTP error status that makes getInputStream throw,
                // rejects with the exception's message.
                call.reject("Update check failed: " + error.getMessage());
            }
        });
    }

    @PluginMethod
    public void downloadAndInstall(PluginCall call) {
        String downloadUrl = call.getString("url");
        // Only URLs under the update base are accepted; a null url or one pointing elsewhere is
        // rejected before any permission prompt or network work.
        if (downloadUrl == null || !downloadUrl.startsWith(BLOB_BASE_URL)) {
            call.reject("Invalid update URL");
            return;
        }

        // From API 26 installing an APK needs the per-app unknown-sources permission; without it
        // the settings screen is opened and the call is rejected, so the user must grant it and
        // call again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getContext().getPackageManager().canRequestPackageInstalls()) {
            try {
                // NEW_TASK is needed because startActivity is called on a context that need not be
                // an Activity.
                Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                    .setData(Uri.parse("package:" + getContext().getPackageName()))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // A failure to open settings is ignored; the rejection below still reaches the
                // caller.
                getContext().startActivity(settings);
            } catch (Exception ignored) {}
            call.reject("Allow installing unknown apps for Rage BASS, then tap Update again.");
            return;
        }

        downloadExecutor.execute(() -> {
            HttpURLConnection connection = null;
            try {
                // The APK always goes to one fixed file under cache/updates; the FileProvider
                // authority used below must expose this folder or getUriForFile throws.
                File updateDir = new File(getContext().getCacheDir(), "updates");
                if (!updateDir.exists() && !updateDir.mkdirs()) throw new Exception("Cannot create update folder");
                File apk = new File(updateDir, "fenvoro-update.apk");
                // A leftover file from an earlier attempt is removed first, failing early if it
                // cannot be.
                if (apk.exists() && !apk.delete()) throw new Exception("Cannot clear previous update");

                connection = (HttpURLConnection) new URL(downloadUrl).openConnection();
                connection.setInstanceFollowRedirects(true);
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                // Only 2xx responses are accepted; anything else fails with "Server returned" and
                // the status.
                int status = connection.getResponseCode();
                if (status < 200 || status >= 300) {
                    throw new Exception("Server returned " + status);
                }

                // The length is -1 when the server sends none, which switches progress reporting
                // to byte counts.
                long total = connection.getContentLengthLong();
                long written = 0;
                int lastProgressKey = -1;

                try (InputStream input = connection.getInputStream();
                     FileOutputStream output = new FileOutputStream(apk)) {
                    byte[] buffer = new byte[65536];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        output.write(buffer, 0, read);
                        written += read;
                        // With a known length, 3,000,000 of 6,000,000 bytes gives percent 50; with
                        // no length percent stays -1 and only bytes is meaningful.
                        int percent = total > 0 ? (int) ((written * 100L) / total) : -1;
                        // Without a known length, report progress once per MiB instead
                        int progressKey = total > 0 ? percent : (int) (written / (1024 * 1024));
                        // An event fires only when the key changes, so listeners get at most one
                        // per percent (or per MiB) instead of one per 64 KiB read.
                        if (progressKey != lastProgressKey) {
                            lastProgressKey = progressKey;
                            JSObject progress = new JSObject();
                            progress.put("percent", percent);
                            progress.put("bytes", written);
                            notifyListeners("updateProgress", progress);
                        }
                    }
                    output.flush();
                }

                // A 2xx response with an empty body is treated as a failure rather than handed to
                // the installer.
                if (written <= 0) throw new Exception("Downloaded file was empty");

                Uri apkUri = FileProvider.getUriForFile(
                    getContext(),
                    getContext().getPackageName() + ".fileprovider",
                    apk
                );
                Intent install = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(apkUri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                getContext().startActivity(install);
                call.resolve();
            } catch (Exception error) {
                call.reject("Update download failed: " + error.getMessage());
            } finally {
                // The connection is released on success and failure alike.
                if (connection != null) connection.disconnect();
            }
        });
    }

    /**
     * Finds the first occurrence of "key":" and returns the text up to the next double quote, so
     * {"version":"b54"} gives b54; a missing key or an empty value gives null.
     */
    private static String jsonString(String json, String key) {
        String marker = "\"" + key + "\":\"";
        int start = json.indexOf(marker);
        if (start < 0) return null;
        start += marker.length();
        int end = json.indexOf('"', start);
        return end > start ? json.substring(start, end) : null;
    }

    /**
     * Reads the digits right after "key":, so "versionCode":54 gives 54. A missing key, a sign,
     * quotes, a space, or a number too large for an int all give 0, which callers treat as absent.
     */
    private static int jsonInt(String json, String key) {
        String marker = "\"" + key + "\":";
        int start = json.indexOf(marker);
        if (start < 0) return 0;
        start += marker.length();
        int end = start;
        while (end < json.length() && Character.isDigit(json.charAt(end))) end++;
        if (end == start) return 0;
        try {
            return Integer.parseInt(json.substring(start, end));
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Returns a positive value when latest is newer, and 0 when equal or unparseable. A -debug
     * suffix is dropped from current. When both start with b, the numbers before the first dash
     * are compared, so b54-x against b53-5585760 gives 1. Otherwise up to three dot-separated
     * parts are compared after a leading v is removed, each part cut at its first non-digit, and
     * missing parts count as 0, so v1.2 equals 1.2.0.
     */
    private static int compareVersions(String latest, String current) {
        if (latest == null || current == null) return 0;
        String currentBase = current.replace("-debug", "");
        try {
            if (latest.startsWith("b") && currentBase.startsWith("b")) {
                int latestBuild = Integer.parseInt(latest.substring(1).split("-")[0]);
                int currentBuild = Integer.parseInt(currentBase.substring(1).split("-")[0]);
                return Integer.compare(latestBuild, currentBuild);
            }
            String[] a = latest.replaceFirst("^v", "").split("\\.");
            String[] b = currentBase.replaceFirst("^v", "").split("\\.");
            for (int i = 0; i < 3; i++) {
                int av = i < a.length ? Integer.parseInt(a[i].replaceAll("[^0-9].*", "")) : 0;
                int bv = i < b.length ? Integer.parseInt(b[i].replaceAll("[^0-9].*", "")) : 0;
                if (av != bv) return Integer.compare(av, bv);
            }
            return 0;
        } catch (Exception ignored) {
            return 0;
        }
    }
}
