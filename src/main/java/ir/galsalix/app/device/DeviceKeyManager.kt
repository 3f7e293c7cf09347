/*
 * Keeps one EC signing key under a fixed alias in the Android Keystore, creates it on demand, and
 * exports its public half as PEM text. ensureKeyPair must succeed before signChallenge, which
 * loads the same alias. Each method opens its own keystore instance, so no state is held between
 * calls.
 */
package ir.galsalix.app.device

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.Signature
import java.security.interfaces.ECPublicKey

/** Creates/loads the device-bound P-256 keypair in the Android Keystore. */
class DeviceKeyManager {

    private companion object {
        const val ALIAS = "galsalix_device_key"
        const val PROVIDER = "AndroidKeyStore"
    }

    /** Returns the public key PEM; generates the keypair if it doesn't exist yet. */
    fun ensureKeyPair(): String {
        val ks = KeyStore.getInstance(PROVIDER).apply { load(null) }
        // Generation runs only when the alias is absent, so repeated calls keep and return the
        // same key.
        if (!ks.containsAlias(ALIAS)) {
            val kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, PROVIDER)
            kpg.initialize(
                KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN)
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .setAlgorithmParameterSpec(java.security.spec.ECGenParameterSpec("secp256r1"))
                    .setUserAuthenticationRequired(false)
                    .build()
            )
            kpg.generateKeyPair()
        }
        return exportPublicKeyPem()
    }

    /** Signs the base64 challenge's UTF-8 bytes with ECDSA(SHA-256); returns base64. */
    fun signChallenge(challengeBase64: String): String {
        val ks = KeyStore.getInstance(PROVIDER).apply { load(null) }
        // getEntry yields null when the alias is missing, and the cast then throws, so
        // ensureKeyPair must run first.
        val priv = (ks.getEntry(ALIAS, null) as KeyStore.PrivateKeyEntry).privateKey
        val sig = Signature.getInstance("SHA256withECDSA")
        sig.initSign(priv)
        sig.update(challengeBase64.toByteArray(Charsets.UTF_8)) // sign the LITERAL base64 bytes
        return Base64.encodeToString(sig.sign(), Base64.NO_WRAP)
    }

    private fun exportPublicKeyPem(): String {
        val ks = KeyStore.getInstance(PROVIDER).apply { load(null) }
        // The public key comes from the certificate the keystore holds for the alias.
        val cert = ks.getCertificate(ALIAS) ?: error("device key missing")
        val pub = cert.publicKey as ECPublicKey
        val der = Base64.encodeToString(pub.encoded, Base64.NO_WRAP)
        return buildString {
            append("-----BEGIN PUBLIC KEY-----\n")
            // The DER base64 is split into 64-character lines; a 91-byte P-256 key gives 124
            // characters, so the lines hold 64 and 60.
            der.chunked(64).forEach { append(it).append('\n') }
            append("-----END PUBLIC KEY-----")
        }
    }
}
