package com.ellazo.km.kd;

/**
 * Marker of the parameters that the key derivation generators give.
 */
public interface CipherParameters {
}
