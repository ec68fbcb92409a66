// Stand-in for the Cryptore library, which no registry here serves: what encrypt gives.
package com.kazakago.cryptore;

public class EncryptResult {

    private final byte[] bytes;
    private final byte[] cipherIV;

    EncryptResult(byte[] bytes, byte[] cipherIV) {
        this.bytes = bytes;
        this.cipherIV = cipherIV;
    }

    public byte[] getBytes() { return bytes; }
    public byte[] getCipherIV() { return cipherIV; }
}
