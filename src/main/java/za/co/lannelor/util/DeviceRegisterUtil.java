/*
 * Registers this device with the backend. It collects build details, the device id, IP address,
 * locale, the auth token and the FCM token into a JSON object, then posts it form-encoded to the
 * register-device endpoint. On HTTP 200 with a parsed body, it stores the device id and the
 * returned auth token in the app settings. registerDevice does blocking network I/O and must run
 * off the main thread, and it logs every failure instead of throwing. The static helpers resolve
 * the device id and pick an IP address, trying Wi-Fi first and then the network interfaces.
 */
package za.co.lannelor.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.WorkerThread;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.ArrayUtils;

import timber.log.Timber;

import za.co.lannelor.R;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.util.api.LannelorApiUtil;

public class DeviceRegisterUtil {
    @WorkerThread
    public void registerDevice(final Context context) {
        LannelorApplication lannelorApplication = LannelorApplication.one();

        try {
            Timber.i("Registering device: %s", getDeviceId());

            // platformDetail is serialised to a JSON string further down and sent as a single
            // string property, not as a nested object.
            HashMap<String, String> platformDetail = new HashMap<>();

            platformDetail.put("device", Build.DEVICE);
            platformDetail.put("model", Build.MODEL);
            platformDetail.put("product", Build.PRODUCT);
            platformDetail.put("sdk_level", String.valueOf(Build.VERSION.SDK_INT));
            platformDetail.put("manufacturer", Build.MANUFACTURER);
            platformDetail.put("tags", Build.TAGS);
            platformDetail.put("hardware", Build.HARDWARE);
            platformDetail.put("serial", Build.SERIAL);
            platformDetail.put("device_id", getDeviceId());
            platformDetail.put("android_id", getDeviceId());

            SharedPreferences sharedPreferences = lannelorApplication.getPreferences();
            String fcmToken = sharedPreferences.getString("fcmToken", "");

            JsonObject jsonObject = new JsonObject();

            jsonObject.addProperty("deviceId", getDeviceId());
            jsonObject.addProperty("deviceDetail", getDeviceId());
            jsonObject.addProperty("appId", context.getString(R.string.APP_ID));
            jsonObject.addProperty("appName", context.getString(R.string.APP_NAME));
            jsonObject.addProperty("appVersion", LannelorApplication.APP_VERSION);
            jsonObject.addProperty("platform", "Android");
            jsonObject.addProperty("platformDetail", new GsonBuilder().create().toJson(platformDetail));
            jsonObject.addProperty("ipAddress", getIPAddress());
            jsonObject.addProperty("language", Locale.getDefault().toString());
            jsonObject.addProperty("authToken", LannelorApplication.getAuthCredentials().getAuthToken());

            // The empty default means no token is stored; in that case the field is left out of
            // the request entirely.
            if(!fcmToken.equalsIgnoreCase(""))
                jsonObject.addProperty("fcmToken", fcmToken);

            JsonResponse jsonResponse = LannelorApiUtil.postAsFormEncodeWithJsonResponse(LannelorApplication.one(), LannelorApiUtil.getRegisterDeviceEndpoint(), jsonObject);

            if (jsonResponse.getResponseCode() == HttpURLConnection.HTTP_OK) {
                JsonObject response = jsonResponse.getJsonObject();

                // Settings are written only for a 200 response with a parsed body. If the body has
                // no authToken field, get returns null, getAsString throws, and the catch below
                // logs it before apply runs, so earlier settings stay intact.
                if (response != null) {
                    SharedPreferences prefs = lannelorApplication.getSettings();

                    SharedPreferences.Editor editor = prefs.edit();

                    editor.putString("device_id", getDeviceId());
                    editor.putString("device_detail", getDeviceId());
                    editor.putString("device_authtoken", response.get("authToken").getAsString());
                    editor.apply();
                }
            }else{
                Timber.w("Device already register failed. %s", jsonResponse.getResponseCode());
            }
        } catch (Exception e) {
            Timber.w(e, "Error registering device. DeviceId: %s", getDeviceId());
        }
    }

    /**
     * Returns the Android ID, or the app UUID if it cannot be read.
     */
    public static String getDeviceId() {
        try {
            return Settings.Secure.getString(LannelorApplication.one().getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            Timber.w(e);
            return LannelorApplication.APP_UUID;
        }
    }

    public static String getIPAddress() {
        // Falls back to interface enumeration when Wi-Fi yields nothing, and finally to a
        // descriptive string, so the request always carries a non-null value.
        String ipAddress = getWifiIPAddress();

        if (ipAddress == null)
            ipAddress = getMobileIPAddress();

        if (ipAddress == null) {
            ipAddress = "unable to get IP address";
        }

        return ipAddress;
    }

    public static String getWifiIPAddress() {
        InetAddress inetAddress;
        WifiManager wifiManager = ((WifiManager) LannelorApplication.one().getApplicationContext().getSystemService(Context.WIFI_SERVICE));
        byte[] rawIpAddress = BigInteger.valueOf(wifiManager.getDhcpInfo().ipAddress).toByteArray();

        ArrayUtils.reverse(rawIpAddress);

        try {
            inetAddress = InetAddress.getByAddress(rawIpAddress);
            return inetAddress.getHostAddress();

        } catch (UnknownHostException ex) {
            return null;
        }
    }

    public static String getMobileIPAddress() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());

            // The first non-loopback address wins, in the order the interfaces are enumerated.
            for (NetworkInterface networkInterface : interfaces) {
                List<InetAddress> addresses = Collections.list(networkInterface.getInetAddresses());

                for (InetAddress address : addresses) {
                    if (!address.isLoopbackAddress()) {
                        String hostAddress = address.getHostAddress();
                        // Skips any host address containing "::", which filters out compressed
                        // IPv6 forms.
                        if (hostAddress.contains("::")) continue;
                        return hostAddress;
                    }
                }
            }
        } catch (Exception e) {
            // Ignore Error
        }

        // An enumeration failure is treated the same as finding no usable address.
        return null;
    }
}
