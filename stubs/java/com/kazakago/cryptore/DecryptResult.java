// Stand-in for the Cryptore library, which no registry here serves: what decrypt gives.
package com.kazakago.cryptore;

public class DecryptResult {

    private final byte[] bytes;

    DecryptResult(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() { return bytes; }
}
