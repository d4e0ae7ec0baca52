/*
 * Encrypts and decrypts app data with keys held in the Android Keystore. getKeyStore loads the
 * store once and creates the AES-GCM secret key when its alias is missing. If the AES key already
 * exists and the USED_RSA_ENCRYPTION preference is present, it creates an RSA key pair instead.
 * encrypt always uses AES-GCM with a fresh random IV and emits an IV-length byte, the IV, then the
 * ciphertext with its tag. decrypt tries that layout first, then the whole input under a fixed IV,
 * then RSA if the preference is set; every public operation is synchronized on the single instance
 * that getInstance returns.
 */
package com.talvario.sdk.crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.talvario.sdk.CLog;
import com.talvario.sdk.util.Sp;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Calendar;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.security.auth.x500.X500Principal;

public class KeystoreHelper {
    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";

    private static final String TAG = "KeystoreHelper";
    private static final String RSA_NOPADDING_TRANSFORM = "RSA/ECB/PKCS1Padding";
    private static final String RSA_ALG = "RSA";
    private static final String AES_GCM_NOPADDING_TRANSFORM = "AES/GCM/NoPadding";
    private static final String AES_ALG = "AES";

    // For AES GCM IV
    private static final int LEN_IV_BYTES = 12;
    /**
     * These strings name entries inside AndroidKeyStore; changing either one makes the existing
     * key unreachable, along with any data encrypted under it.
     */
    private static final String ASYMMETRIC_KEY_ALIAS = "CMT_USER_RSA_KEY_ALIAS";
    private static final String SYMMETRIC_KEY_ALIAS = "CMT_USER_SECRET_KEY_ALIAS";

    // Some legacy code used RSA encryption instead of AES
    private static final String LEGACY_RSA_EMCRYPTION = "USED_RSA_ENCRYPTION";

    /**
     * Stays null until getKeyStore succeeds; a failure in the constructor is only logged, so the
     * next call that needs the store tries again.
     */
    public KeyStore keyStore = null;
    public final SecureRandom secureRandom = new SecureRandom();

    public final Context context;
    public SharedPreferences prefs = null;

    public KeystoreHelper(Context ctx) {
        context = ctx;
        // prefs must be assigned before getKeyStore runs, because getKeyStore reads it to decide
        // whether to create the RSA key.
        prefs = Sp.get(context);

        try {
            getKeyStore();
        } catch (Exception e) {
            CLog.e(TAG, "Problem initializing keystore", e);
        }
    }

    public static KeystoreHelper instance;
    /**
     * Created once; later calls ignore their context argument and reuse the first one.
     */
    public static synchronized KeystoreHelper getInstance(Context context) {
        if (null == instance) {
            instance = new KeystoreHelper(context);
        }
        return instance;
    }

    private synchronized void createAesKey() throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
        KeyGenerator keyGenerator = KeyGenerator.getInstance(AES_ALG, ANDROID_KEY_STORE);
        // setRandomizedEncryptionRequired(false) lets encryptAesGcm pass its own IV to
        // cipher.init; with the default setting, a keystore key rejects a caller-supplied IV when
        // encrypting.
        keyGenerator.init(new KeyGenParameterSpec.Builder(SYMMETRIC_KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(false)
                .build());
        keyGenerator.generateKey();
        CLog.i(TAG, "getKeystore: added AES alias");
    }

    private synchronized void createRsaKey() throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
        CLog.i(TAG, "setting up rsa alias");
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        // The certificate runs from now to 100 years later, with a fixed serial of 10 and the
        // alias as its CN. generateKeyPair stores the pair under the alias, and the result is not
        // kept.
        end.add(Calendar.YEAR, 100);
        @SuppressWarnings("deprecation")
        KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                .setAlias(ASYMMETRIC_KEY_ALIAS)
                .setSubject(new X500Principal("CN=" + ASYMMETRIC_KEY_ALIAS))
                .setSerialNumber(BigInteger.TEN)
                .setStartDate(start.getTime())
                .setEndDate(end.getTime())
                .build();
        KeyPairGenerator keyPairGenerator =
                KeyPairGenerator.getInstance(RSA_ALG, ANDROID_KEY_STORE);
        keyPairGenerator.initialize(spec);
        keyPairGenerator.generateKeyPair();
        CLog.i(TAG, "getKeystore: added RSA alias");
    }

    /**
     * get KeysStore, possibly initializing it as necessary
     *
     * @throws KeyStoreException
     * @throws NoSuchProviderException
     * @throws NoSuchAlgorithmException
     * @throws InvalidAlgorithmParameterException
     * @throws CertificateException
     * @throws IOException
     */
    private synchronized KeyStore getKeyStore() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException {
        if (null == keyStore) {
            KeyStore ks = KeyStore.getInstance(ANDROID_KEY_STORE);
            ks.load(null);

            // The RSA branch is reached only when the AES alias already exists; a store without
            // the AES key gets that key and nothing else on this call.
            if (!ks.containsAlias(SYMMETRIC_KEY_ALIAS)) {   // new installation
                createAesKey();
            } else {
                // the RSA key is only needed to decrypt data from legacy RSA encryption
                if (!ks.containsAlias(ASYMMETRIC_KEY_ALIAS)) {
                    if (prefs.contains(LEGACY_RSA_EMCRYPTION)) {
                        createRsaKey();
                    }
                }
            }
            // Cached only after any key creation has succeeded; if createAesKey or createRsaKey
            // throws, keyStore stays null and the next call repeats the checks.
            keyStore = ks;
        }
        return keyStore;
    }

    public Key getSecretKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        KeyStore ks = getKeyStore();
        // AndroidKeyStore entries take no password, so null is passed.
        return ks.getKey(SYMMETRIC_KEY_ALIAS, null);
    }

    public Key getRsaPublicKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException {
        KeyStore.PrivateKeyEntry pk = (KeyStore.PrivateKeyEntry) getKeyStore().getEntry(ASYMMETRIC_KEY_ALIAS, null);
        return pk.getCertificate().getPublicKey();
    }

    private synchronized byte[] encryptAesGcm(byte[] data) throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableKeyException, CertificateException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // A new 12-byte IV is drawn on every call, so encrypting the same input twice gives
        // different output.
        final byte[] iv = new byte[LEN_IV_BYTES];
        secureRandom.nextBytes(iv);
        Cipher cipher = Cipher.getInstance(AES_GCM_NOPADDING_TRANSFORM);
        // 128 is the tag length in bits; doFinal appends that 16-byte tag to the ciphertext.
        GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(128, iv);

        Key key = getSecretKey();
        cipher.init(Cipher.ENCRYPT_MODE, key, gcmParameterSpec);
        byte[] cipherText = cipher.doFinal(data);
        // The layout is [IV length][IV][ciphertext+tag]. For example, 5 input bytes give a 21-byte
        // cipherText and a 1 + 12 + 21 = 34-byte result, which encryptString turns into 48 Base64
        // characters.
        ByteBuffer bb = ByteBuffer.allocate(1 + iv.length + cipherText.length); // Prepends 1 byte for length of IV
        bb.put((byte) iv.length);
        bb.put(iv);
        bb.put(cipherText);
        return bb.array();
    }

    private synchronized byte[] encryptRsa(byte[] data) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException,
            CertificateException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance(RSA_NOPADDING_TRANSFORM);

        //to encrypt
        Key publicKey = getRsaPublicKey();
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        return cipher.doFinal(data);
    }

    public synchronized String encryptString(String input)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, CertificateException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {

        // The text is encoded as UTF-8, and NO_WRAP keeps the Base64 on one line, which matches
        // the flag decryptString decodes with.
        return Base64.encodeToString(encrypt(input.getBytes("UTF-8")), Base64.NO_WRAP);
    }

    public synchronized byte[] encrypt(byte[] data)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, CertificateException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        return encryptAesGcm(data);
    }

    private synchronized byte[] decryptAesGcm(byte[] data) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException,
            CertificateException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        try {
            ByteBuffer bb = ByteBuffer.wrap(Arrays.copyOf(data, data.length));
            // The first byte is read as signed, so a value above 127 becomes negative and new
            // byte[] throws NegativeArraySizeException. A length longer than the remaining bytes
            // throws BufferUnderflowException. A failed tag check is reported as
            // AEADBadTagException, which is a BadPaddingException; all of these send the input to
            // the fixed-IV path.
            int lenIv = bb.get();
            byte[] iv = new byte[lenIv];   // Extracting IV
            bb.get(iv);
            byte[] cipherText = new byte[bb.remaining()];
            bb.get(cipherText);

            Cipher cipher = Cipher.getInstance(AES_GCM_NOPADDING_TRANSFORM);
            GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(128, iv);
            Key key = getSecretKey();
            cipher.init(Cipher.DECRYPT_MODE, key, gcmParameterSpec);
            return cipher.doFinal(cipherText);
        } catch (BadPaddingException | BufferUnderflowException | NegativeArraySizeException |
                InvalidAlgorithmParameterException | InvalidKeyException e) {  // Failing for finding IV, hence using old fixed IV
            return decryptWithFixedIv(data);
        }
    }

    private synchronized byte[] decryptWithFixedIv(byte[] data) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException,
            CertificateException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        try {
            CLog.di(TAG, "decryptWithOldIV", "Decryption failed with variable IV; attempting to decrypt using old fixed IV");
            final String oldFixedIv = "Jgq8kEFp9ekQ";
            byte[] iv = oldFixedIv.getBytes("UTF-8");
            Cipher cipher = Cipher.getInstance(AES_GCM_NOPADDING_TRANSFORM);
            GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(128, iv);
            cipher.init(Cipher.DECRYPT_MODE, getSecretKey(), gcmParameterSpec);
            // The whole input, including its first byte, is treated as ciphertext under the
            // constant IV; there is no header to strip.
            return cipher.doFinal(Arrays.copyOf(data, data.length));
        } catch (BadPaddingException | BufferUnderflowException | NegativeArraySizeException e) {
            // RSA is tried only while the USED_RSA_ENCRYPTION preference exists; otherwise the
            // caller sees the tag failure from this attempt.
            if (prefs.contains(LEGACY_RSA_EMCRYPTION)) { // Used RSA encryption originally
                return decryptLegacyRsa(data);
            } else {
                throw e;
            }
        }
    }

    private synchronized byte[] decryptRsa(byte[] data) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException,
            CertificateException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance(RSA_NOPADDING_TRANSFORM);
        KeyStore keyStore = getKeyStore();
        KeyStore.PrivateKeyEntry privateKeyEntry =
                (KeyStore.PrivateKeyEntry) keyStore.getEntry(ASYMMETRIC_KEY_ALIAS, null);
        cipher.init(Cipher.DECRYPT_MODE, privateKeyEntry.getPrivateKey());
        return cipher.doFinal(data);
    }

    private synchronized byte[] decryptLegacyRsa(byte[] data) throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableEntryException, CertificateException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        CLog.di(TAG, "decryptWithRSAForSDKAfter23", "Decryption failed with variable and fixed IV AES. Attempting with RSA decryption algorithm from pre-SDK 23");
        // Plain "RSA" leaves the mode and padding to the provider's defaults. The private key must
        // already exist under the RSA alias, and getKeyStore creates one only when the AES alias
        // exists and the preference is set.
        Cipher cipher = Cipher.getInstance(RSA_ALG);
        KeyStore keyStore = getKeyStore();
        KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(ASYMMETRIC_KEY_ALIAS, null);
        cipher.init(Cipher.DECRYPT_MODE, privateKeyEntry.getPrivateKey());
        return cipher.doFinal(data);
    }

    public synchronized byte[] decrypt(byte[] data) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException,
            CertificateException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {

        return decryptAesGcm(data);
    }

    public synchronized String decryptString(String input) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException,
            CertificateException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        // Reverses encryptString: decode NO_WRAP Base64, decrypt through the fallback chain, then
        // decode the bytes as UTF-8.
        byte[] encryptedBytes = Base64.decode(input, Base64.NO_WRAP);
        byte[] decryptedBytes = decrypt(encryptedBytes);
        return new String(decryptedBytes, "UTF-8");
    }
}
