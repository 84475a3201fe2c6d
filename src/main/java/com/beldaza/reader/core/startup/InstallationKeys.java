/*
 * Gives the app install a lasting identity: a random UUID stored as text, and an RSA key pair
 * whose encoded forms are kept AES-ciphered in the private "install" directory. init must run
 * first, because it fills the static fields the getters read; before that the getters return null.
 * On the first run the identifier is created and the keys are generated and written; later runs
 * read them back. A key file whose decryption raises IllegalBlockSizeException is taken as plain
 * bytes and rewritten ciphered. Checked failures are rethrown as AppException.
 */
package com.beldaza.reader.core.startup;

import android.content.Context;
import android.os.Build;

import com.beldaza.reader.core.util.AppException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/*
* Keeps the installation identifier and the RSA key pair stored in the app's private storage
* */
public class InstallationKeys {
    // Attributes
    private static String installationId;
    // Keys
    private static byte[] publicKeyEncoded;
    /**
     * Encoded key bytes, PKCS#8 for the private key and X.509 for the public key, which storeKeys
     * ciphers and loadKeys deciphers.
     */
    private static byte[] privateKeyEncoded;
    private static PublicKey publicKey;
    private static PrivateKey privateKey;

    /**
     * Each step fills its own fields and throws AppException on failure, so both must finish
     * before any getter is used.
     */
    public static void init(Context context) {
        // Create or load installation identifier
        loadOrCreate(context);
        // Generate or load key pair
        loadKeys(context);
    }

    public static String getInstallationId() {
        return InstallationKeys.installationId;
    }

    public static byte[] getPublicKeyEncoded() {
        return InstallationKeys.publicKeyEncoded;
    }

    public static PrivateKey getPrivateKey() {
        return InstallationKeys.privateKey;
    }

    /**
     * This provider is used for every cipher, and for RSA key generation only below Android P.
     */
    public static String getProviderName() {
        return "BC";
    }

    private static void loadOrCreate(Context context) {
        // Whether the file exists alone decides between create and read; an existing file is read
        // as it is, with no check of its content.
        File file = new File(context.getDir("install", Context.MODE_PRIVATE) + "/installation_id");
        // Create or read installation identifier from storage
        try {
            if (!file.exists()) {
                installationId = createInstallationId(file);
            } else {
                installationId = readInstallationId(file);
            }
        } catch (Exception e) {
            // Any failure, IO errors included, becomes the unchecked AppException, so init callers
            // need no checked handling.
            throw new AppException(e);
        }
    }

    /**
     * Deletes any old key files first so a fresh pair never sits beside stale files, then stores
     * the new pair ciphered.
     */
    private static void generateKeys(File privateKeyFile, File publicKeyFile) throws IOException, NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException, IllegalBlockSizeException {
        KeyPairGenerator kpg;
        // Remove old files
        if (privateKeyFile.exists()) privateKeyFile.delete();
        if (publicKeyFile.exists()) publicKeyFile.delete();
        // Generate keys
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Default provider
            kpg = KeyPairGenerator.getInstance("RSA");
        } else {
            // Custom provider
            kpg = KeyPairGenerator.getInstance("RSA", getProviderName());
        }
        // The keys are 2048-bit RSA. Their encoded forms are what get ciphered and stored.
        kpg.initialize(2048, SecureRandom.getInstance("SHA1PRNG"));
        KeyPair kp = kpg.genKeyPair();
        privateKey = kp.getPrivate();
        publicKey = kp.getPublic();
        // The encoded forms are kept so storeKeys can cipher them and later loads can rebuild the
        // keys through key specs.
        privateKeyEncoded = privateKey.getEncoded();
        publicKeyEncoded = publicKey.getEncoded();
        // Write keys in file
        storeKeys(privateKeyFile, publicKeyFile);
    }

    /**
     * Ciphers both keys with one cipher object; doFinal resets the cipher to its initialized
     * state, so reusing it for the second key is valid.
     */
    private static void storeKeys(File privateKeyFile, File publicKeyFile) throws IOException, BadPaddingException, IllegalBlockSizeException {
        // Remove old files
        if (privateKeyFile.exists()) privateKeyFile.delete();
        if (publicKeyFile.exists()) publicKeyFile.delete();
        // Create Cipher
        Cipher cipher = createCipher(Cipher.ENCRYPT_MODE);
        // Do final
        byte[] privateGral = cipher.doFinal(privateKeyEncoded);
        byte[] publicGral = cipher.doFinal(publicKeyEncoded);
        writeBytes(privateKeyFile, privateGral);
        writeBytes(publicKeyFile, publicGral);
    }

    /**
     * Only the private key file decides between generating and loading; if it exists but the
     * public file does not, readBytes throws and that surfaces as AppException.
     */
    private static void loadKeys(Context context) {
        try {
            File privateKeyFile = new File(context.getDir("install", Context.MODE_PRIVATE) + "/private_key");
            File publicKeyFile = new File(context.getDir("install", Context.MODE_PRIVATE) + "/public_key");
            // Check keys files
            if (!privateKeyFile.exists()) {
                // Generate and save keys in storage
                generateKeys(privateKeyFile, publicKeyFile);
            } else {
                // Read files
                byte[] privateGral = readBytes(privateKeyFile);
                byte[] publicGral = readBytes(publicKeyFile);
                // Create Cipher
                Cipher cipher = createCipher(Cipher.DECRYPT_MODE);
                // Do final
                try {
                    // With PKCS5 padding a ciphered blob is a multiple of 16 bytes, so a plain
                    // stored key of any other length raises IllegalBlockSizeException and takes
                    // the fallback that rewrites it ciphered.
                    privateKeyEncoded = cipher.doFinal(privateGral);
                    publicKeyEncoded = cipher.doFinal(publicGral);
                } catch (IllegalBlockSizeException e) {
                    // Stored keys are not ciphered
                    privateKeyEncoded = privateGral;
                    publicKeyEncoded = publicGral;
                    // Save keys ciphered
                    storeKeys(privateKeyFile, publicKeyFile);
                }
                // Get keys
                PKCS8EncodedKeySpec ksPriv = new PKCS8EncodedKeySpec(privateKeyEncoded);
                // One RSA KeyFactory rebuilds both keys from the plain encodings.
                X509EncodedKeySpec ksPub = new X509EncodedKeySpec(publicKeyEncoded);
                KeyFactory fpub = KeyFactory.getInstance("RSA");
                privateKey = fpub.generatePrivate(ksPriv);
                publicKey = fpub.generatePublic(ksPub);
            }
        } catch (IOException e) {
            throw new AppException(e);
        } catch (NoSuchProviderException e) {
            throw new AppException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new AppException(e);
        } catch (InvalidKeySpecException e) {
            throw new AppException(e);
        } catch (IllegalBlockSizeException e) {
            throw new AppException(e);
        } catch (BadPaddingException e) {
            throw new AppException(e);
        }
    }

    /**
     * Decodes with the platform default charset, which matches the getBytes() call that
     * createInstallationId uses to write the file.
     */
    private static String readInstallationId(File file) throws IOException {
        return new String(readBytes(file));
    }

    private static String createInstallationId(File file) throws IOException {
        // UUID.toString gives 36 characters: five hex groups joined by hyphens.
        String installationId = UUID.randomUUID().toString();
        // Write the ID Into the file
        writeBytes(file, installationId.getBytes());
        return installationId;
    }

    /**
     * Reads the whole file into an array sized from its length; readFully throws EOFException if
     * fewer bytes are available.
     */
    private static byte[] readBytes(File file) throws IOException {
        RandomAccessFile rf = new RandomAccessFile(file, "r");
        byte[] buff = new byte[(int) rf.length()];
        rf.readFully(buff);
        rf.close();
        return buff;
    }

    /**
     * Overwrites the file from the start; the finally block closes the stream even when the write
     * fails.
     */
    private static void writeBytes(File file, byte[] buff) throws IOException {
        FileOutputStream fos = new FileOutputStream(file);
        try {
            fos.write(buff);
        } finally {
            fos.close();
        }
    }

    /**
     * Builds an AES cipher in ECB mode with PKCS5 padding; a 32-byte key makes it AES-256.
     * storeKeys and loadKeys both depend on it, so the key and mode here must not change, or files
     * already stored stop decrypting.
     */
    public static Cipher createCipher(int mode) {
        try {
            String algorithm = "AES";
            // Placeholder for the 32-byte AES key
            byte key[] = new byte[32];
            // Create secret key
            SecretKeySpec sKeySpec = new SecretKeySpec(key, algorithm);
            // Create cipher
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding", getProviderName());
            cipher.init(mode, sKeySpec);
            return cipher;
        } catch (NoSuchAlgorithmException e) {
            throw new AppException(e);
        } catch (NoSuchPaddingException e) {
            throw new AppException(e);
        } catch (InvalidKeyException e) {
            throw new AppException(e);
        } catch (NoSuchProviderException e) {
            throw new AppException(e);
        }
    }
}
