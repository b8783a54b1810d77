/*
 * Keeps small string values encrypted on the device. Each key name gets its own RSA key pair in
 * the Android Keystore, and the value, encrypted with that pair's public key, is stored as Base64
 * in private shared preferences under the same name. init must run first; until it succeeds every
 * public method returns false or null. setItem creates the key pair on demand and encrypts,
 * getItem decrypts with the private key, and hasItem checks that both the key pair and the stored
 * value exist.
 */
package com.brivoro.InstantWar;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.security.auth.x500.X500Principal;

import org.libsdl.app.SDLActivity;

public class SecureStorage {

    private static final String TAG = SecureStorage.class.getName();

    private static final String PREFERENCES_ID = "instant-war";

    /**
     * Null when init has not run or failed; every public method checks it before touching
     * _preferences.
     */
    private static KeyStore _keyStore;
    private static SharedPreferences _preferences;

    public static void init(Context context) {
        try {
            _keyStore = KeyStore.getInstance("AndroidKeyStore");
            // Loading with null fills the keystore from the device rather than from a stream.
            _keyStore.load(null);
            _preferences = context.getSharedPreferences(PREFERENCES_ID, Context.MODE_PRIVATE);
        } catch (KeyStoreException | CertificateException | IOException | NoSuchAlgorithmException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            _keyStore = null;
        }
    }

    /**
     * Returns true only when it generates a new pair; an alias that already exists, or any
     * generation error, returns false.
     */
    private static boolean createKey(@NonNull String key) {
        if (_keyStore == null) return false;
        try {
            if (!_keyStore.containsAlias(key)) {
                Calendar start = Calendar.getInstance();
                Calendar end = Calendar.getInstance();
                // Example: a key created on a given day is valid until the same day 99 years
                // later.
                end.add(Calendar.YEAR, 99);
                // The builder context comes from the SDL activity singleton, not from the context
                // given to init.
                KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(SDLActivity.mSingleton)
                        .setAlias(key)
                        .setKeyType("RSA")
                        .setKeySize(2048)
                        .setSubject(new X500Principal("CN=Instant War, O=Android Authority"))
                        .setSerialNumber(BigInteger.ONE)
                        .setStartDate(start.getTime())
                        .setEndDate(end.getTime())
                        .build();
                KeyPairGenerator gen = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
                gen.initialize(spec);
                gen.generateKeyPair();
                return true;
            }
        }
        catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        return false;
    }

    public static boolean hasItem(@NonNull String key) {
        if (_keyStore == null) return false;
        try {
            // Needs both halves: after setItem(key, null) the key pair remains but this returns
            // false.
            return _keyStore.containsAlias(key) && _preferences.contains(key);
        } catch (KeyStoreException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        return false;
    }

    public static String getItem(@NonNull String key) {
        if (_keyStore == null) return null;
        String storedValue = _preferences.getString(key, null);
        // A missing value returns null before the keystore is touched.
        if (storedValue == null) return null;
        try {
            // Any failure from here on, such as a missing entry, bad Base64 or a decryption error,
            // is logged and turns into null.
            PrivateKey privateKey = ((KeyStore.PrivateKeyEntry) _keyStore.getEntry(key, null)).getPrivateKey();
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            CipherInputStream cipherInputStream = new CipherInputStream(
                    new ByteArrayInputStream(Base64.decode(storedValue, Base64.DEFAULT)), cipher);
            ArrayList<Byte> values = new ArrayList<>();
            int nextByte;
            // Decrypted bytes are read one at a time until the stream ends, then copied into an
            // array for UTF-8 decoding.
            while ((nextByte = cipherInputStream.read()) != -1) {
                values.add((byte) nextByte);
            }

            byte[] bytes = new byte[values.size()];
            for(int i = 0; i < bytes.length; i++) {
                bytes[i] = values.get(i);
            }

            return new String(bytes, 0, bytes.length, "UTF-8");
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        return null;
    }

    public static boolean setItem(@NonNull String key, @Nullable String value) {
        if (_keyStore == null) return false;
        if (value == null) {
            // Only the stored value is removed; the key pair stays in the keystore.
            _preferences.edit().remove(key).apply();
            return true;
        }
        try {
            // An alias that exists but is not a key entry makes createKey return false, so the
            // value is not written.
            if( !_keyStore.isKeyEntry(key)) {
                if (!createKey(key)) {
                    return false;
                }
                // Any value already stored under this name was not encrypted with the new key, so
                // it is dropped before writing.
                _preferences.edit().remove(key).apply();
            }
            PublicKey publicKey = ((KeyStore.PrivateKeyEntry) _keyStore.getEntry(key, null)).getCertificate().getPublicKey();

            // One RSA block with PKCS#1 padding: with the 2048-bit key the UTF-8 value must fit in
            // 245 bytes.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, cipher);
            cipherOutputStream.write(value.getBytes("UTF-8"));
            // Closing the stream finishes the cipher and flushes the encrypted bytes into
            // outputStream.
            cipherOutputStream.close();

            byte[] encryptedValue = outputStream.toByteArray();
            // apply writes to disk in the background, while a later getItem in the same process
            // already sees the new value.
            _preferences.edit().putString(key, Base64.encodeToString(encryptedValue, Base64.DEFAULT)).apply();
            return true;
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        return false;
    }
}
