// Stand-in for the Cryptore library, which no registry here serves: the two ciphers it offers.
package com.kazakago.cryptore;

public enum CipherAlgorithm {
    RSA,
    AES
}
