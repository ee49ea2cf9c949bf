/*
 * Downloads, verifies and starts installation of an app update, and gives the web layer calls to
 * read the installed version and to check or request permission to install packages.
 * downloadAndInstall checks the metadata on the calling thread. On a new thread it then runs
 * download, hashes the file with sha256 and compares the digest before opening the system
 * installer through a FileProvider URI. Progress events named downloadProgress come from
 * emitProgress during download and once more before verification. Failures in the download,
 * hashing and install steps delete the cached APK and reject the call.
 */
package eu.caldevex.digame;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;

@CapacitorPlugin(name = "DigameUpdater")
public class DigameUpdaterPlugin extends Plugin {
    /**
     * Minimum gap between progress events, so a fast download does not flood the listeners.
     */
    private static final long PROGRESS_INTERVAL_MS = 250;
    /**
     * Cap of 100 MiB (104,857,600 bytes), applied both to the advertised length and to the bytes
     * actually received; it fits in the int counters used by download.
     */
    private static final int MAX_APK_BYTES = 100 * 1024 * 1024;

    @PluginMethod
    public void getInstalledVersion(PluginCall call) {
        JSObject result = new JSObject();
        try {
            PackageInfo pkg = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            result.put("version_name", pkg.versionName == null ? "unknown" : pkg.versionName);
            // From Android 9 the long version code is read, which also carries the major part;
            // earlier releases only expose the int field.
            result.put("version_code", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pkg.getLongVersionCode() : pkg.versionCode);
            call.resolve(result);
        } catch (PackageManager.NameNotFoundException error) {
            call.reject("installed version unavailable", error);
        }
    }

    @PluginMethod
    public void canInstallPackages(PluginCall call) {
        // Before Android 8 there is no per-app install permission, so installs count as allowed.
        boolean allowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.O
            || getContext().getPackageManager().canRequestPackageInstalls();
        call.resolve(new JSObject().put("allowed", allowed));
    }

    @PluginMethod
    public void openInstallSettings(PluginCall call) {
        // On older releases nothing is opened and the call still resolves.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
            intent.setData(Uri.parse("package:" + getContext().getPackageName()));
            getContext().startActivity(intent);
        }
        call.resolve();
    }

    @PluginMethod
    public void downloadAndInstall(PluginCall call) {
        // Only the build with this exact application id may self-update; any other id is rejected
        // before network access.
        if (!"eu.caldevex.digame".equals(getContext().getPackageName())) {
            call.reject("Updates are unavailable for this pilot installation");
            return;
        }
        String apkUrl = call.getString("apk_url", "");
        String sha256 = call.getString("sha256", "");
        // The hash must be exactly 64 hex digits in either case, and the URL must pass the origin
        // policy for this build.
        if (!UpdateUrlPolicy.allows(apkUrl, BuildConfig.DIGAME_UPDATE_ORIGINS) || !sha256.matches("(?i)[0-9a-f]{64}")) {
            call.reject("invalid update metadata");
            return;
        }

        new Thread(() -> {
            // Naming the file by the lowercased hash makes a retry of the same update overwrite
            // one cache file instead of adding copies.
            File apk = new File(getContext().getCacheDir(), "digame-update-" + sha256.toLowerCase(Locale.ROOT) + ".apk");
            try {
                download(apkUrl, apk);
                // Reports the finished size as both counts, giving a full bar during the verifying
                // phase.
                emitProgress(apk.length(), apk.length(), "Verificando APK…");
                // The digest is lowercase hex, so the case-insensitive compare accepts an
                // uppercase expected value.
                if (!sha256(apk).equalsIgnoreCase(sha256)) {
                    apk.delete();
                    call.reject("APK checksum mismatch");
                    return;
                }
                // The authority is the package name plus a fixed suffix; it must match the
                // provider declared for the app, or this throws and the call is rejected.
                Uri uri = FileProvider.getUriForFile(getContext(),
                    getContext().getPackageName() + ".fileprovider", apk);
                Intent install = new Intent(Intent.ACTION_VIEW);
                install.setDataAndType(uri, "application/vnd.android.package-archive");
                // Lets the installer read the content URI without needing access to the app's own
                // files.
                install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                if (install.resolveActivity(getContext().getPackageManager()) == null) {
                    throw new IllegalStateException("Android installer unavailable");
                }
                if (getActivity() == null) throw new IllegalStateException("Android activity unavailable");
                // Activities are started on the UI thread; the call is settled there, so a launch
                // failure still rejects.
                getActivity().runOnUiThread(() -> {
                    try {
                        getActivity().startActivity(install);
                        call.resolve();
                    } catch (Exception error) {
                        call.reject("Android installer could not be opened", error);
                    }
                });
            } catch (Exception error) {
                apk.delete();
                call.reject("update download failed", error);
            }
        }).start();
    }

    private void download(String url, File output) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        // Redirects are not followed, so a redirect response fails the check below as a non-200
        // status.
        connection.setInstanceFollowRedirects(false);
        if (connection.getResponseCode() != 200) {
            throw new IllegalStateException("HTTP " + connection.getResponseCode());
        }
        // An unknown length comes back as -1; it passes the size check and is reported as a total
        // of 0, which leaves out percent.
        int totalBytes = connection.getContentLength();
        if (totalBytes > MAX_APK_BYTES) throw new IllegalStateException("APK too large");
        emitProgress(0, Math.max(totalBytes, 0), "Descargando APK…");
        try {
            try (InputStream input = new BufferedInputStream(connection.getInputStream());
                 FileOutputStream out = new FileOutputStream(output)) {
                byte[] buffer = new byte[8192];
                int read;
                int downloaded = 0;
                // Starting at 0 makes the first chunk always emit an event.
                long lastEvent = 0;
                while ((read = input.read(buffer)) != -1) {
                    downloaded += read;
                    if (downloaded > MAX_APK_BYTES) throw new IllegalStateException("APK too large");
                    out.write(buffer, 0, read);
                    long now = System.currentTimeMillis();
                    if (now - lastEvent >= PROGRESS_INTERVAL_MS
                        || (totalBytes >= 0 && downloaded == totalBytes)) {
                        emitProgress(downloaded, Math.max(totalBytes, 0), "Descargando APK…");
                        lastEvent = now;
                    }
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    private void emitProgress(long downloadedBytes, long totalBytes, String label) {
        JSObject event = new JSObject();
        event.put("downloaded_bytes", downloadedBytes);
        event.put("total_bytes", totalBytes);
        event.put("phase", label);
        // Percent is added only when the total is known; for example, 52,428,800 of 104,857,600
        // bytes gives 50, clamped to 0 to 100, and the multiply runs in long so it cannot
        // overflow.
        if (totalBytes > 0) {
            event.put("percent", Math.min(100, Math.max(0, (int) (downloadedBytes * 100 / totalBytes))));
        }
        notifyListeners("downloadProgress", event);
    }

    private String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new BufferedInputStream(new FileInputStream(file))) {
            byte[] buffer = new byte[8192];
            for (int read; (read = input.read(buffer)) != -1;) digest.update(buffer, 0, read);
        }
        StringBuilder output = new StringBuilder();
        // Each byte becomes two lowercase hex digits, giving the 64-character string compared in
        // downloadAndInstall.
        for (byte value : digest.digest()) output.append(String.format("%02x", value));
        return output.toString();
    }
}
