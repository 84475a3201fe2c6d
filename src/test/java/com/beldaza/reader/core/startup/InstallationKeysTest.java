/*
 * Calls InstallationKeys.init twice on one context and expects the same installation id and
 * encoded public key after the second call. It then signs three bytes with SHA256withRSA using the
 * private key and verifies them with the public key rebuilt from its encoding. This shows the
 * stored keys still form one RSA pair.
 */
package com.beldaza.reader.core.startup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/** The installation id and key pair survive a restart, so the server keeps knowing the device. */
@RunWith(RobolectricTestRunner.class)
public class InstallationKeysTest {

    @Test
    public void idAndKeysAreKeptAcrossStarts() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        InstallationKeys.init(context);
        String id = InstallationKeys.getInstallationId();
        byte[] publicKey = InstallationKeys.getPublicKeyEncoded();

        InstallationKeys.init(context);

        assertEquals(id, InstallationKeys.getInstallationId());
        assertArrayEquals(publicKey, InstallationKeys.getPublicKeyEncoded());
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(InstallationKeys.getPrivateKey());
        signature.update(new byte[] {1, 2, 3});
        byte[] signed = signature.sign();
        // Rebuilding from X509EncodedKeySpec works only if getPublicKeyEncoded returns the
        // standard SubjectPublicKeyInfo encoding.
        signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKey)));
        // Verification must be fed exactly the bytes that were signed.
        signature.update(new byte[] {1, 2, 3});
        assertTrue(signature.verify(signed));
    }
}
