/*
 * Manages a per-user RSA key pair and the licence keys that depend on it. getApplicationChecksum
 * loads the pair from a content provider or generates and inserts one, stored as Base64 text split
 * across the check fields of an ApplicationChecksum. createLicenceKey sends the public half to the
 * licence endpoint, maps the reply to a status, and stores the returned key and expiry, both still
 * encrypted. Later, getLicenceKeyCipher decrypts the stored key with the private half and turns it
 * into an AES decrypt cipher. The private and public halves are both read from the checksum held
 * by LannelorApplication.one(), so that checksum must be set before any request or decryption.
 */
package za.co.lannelor.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.Nullable;

import com.google.gson.JsonObject;

import java.net.HttpURLConnection;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import timber.log.Timber;

import za.co.lannelor.R;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.ApplicationChecksum;
import za.co.lannelor.domain.AuthCredentials;
import za.co.lannelor.domain.LicenceKey;
import za.co.lannelor.domain.Product;
import za.co.lannelor.domain.UserLibraryItem;
import za.co.lannelor.provider.LannelorContract.ApplicationCheckSums;
import za.co.lannelor.provider.LannelorContract.LicenceKeys;
import za.co.lannelor.repository.LicenceKeyRepo;
import za.co.lannelor.util.api.LannelorApiUtil;

/* Utility class providing static methods for licence key creation, storage
 * and retrieval.
 */

public abstract class LicenceUtil {

    /* Convenient enum types identifying the type of license request
     * resolution outcome.
     */
    public enum LICENCE_REQUEST_STATUS {
        /**
         * createLicenceKey maps server strings onto these names with valueOf, so renaming a
         * constant changes which replies are recognised.
         */
        INTERNAL_SERVER_ERROR,
        INVALID_AUTH_TOKEN,
        FORBIDDEN,
        NOT_ENTITLED,
        ASSET_NOT_FOUND,
        DEVICE_LIMIT_EXCEEDED,
        INCOMPATIBLE_DEVICE_APPLICATION_VERSION,
        LICENSE_PERIOD_EXPIRED,
        NO_RESPONSE_FROM_SERVER
    }

    /**
     * When non-empty, getPrivateKey asks this named JCA provider for the RSA KeyFactory; null or
     * empty uses the default provider lookup.
     */
    public static String KEY_FACTORY_PROVIDER = null;

    /**
     * Builds the content cipher from the retrieved key.
     *
     * @param licenceKey Licence key
     * @return Cipher in decrypt mode, or null when no key is given
     */
    public static Cipher getLicenceKeyCipher(@Nullable LicenceKey licenceKey) {
        // A missing key yields null rather than an exception, so callers must null-check the
        // cipher.
        if(licenceKey == null) {
            return null;
        }
        Cipher cipher;
        // The stored key is RSA-encrypted Base64; the decrypted bytes are themselves Base64 text
        // of the raw AES key, hence the second decode below.
        byte[] encodedKey = decryptValue(licenceKey.getLicenceKey());
        try {
            cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            byte[] raw = Base64.decode(encodedKey, Base64.DEFAULT);
            // AES accepts only 16, 24 or 32 key bytes; any other length makes init fail, and that
            // exception is rethrown unchanged.
            SecretKeySpec keySpec = new SecretKeySpec(raw, "AES");
            cipher.init(Cipher.DECRYPT_MODE, keySpec);
            return cipher;
        } catch (Exception e) {
            // sneakyThrow rethrows the original checked exception without declaring it; the throw
            // keyword only satisfies the compiler's return analysis.
            throw sneakyThrow(e);
        }
    }

    /**
     * Decrypts the value with the private key built from the application checksum.
     *
     * @param encrypted The encrypted string
     * @return Decrypted bytes
     */
    public static byte[] decryptValue(String encrypted) {
        return decryptValueWithPrivateKey(encrypted, getPrivateKey());
    }

    /**
     * Decrypts the provided Base64 encoded value with the given private key.
     *
     * @param encrypted  Encrypted value string
     * @param privateKey Private key
     * @return Decrypted bytes
     */
    public static byte[] decryptValueWithPrivateKey(String encrypted,
                                                    PrivateKey privateKey) {
        // Security failures are logged and reported as a null result rather than thrown; a
        // malformed Base64 string still throws from decode.
        byte[] result = null;
        try {
            // With the 2048-bit keys made by buildCheckSum, the input is one 256-byte block and
            // the plaintext can be at most 245 bytes.
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            c.init(Cipher.DECRYPT_MODE, privateKey);
            result = c.doFinal(Base64.decode(encrypted, Base64.DEFAULT));
        } catch (GeneralSecurityException e) {
            Timber.w(e, "Error decrypting key value");
        }
        return result;
    }

    /**
     * Builds the private key from stored checksum data
     *
     * @return Private key object
     */
    public static PrivateKey getPrivateKey() {
        PrivateKey privateKey = null;
        try {
            byte[] privateKeyDecoded;
            // Reads the checksum held by the application object; getApplicationChecksum(Context,
            // int) is what loads or creates one.
            ApplicationChecksum applicationChecksum = LannelorApplication.one()
                    .getApplicationChecksum();
            // buildCheckSum stores Base64 of getPrivate().getEncoded(), which for RSA is PKCS#8
            // DER, matching the key spec built here.
            privateKeyDecoded = Base64.decode(ApplicationChecksum.getPrivateKey(applicationChecksum),
                    Base64.DEFAULT);
            PKCS8EncodedKeySpec privateKeySpec;
            privateKeySpec = new PKCS8EncodedKeySpec(privateKeyDecoded);
            KeyFactory keyFactory;
            if (!TextUtils.isEmpty(KEY_FACTORY_PROVIDER)) {
                keyFactory = KeyFactory.getInstance("RSA", KEY_FACTORY_PROVIDER);
            } else {
                keyFactory = KeyFactory.getInstance("RSA");
            }
            privateKey = keyFactory.generatePrivate(privateKeySpec);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
        return privateKey;
    }

    /**
     * Returns the applications checksum used in the DRM function
     *
     * @param context Application context
     * @param userId  Users id
     * @return CheckSum object
     */
    public static ApplicationChecksum getApplicationChecksum(Context context, int userId) {
        final ContentResolver contentResolver = context.getContentResolver();
        final Uri contentUri = ApplicationCheckSums.buildChecksumUri(userId);
        ApplicationChecksum applicationChecksum = null;

        // Only the first row of the per-user query is used.
        final Cursor cursor = contentResolver.query(contentUri, null, null, null, null);
        if (cursor != null) {
            // An empty result leaves the checksum null, which triggers generation below.
            if (cursor.moveToFirst() && cursor.getCount() > 0)
                applicationChecksum = ApplicationCheckSums.fromCursor(cursor);
            cursor.close();
        }

        // No stored checksum yet: generate one and store it
        if (applicationChecksum == null) {
            // A fresh key pair replaces nothing: licence keys obtained with an earlier public key
            // cannot be decrypted with this new private key. If generation fails, null is returned
            // and nothing is inserted.
            applicationChecksum = buildCheckSum(userId);
            if (applicationChecksum != null)
                contentResolver
                        .insert(ApplicationCheckSums.buildChecksumsUri(),
                                ApplicationCheckSums.toValues(applicationChecksum));
        }
        return applicationChecksum;

    }

    /**
     * Builds the applications checksum object from a newly generated RSA key pair
     */
    public static ApplicationChecksum buildCheckSum(int userId) {
        ApplicationChecksum applicationChecksum;
        try {
            byte[] publicKeyBytes;
            byte[] privateKeyBytes;
            KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
            // Base64.DEFAULT wraps lines, so the newline characters become part of the stored key
            // strings and their chunks.
            gen.initialize(2048);
            KeyPair keyPair = gen.genKeyPair();
            publicKeyBytes = android.util.Base64.encode(keyPair.getPublic()
                    .getEncoded(), android.util.Base64.DEFAULT);
            privateKeyBytes =
                    android.util.Base64.encode(keyPair.getPrivate().getEncoded(), android.util.Base64.DEFAULT);
            applicationChecksum = buildCheckSum(userId, new String(publicKeyBytes, "UTF-8"),
                    new String(privateKeyBytes, "UTF-8"));
        } catch (Exception e) {
            // Any failure, including an unsupported charset name, returns null instead of
            // throwing.
            Timber.w(e, "Error building checksum");
            applicationChecksum = null;
        }
        return applicationChecksum;
    }

    /**
     * Builds applications checksum from public & private key
     *
     * @param userId            Users id
     * @param publicKeyString   String of the public key
     * @param privateKeyString  String of the private key
     * @return New instance of ApplicationChecksum with populated data
     */
    public static ApplicationChecksum buildCheckSum(int userId,
                                                   String publicKeyString,
                                                   String privateKeyString) {


        // Splitting into at most 10 private and 5 public chunks. A 1651-char string gives size
        // ceil(165.1) = 166, so 9 chunks of 166 and one of 157. Private strings longer than 90
        // chars, and public strings longer than 20, always give exactly 10 and 5 chunks. Shorter
        // ones can give fewer (81 chars → size 9 → 9 chunks), and then the get calls below throw
        // IndexOutOfBoundsException.
        int chunkSizeIn = (int) Math.ceil((double) privateKeyString.length() / 10);
        int chunkSizeOut = (int) Math.ceil((double) publicKeyString.length() / 5);
        List<String> checksumInternal = splitChunks(privateKeyString, chunkSizeIn, 10);
        List<String> checksumExternal = splitChunks(publicKeyString, chunkSizeOut, 5);
        ApplicationChecksum applicationChecksum = new ApplicationChecksum();
        applicationChecksum.setUserId(userId);
        // Private chunks go to checks 1, 3, 5, 7, 8, 9, 10, 11, 13 and 14 in order, and public
        // chunks to 2, 4, 6, 12 and 15, so rebuilding a key has to read them back in this order.
        applicationChecksum.setCheck1(checksumInternal.get(0));
        applicationChecksum.setCheck3(checksumInternal.get(1));
        applicationChecksum.setCheck5(checksumInternal.get(2));
        applicationChecksum.setCheck7(checksumInternal.get(3));
        applicationChecksum.setCheck8(checksumInternal.get(4));
        applicationChecksum.setCheck9(checksumInternal.get(5));
        applicationChecksum.setCheck10(checksumInternal.get(6));
        applicationChecksum.setCheck11(checksumInternal.get(7));
        applicationChecksum.setCheck13(checksumInternal.get(8));
        applicationChecksum.setCheck14(checksumInternal.get(9));
        applicationChecksum.setCheck2(checksumExternal.get(0));
        applicationChecksum.setCheck4(checksumExternal.get(1));
        applicationChecksum.setCheck6(checksumExternal.get(2));
        applicationChecksum.setCheck12(checksumExternal.get(3));
        applicationChecksum.setCheck15(checksumExternal.get(4));
        return applicationChecksum;
    }

    /**
     * Splits the data into chunks of the given size
     */
    public static List<String> splitChunks(String data, int chunkSize, int initialCapacity) {
        // initialCapacity is only a sizing hint; the chunk count is ceil(length / chunkSize), and
        // an empty string gives an empty list.
        final List<String> chunks = new ArrayList<>(initialCapacity);
        // chunkSize must be positive; zero never advances the index.
        for (int chunks2 = 0, dataLengh = data.length(); chunks2 < dataLengh; chunks2 += chunkSize) {
            // The last chunk may be shorter: length 23 with size 10 gives [0,10), [10,20) and
            // [20,23).
            chunks.add(data.substring(chunks2,
                    Math.min(dataLengh, chunks2 + chunkSize)));
        }
        return chunks;
    }

    /**
     * Handles the getting of a licence key based on the encryption determined against the documents
     * type.
     */
    public static void handleLibraryItemDrm(final Context context, final UserLibraryItem item) {
        // Only items judged encrypted need a key; the flag is recorded on the item below whatever
        // happens to the key request.
        final boolean encrypted = EncryptionUtils.determineEncryption(item, item.getDocumentType());
        if (encrypted) {
            // Any stored key, even an expired one, skips the request here; expiry is only checked
            // in retrieveLicenceKey.
            final LicenceKey licenceKey = LicenceKeyRepo
                    .findOneByUserIdAndEntityId(LannelorApplication.getAuthCredentials().getUserId(),
                            item.getEntityId());
            if (licenceKey == null) {
                try {
                    if (LannelorApplication.getAuthCredentials().isAuthenticated()) {
                        createLicenceKey(context, item.getEntityId(),
                                LannelorApplication.getAuthCredentials());
                    } else {
                        Timber.w("Cannot retrieve license key, when not authenticated.");
                    }
                } catch (final LicenceKeyException ex) {
                    Timber.w(ex, "Error creating license key [status=%s]",
                            ex.getStatus());
                } catch (final Exception ex) {
                    Timber.w(ex, "Error creating license key");
                }
            }
        }
        item.setEncrypted(encrypted);
    }

    /**
     * Retrieves the license key from the DRM server.
     *
     * @param context       Application context used for insert/update LicenseKey
     * @param libraryItemId libraryItemId to retrieve LicenseKey
     * @return Downloaded LicenseKey
     * @throws LicenceKeyException Exception creating license key
     */
    public static LicenceKey createLicenceKey(final Context context, final long libraryItemId,
                                              final AuthCredentials credentials)
            throws LicenceKeyException, InterruptedException, ExecutionException {

        // Flow: build the request body, post it, classify the reply into a status, then either
        // store the key (status still null) or throw LicenceKeyException.
        Timber.v("No licence key found for product, requesting a new one. [entityId=%s]", libraryItemId);

        // The public key lets the server encrypt the licence key and expiry so that only this
        // device's private key decrypts them in getLicenceKeyCipher and decryptAsString.
        final String deviceId = DeviceRegisterUtil.getDeviceId();
        final JsonObject body = new JsonObject();

        body.addProperty("deviceId", deviceId);
        body.addProperty("uuId", LannelorApplication.APP_UUID);
        body.addProperty("entityId", libraryItemId);
        body.addProperty("userId", credentials.getUserId());
        body.addProperty("publicKey",
                ApplicationChecksum.getPublicKey(LannelorApplication.one().getApplicationChecksum()));
        body.addProperty("devicePlatform", "Android");
        body.addProperty("deviceApplicationVersion", "Android");
        // The auth token comes from the application's credentials, while userId comes from the
        // credentials argument.
        body.addProperty("authToken", LannelorApplication.getAuthCredentials().getAuthToken());

        final JsonResponse jsonResponse = LannelorApiUtil.postAsJsonObjectWithJsonResponse(context,
                LannelorApiUtil.getLicenceKeyRequestEndpoint(), body);
        final JsonObject jsonObject = jsonResponse.getJsonObject();
        final int statusCode = jsonResponse.getResponseCode();
        // null means success; any non-null status ends in the exception at the end.
        LICENCE_REQUEST_STATUS status = null;

        // Order of checks: missing body, then a non-null "type", then a non-null "status", then
        // the HTTP code alone.
        if (jsonObject == null) {
            status = LICENCE_REQUEST_STATUS.NO_RESPONSE_FROM_SERVER;
            Timber.w("no response from server");

        } else if (jsonObject.has("status") && jsonObject.has("type") &&
                        !jsonObject.get("type").isJsonNull()) {

            // An unknown type name makes valueOf throw IllegalArgumentException, which is not
            // caught inside this method.
            status = LICENCE_REQUEST_STATUS.valueOf(jsonObject.get("type").getAsString());

        } else if (jsonObject.has("status") && !jsonObject.get("status").isJsonNull()) {
            String jsonResponseStatus = jsonObject.get("status").getAsString();

            // "400" means the device limit; other non-"200" strings must match a constant name, or
            // they fall back to INTERNAL_SERVER_ERROR; "200" with no message leaves status null
            // and continues to the success path.
            if (jsonResponseStatus.equalsIgnoreCase("400")) {
                status = LICENCE_REQUEST_STATUS.DEVICE_LIMIT_EXCEEDED;

            } else if(!jsonResponseStatus.equalsIgnoreCase("200")) {

                try {
                    status = LICENCE_REQUEST_STATUS.valueOf(jsonResponseStatus);
                } catch (Exception e) {
                    Timber.v("jsonObject - " + jsonObject);
                    Timber.w(e, "error getting license status - " + jsonResponseStatus);
                    status = LICENCE_REQUEST_STATUS.INTERNAL_SERVER_ERROR;
                }
            } else if (jsonObject.has("message") && !jsonObject.get("message").isJsonNull()) {
                Timber.w("license error - response - ", jsonObject.toString());
                // The message text is compared case-insensitively and exactly; any other message
                // is reported as a server error.
                if (jsonObject.get("message").getAsString().equalsIgnoreCase("You are not entitled to this item.")) {
                    throw new LicenceKeyException(jsonObject.get("message").getAsString(),
                            LICENCE_REQUEST_STATUS.NOT_ENTITLED);
                } else {
                    throw new LicenceKeyException(jsonObject.get("message").getAsString(),
                            LICENCE_REQUEST_STATUS.INTERNAL_SERVER_ERROR);
                }
            }
        } else if (statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
            // The HTTP code is consulted only when the body has neither status nor type; 200
            // leaves status null.
            status = LICENCE_REQUEST_STATUS.FORBIDDEN;

        } else if (statusCode != HttpURLConnection.HTTP_OK) {
            status = LICENCE_REQUEST_STATUS.INTERNAL_SERVER_ERROR;
        }

        Timber.v("Response: [code=%s]", statusCode);
        if (status == null) {
            Timber.v("License key received saving.");
            // Gson returns null for an absent member, so a success reply missing licenceKey or
            // expires fails with a NullPointerException here.
            final String decodedKey = jsonObject.get("licenceKey").getAsString();
            final String expires = jsonObject.get("expires").getAsString();
            if (TextUtils.isEmpty(decodedKey) || TextUtils.isEmpty(expires)) {
                Timber.w("license error - response - ", jsonObject.toString());
                throw new LicenceKeyException(
                        getErrorLiteralByStatus(context, LICENCE_REQUEST_STATUS.INTERNAL_SERVER_ERROR),
                        LICENCE_REQUEST_STATUS.INTERNAL_SERVER_ERROR);
            }
            LicenceKey licenceKey = new LicenceKey();
            licenceKey.setEntityId(libraryItemId);
            licenceKey.setUserId(credentials.getUserId());
            licenceKey.setLicenceKey(decodedKey);
            // The expiry arrives encrypted. If it cannot be decrypted, decryptAsString gives "",
            // getLicenseExpiration turns that into now, and retrieveLicenceKey then treats the key
            // as expired.
            licenceKey.setExpires(getLicenseExpiration(decryptAsString(expires)));
            // The key is stored still encrypted, and only getLicenceKeyCipher decrypts it.
            context.getContentResolver()
                    .insert(LicenceKeys.buildLicenceKeysUri(), LicenceKeys.toValues(licenceKey));
            return licenceKey;
        }
        if (jsonObject != null) {
            Timber.w("license error - jsonObject - ", jsonObject.toString());
        }

        // status is never null here.
        throw new LicenceKeyException(getErrorLiteralByStatus(context, status), status);
    }

    /**
     * When the DRM server replies, it sends the actual expiration server time. For "infinite"
     * licenses, the server sends the string "never".
     *
     * @param expires Date of expiration of the license key
     * @return Expiration date
     */
    public static Date getLicenseExpiration(final String expires) {
        // Empty or unparsable input leaves the expiry at the current time.
        Date expiration = new Date();
        if (!TextUtils.isEmpty(expires))
            try {
                if (TextUtils.equals("never", expires)) {
                    final Calendar calendar = Calendar.getInstance();
                    // "never" becomes 60 months, five years from now.
                    calendar.add(Calendar.MONTH, 60);
                    expiration = calendar.getTime();
                } else {
                    // The pattern's Z expects an RFC 822 zone such as +0200.
                    expiration = LocaleUtil.DATETIME_FORMAT_LICENCE_KEY.parse(expires);
                }
            } catch (Exception e) {
                Timber.w(e, "Unable to parse date for licence key");
            }
        return expiration;
    }

    /**
     * Decrypts the value with the checksum private key and returns it as a string.
     *
     * @param input Value to decrypt
     * @return Decrypted value string
     */
    public static String decryptAsString(String input) {
        // Every failure, including a null decryption result, yields "".
        String result = "";
        try {
            byte[] decrypted = decryptValue(input);
            if (decrypted != null) {
                // The bytes are decoded with the platform default charset, which is UTF-8 on
                // Android.
                result = new String(decrypted);
            }
        } catch (Exception e) {
            Timber.w(e, "Error decrypting");
        }
        return result;
    }

    /**
     * Method used for retrieving the user friendly error message based on the request error status.
     *
     * @param context Application context
     * @param status  Request status
     * @return User friendly error string
     */
    public static String getErrorLiteralByStatus(final Context context,
                                                 final LICENCE_REQUEST_STATUS status) {
        String errorMessage = null;
        // Covers all nine constants; a null status makes the switch throw NullPointerException.
        switch (status) {
            case FORBIDDEN:
                errorMessage = context.getString(R.string.drm_server_error_forbidden);
                break;
            case INTERNAL_SERVER_ERROR:
                errorMessage = context.getString(R.string.drm_server_error);
                break;
            case NOT_ENTITLED:
                errorMessage = context.getString(R.string.drm_not_entitled);
                break;
            case ASSET_NOT_FOUND:
                errorMessage = context.getString(R.string.drm_asset_not_found);
                break;
            case DEVICE_LIMIT_EXCEEDED:
                errorMessage = context.getString(R.string.drm_limit_reached);
                break;
            case INVALID_AUTH_TOKEN:
                errorMessage = context.getString(R.string.drm_invalid_auth_token);
                break;
            case NO_RESPONSE_FROM_SERVER:
                errorMessage = context.getString(R.string.drm_server_connect_error);
                break;
            case INCOMPATIBLE_DEVICE_APPLICATION_VERSION:
                errorMessage = context.getString(R.string.drm_application_update_required);
                break;
            case LICENSE_PERIOD_EXPIRED:
                errorMessage = context.getString(R.string.drm_licence_expired);
                break;
        }
        return errorMessage;
    }

    /**
     * Retrieve a valid LicenceKey object based on userId and entityId. If none exists, download
     * from server and store in database for later retrieval.
     */
    public static LicenceKey retrieveLicenceKey(Context context, AuthCredentials authCredentials,
                                                Product product) {
        // Never throws: the result is a valid key, a key with its error set, or null after an
        // interrupted or failed execution with no key in hand.
        LicenceKey licenceKey = null;
        try {
            licenceKey = LicenceKeyRepo
                    .findOneByUserIdAndEntityId(authCredentials.getUserId(), product.getEntityId());
            // An expired key is deleted before a new one is requested, so the insert in
            // createLicenceKey does not sit beside it.
            if (licenceKey != null && licenceKey.getExpires().before(new Date())) {
                // Not null but expired.
                LicenceKeyRepo
                        .removeOneByUserIdAndEntityId(authCredentials.getUserId(),
                                product.getEntityId());
                licenceKey = null;
            }
            if (licenceKey == null) {
                licenceKey = createLicenceKey(context, product.getEntityId(), authCredentials);
                // A freshly fetched key that is already expired, for example because its expiry
                // failed to decrypt, stays stored, but it is returned with the expiry message as
                // its error.
                if (licenceKey.getExpires().before(new Date())) {
                    throw new Exception(context.getString(R.string.drm_licence_expired));
                }
            }
        } catch (InterruptedException | ExecutionException ex) {
            Timber.w(ex);
        } catch (Exception ex) {
            Timber.w(ex, "Error getting license key.");
            // On failure before any key exists, an empty key carrying only the error message is
            // returned.
            if (licenceKey == null) licenceKey = new LicenceKey();
            licenceKey.setError(ex.getMessage());
        }
        return licenceKey;
    }

    /**
     * Rethrows the given throwable unchanged without declaring checked exceptions.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // The generic cast is erased at runtime, so no ClassCastException occurs and checked
        // exceptions pass through undeclared.
        throw (T) throwable;
    }

}
