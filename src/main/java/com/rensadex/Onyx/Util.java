package com.rensadex.Onyx;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import androidx.fragment.app.Fragment;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Utility class for assisting in random, common tasks
 */
public class Util
{
    /**
     * Encrypt a string with AES and return the results
     * as a base64 encoded string
     * @param value         The string to be encrypted
     * @param keyValue      The key value for encryption
     * @return              The encrypted string, base64 encoded
     */
    protected static String encrypt(byte[] value, byte[] keyValue)
    {
        String baseString = "";
        try {
            Key key = new SecretKeySpec(keyValue, "AES");
            // Encrypt cipher
            Cipher encryptCipher = Cipher.getInstance("AES");
            encryptCipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] encryptedBytes = encryptCipher.doFinal(value);
            baseString = Base64.encodeToString(encryptedBytes, 0, encryptedBytes.length, Base64.DEFAULT);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return baseString;
    }

    /**
     *  Decrypt a base64 encoded string and return the decrypted value
     * @param encrypted     The base64 encoded encrypted string
     * @param keyValue      The key value for decryption
     * @return              The decrypted string
     */
    protected static String decrypt(String encrypted, byte[] keyValue)
    {
        String decrypted = "";
        try {
            byte[] decoded = Base64.decode(encrypted, Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance("AES");
            SecretKeySpec skeySpec = new SecretKeySpec(keyValue, "AES");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            byte[] decodeBytes = cipher.doFinal(decoded);
            decrypted = new String(decodeBytes);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return decrypted;
    }

    /**
     * Check if an active data connection is present
     * @param context   The application context
     * @return          True if connected, false otherwise
     */
    public static boolean checkConnection(Context context) {
        try {
            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Is the current device a tablet or a phone
     * @param context The current application context
     * @return returns true is a tablet
     */
    public static boolean isTablet(Context context) {
        Configuration config = context.getResources().getConfiguration();
        return !(config.smallestScreenWidthDp < 600);
    }
    /**
     * Util function to check if a fragment is visible in the current context
     * @param fragment The Fragment to check
     * @return true is visible, false otherwise
     */
    public static boolean isFragmentVisible(Fragment fragment) {
        return (fragment != null) && (fragment.getView() != null) && (!fragment.isDetached());
    }

}
