/*
 * Builds a fresh Cipher on every call, so calls share no cipher state. The fixed key and counter
 * make every call start the key stream at the same point, which is what lets one transform undo
 * another.
 */
package ads.util

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES in counter mode under the protocol's fixed key and counter. The key stream is XORed into the
 * data, so one transform encrypts plain bytes and the same transform decrypts them again.
 */
object Encryptor {
    private val key = SecretKeySpec("hawker-protocol!".toByteArray(Charsets.US_ASCII), "AES")
    private val counter = IvParameterSpec(ByteArray(16))

    fun transform(data: ByteArray): ByteArray =
        Cipher.getInstance("AES/CTR/NoPadding").run {
            init(Cipher.ENCRYPT_MODE, key, counter)
            doFinal(data)
        }
}
