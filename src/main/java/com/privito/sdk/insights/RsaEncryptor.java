/*
 * Encrypts strings with an RSA public key given as Base64 X.509 data and returns the result as
 * single-line Base64. The constructor parses the key and initialises one cipher, which every
 * encode() call reuses. Input longer than one RSA block is split, and the encrypted blocks are
 * joined in order.
 */
package com.privito.sdk.insights;

import android.annotation.SuppressLint;
import android.support.annotation.NonNull;

import com.privito.sdk.utils.Base64Exception;
import com.privito.sdk.utils.Base64Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

class RsaEncryptor implements Encoder {

    @NonNull
    private final Cipher cipher;

    @SuppressLint({"GetInstance", "TrulyRandom"})
    RsaEncryptor(@NonNull String key) throws IOException {
        try {
            byte[] encoded = Base64Utils.decode(key);
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(encoded);
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(keySpec);
            cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        } catch (InvalidKeyException | InvalidKeySpecException | NoSuchPaddingException | NoSuchAlgorithmException | Base64Exception e) {
            throw new IOException(e);
        }
    }

    @NonNull
    @Override
    public String encode(@NonNull String value) throws IOException {
        try {
            String data = Base64Utils.encode(rsaEncrypt(value));
            // Removes the line separators the Base64 encoder may insert, so the result stays on
            // one line.
            return data.replace(System.getProperty("line.separator"), "");
        } catch (IllegalBlockSizeException | BadPaddingException | Base64Exception e) {
            throw new IOException(e);
        }
    }

    @NonNull
    private byte[] rsaEncrypt(@NonNull String value) throws IOException, BadPaddingException, IllegalBlockSizeException {
        byte[] bytes = value.getBytes(Charset.defaultCharset());
        byte[] encrypted;

        // PKCS#1 v1.5 padding takes 11 bytes, so 245 bytes fill a 256-byte modulus. Example: 600
        // bytes go out as 245, 245 and 110, giving three ciphertext blocks joined in order.
        int maxChunkSize = 245;
        if (bytes.length > maxChunkSize) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            for (int i = 0; i < bytes.length; i += maxChunkSize) {
                int size = Math.min(maxChunkSize, bytes.length - i);
                stream.write(cipher.doFinal(bytes, i, size));
            }
            encrypted = stream.toByteArray();
        } else {
            encrypted = cipher.doFinal(bytes);
        }

        return encrypted;
    }
}
