package com.sg.welleza.api.key.impl;

import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.KeyFactorySPI;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.api.key.spec.NPKIPrivateKeySpec;
import com.sg.welleza.api.key.spec.PrivateKeySpec;

import java.security.Key;
import java.security.spec.KeySpec;

/**
 * NPKI 개인키 로딩을 위한 factory
 */
public class NPKIKeyFactory implements KeyFactorySPI {
    /**
     * 키스펙으로부터 개인키를 생성한다.<br><br>
     *
     * @param keySpec 개인키 스펙, PrivateKeySpec 또는 NPKIPrivateKeySpec 객체만 가능하다.
     * @return 개인키 정보를 포함하고 있는 개인키 객체
     * @throws SGCryptoException 파라미터로 넘어온 개인키 스펙이 지원되지 않는 경우나 개인키 생성이 실패한 경우 발생
     */
    public SGPrivateKey engineGeneratePrivate(KeySpec keySpec)
            throws SGCryptoException {

        // A PrivateKeySpec always goes to the overload below. Only specs that are not
        // PrivateKeySpec are tested for NPKIPrivateKeySpec, and anything else is rejected.
        if (!(keySpec instanceof PrivateKeySpec)) {
            if (keySpec instanceof NPKIPrivateKeySpec) {
                NPKIPrivateKeySpec ks = (NPKIPrivateKeySpec) keySpec;
                return new NPKIPrivateKey(ks.getKeyBytes(), ks.getKeyUsage(),
                        ks.getPassword());
            } else {
                throw new SGCryptoException("KeySpec is invalided: " + keySpec.toString());
            }

        }

        // The cast selects the PrivateKeySpec overload. Without it the call would resolve back to
        // this method and recurse.
        return engineGeneratePrivate((PrivateKeySpec) keySpec);
    }

    /**
     * 개인키로부터 키스펙을 생성한다.
     *
     * @param key NPKIPrivateKey 객체만 가능하다.
     * @param keySpec 생성할 키스펙의 종류, 사용되지 않는다.
     * @return NPKIPrivateKeySpec 객체
     * @throws SGCryptoException key의 종류가 NPKIPrivateKey가 아닌 경우 발생
     */
    public KeySpec engineGetKeySpec(Key key, Class keySpec)
            throws SGCryptoException {
        // The keySpec class argument is ignored, and the result is always an NPKIPrivateKeySpec.
        if (key instanceof NPKIPrivateKey) {
            NPKIPrivateKey priv = (NPKIPrivateKey) key;
            return new NPKIPrivateKeySpec(priv.getUseType(), priv.getEncoded(),
                    priv.getPassword());
        } else {
            throw new SGCryptoException("not PrivateKeyImpl: " + key.toString());
        }
    }

    /**
     * 키스펙으로부터 개인키를 생성한다.<br><br>
     *
     * @param keySpec 개인키 스펙
     * @return 개인키 정보를 포함하고 있는 개인키 객체
     * @throws SGCryptoException 개인키 복호화가 실패한 경우 발생
     */
    public SGPrivateKey engineGeneratePrivate(PrivateKeySpec keySpec)
            throws SGCryptoException {
        // The key is decrypted in the constructor, so a wrong password fails here rather than at
        // first use.
        return new NPKIPrivateKey(keySpec.getKeyBytes(), keySpec.getKeyUsage(), keySpec.getPassword());
    }

}
