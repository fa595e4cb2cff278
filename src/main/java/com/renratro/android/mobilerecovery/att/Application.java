/*
 * Holds the process-wide Retrofit client for the REST API and static helpers that build the
 * encrypted authorization string and read and write login state in one private shared preferences
 * file. In the login flow, an RSA modulus taken from a response header is passed to
 * generateAuthorizationString, which encrypts the credentials with encrypt and hex-encodes the
 * result with bytesToHexString. The caller then stores that string and, after authentication, the
 * tokens read from the response headers. Every preference helper opens the same file with
 * MODE_PRIVATE, so keys such as authToken, uuid, endpointId and email written by one helper are
 * what the getters read back.
 */
package com.renratro.android.mobilerecovery.att;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import okhttp3.OkHttpClient;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class Application extends android.app.Application {
    /**
     * Cached Retrofit proxy shared by all callers; stays null until onCreate or the first
     * getRestService call builds it.
     */
    private static RestService restService;

    @Override
    public void onCreate() {
        super.onCreate();
        // Building it here means later getRestService calls, whatever Context they pass, just
        // return this instance.
        restService = getRestService(getApplicationContext());
    }

    /**
     * Returns the cached service, building it on first use; the context is used only to resolve
     * the base URL string resource, so after the first build the argument has no effect.
     */
    public static RestService getRestService(Context context) {
        if(restService == null) {
            // Both timeouts are 10 seconds; a connect or read slower than that fails the call, and
            // an enqueued call then reports it to its callback's onFailure.
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(context.getString(R.string.zipper_url))
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(new OkHttpClient.Builder()
                            .readTimeout(10, TimeUnit.SECONDS)
                            .connectTimeout(10, TimeUnit.SECONDS)
                            .build())
                    .build();
            restService = retrofit.create(RestService.class);
        }
        return restService;
    }

    /**
     * Encrypts the UTF-8 bytes of plainText with an RSA public key whose modulus is given as a
     * decimal string and whose public exponent is F4 (65537). PKCS#1 v1.5 padding limits the
     * plaintext to the modulus length in bytes minus 11, e.g. 245 bytes for a 2048-bit modulus,
     * and the ciphertext is exactly the modulus length in bytes. A modulus string that is not a
     * decimal integer throws NumberFormatException.
     */
    public static byte[] encrypt(String modulus, String plainText) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException, InvalidKeySpecException, UnsupportedEncodingException {
        RSAPublicKeySpec keySpec = new RSAPublicKeySpec(new BigInteger(modulus), RSAKeyGenParameterSpec.F4);
        KeyFactory kf = KeyFactory.getInstance("RSA");
        PublicKey pk = kf.generatePublic(keySpec);
        Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsaCipher.init(Cipher.ENCRYPT_MODE, pk);
        return rsaCipher.doFinal(plainText.getBytes("UTF-8"));
    }

    /**
     * Serializes userid and password into one JSON object, RSA-encrypts it with the modulus in
     * secretKey and returns the ciphertext as uppercase hex. Any failure, including a null or
     * non-decimal modulus or a payload too long for the key, is printed and yields null instead of
     * an exception.
     */
    public static String generateAuthorizationString(String secretKey, String mobile, String password) {
        Map<String, String> map = new HashMap<>();
        String authString = null;
        map.put("userid", mobile);
        map.put("password", password);

        try {
            byte[] encrypted = encrypt(secretKey, new Gson().toJson(map));
            authString = bytesToHexString(encrypted);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return authString;
    }

    /**
     * Works like generateAuthorizationString but uses the credentials stored by
     * saveUsernameAndPassword; if none were saved, both fields are encrypted as empty strings.
     */
    public static String generateAuthorizationStringFromSavedCredentials(Context context, String secretKey) {
        SharedPreferences sharedPref = context.getSharedPreferences("Att-Sunset", Context.MODE_PRIVATE);
        Map<String, String> map = new HashMap<>();
        String authString = null;
        map.put("userid", sharedPref.getString("u", ""));
        map.put("password", sharedPref.getString("p", ""));
        try {
            byte[] encrypted = encrypt(secretKey, new Gson().toJson(map));
            authString = bytesToHexString(encrypted);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return authString;
    }

    /**
     * Hex-encodes two uppercase characters per byte, high nibble first; e.g. byte -1 masks to 255
     * and gives FF, byte 0x0A gives 0A, and an empty array gives an empty string.
     */
    static String bytesToHexString(byte[] bytes){
        char[] hexArray = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        char[] hexChars = new char[bytes.length * 2];
        int v;
        for ( int j = 0; j < bytes.length; j++ ) {
            // The mask turns the signed byte into 0..255 so v >>> 4 stays in 0..15; without it a
            // negative byte widens to a negative int and the unsigned shift yields an index far
            // past the table.
            v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static void saveAuthorizationString(Context context, String authString) {
        SharedPreferences sharedPref = context.getSharedPreferences("Att-Sunset", Context.MODE_PRIVATE);
        // commit writes synchronously and blocks the calling thread until the value is stored.
        sharedPref.edit().putString("authString", authString).commit();
    }

    /**
     * Reads the stored modulus as a decimal BigInteger; a stored value that is not a decimal
     * integer throws NumberFormatException.
     */
    private static BigInteger getSecretKey(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("Att-Sunset", Context.MODE_PRIVATE);
        return new BigInteger(sharedPref.getString("secretKey", "0"));
    }

    public static void saveAuthToken(Context context, String authToken) {
        SharedPreferences sharedPref = context.getSharedPreferences("Att-Sunset", Context.MODE_PRIVATE);
        sharedPref.edit().putString("authToken", authToken).commit();
    }

    public static void saveUUID(Context context, String uuid) {
        SharedPreferences sharedPref = context.getSharedPreferences("Att-Sunset", Context.MODE_PRIVATE);
        sharedPref.edit().putString("uuid", uuid).commit();
    }

    /**
     * Copies the auth token, endpoint id and email from the authenticate response headers into
     * preferences in one commit. A missing header comes back null, and putString with null removes
     * that key, so the matching getter then returns an empty string.
     */
    public static void saveAuthenticateResponse(Context context, Response<?> response) {
        String authToken = response.headers().get("x-fa-auth-token");
        String endpointId = response.headers().get("x-fa-endpoint-id");
        String email = response.headers().get("x-fa-email-address");
        SharedPreferences sharedPref = context.getSharedPreferences("Att-Sunset", Context.MODE_PRIVATE);
        sharedPref.edit().putString("authToken", authToken)
                .putString("endpointId", endpointId)
                .putString("email", email)
                .commit();
    }

    /**
     * The getters return an empty string rather than null when the key was never written or was
     * removed.
     */
    public static String getAuthString(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("Att-Sunset", Context.MODE_PRIVATE);
        return sharedPref.getString("authString", "");
    }

    public static String getUuid(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("Att-Sunset", Context.MODE_PRIVATE);
        return sharedPref.getString("uuid", "");
    }

    public static String getAuthToken(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("Att-Sunset", Context.MODE_PRIVATE);
        return sharedPref.getString("authToken", "");
    }

    public static String getEndpointId(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("Att-Sunset", Context.MODE_PRIVATE);
        return sharedPref.getString("endpointId", "");
    }

    public static String getEmailAddress(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("Att-Sunset", Context.MODE_PRIVATE);
        return sharedPref.getString("email", "");
    }

    public static void setEmailAddress(Context context, String email) {
        SharedPreferences sharedPref = context.getSharedPreferences("Att-Sunset", Context.MODE_PRIVATE);
        sharedPref.edit().putString("email", email).commit();
    }

    /**
     * Stores the raw sign-in credentials so generateAuthorizationStringFromSavedCredentials can
     * rebuild an authorization string later.
     */
    public static void saveUsernameAndPassword(Context context, String username, String password) {
        SharedPreferences sharedPref = context.getSharedPreferences("Att-Sunset", Context.MODE_PRIVATE);
            sharedPref.edit()
                    .putString("u", username)
                    .putString("p", password)
                    .commit();
    }
}
