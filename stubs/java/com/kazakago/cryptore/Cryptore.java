// Stand-in for the Cryptore library, which no registry here serves. It encrypts for real with
// javax.crypto: AES/CBC/PKCS5Padding with the IV handed back, or RSA with a key pair. One key per
// alias is kept for the life of the process, standing for the device's key store.
package com.kazakago.cryptore;

import android.content.Context;

import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;

public class Cryptore {

    private static final Map<String, Object> keys = new HashMap<String, Object>();

    private final CipherAlgorithm algorithm;
    private final Object key;

    private Cryptore(String alias, CipherAlgorithm algorithm) throws Exception {
        this.algorithm = algorithm;
        synchronized (keys) {
            String name = algorithm + ":" + alias;
            if (!keys.containsKey(name)) {
                if (algorithm == CipherAlgorithm.AES) {
                    KeyGenerator generator = KeyGenerator.getInstance("AES");
                    generator.init(256);
                    keys.put(name, generator.generateKey());
                } else {
                    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                    generator.initialize(2048);
                    keys.put(name, generator.generateKeyPair());
                }
            }
            this.key = keys.get(name);
        }
    }

    public EncryptResult encrypt(byte[] plain) throws Exception {
        if (algorithm == CipherAlgorithm.AES) {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, (Key) key);
            return new EncryptResult(cipher.doFinal(plain), cipher.getIV());
        }
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, ((KeyPair) key).getPublic());
        return new EncryptResult(cipher.doFinal(plain), null);
    }

    public DecryptResult decrypt(byte[] encrypted, byte[] cipherIV) throws Exception {
        if (algorithm == CipherAlgorithm.AES) {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, (Key) key, new IvParameterSpec(cipherIV));
            return new DecryptResult(cipher.doFinal(encrypted));
        }
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, ((KeyPair) key).getPrivate());
        return new DecryptResult(cipher.doFinal(encrypted));
    }

    public static class Builder {

        private final String alias;
        private final CipherAlgorithm algorithm;

        public Builder(String alias, CipherAlgorithm algorithm) {
            this.alias = alias;
            this.algorithm = algorithm;
        }

        public Builder setContext(Context context) {
            return this;
        }

        public Cryptore build() throws Exception {
            return new Cryptore(alias, algorithm);
        }
    }
}
