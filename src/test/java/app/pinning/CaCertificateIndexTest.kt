/*
 * Checks that CaCertificateIndex.findIssuer returns the CA whose public key verifies a
 * certificate's signature, and not merely a CA whose subject matches the issuer name. der() and
 * cert() build certificates as raw DER, which lets two CAs share one subject while holding
 * different keys.
 */
package app.pinning

import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.security.auth.x500.X500Principal

class CaCertificateIndexTest {
    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    /**
     * Builds a DER TLV: the tag, then the length, then the concatenated parts. Lengths under 128
     * take one byte; under 256 they take 0x81 and one byte; larger ones take 0x82 and two bytes.
     * For example, a 200-byte body gets the length bytes 0x81 0xC8. Bodies over 65535 bytes are
     * not covered.
     */
    private fun der(tag: Int, vararg parts: ByteArray): ByteArray {
        val body = parts.fold(ByteArray(0)) { all, part -> all + part }
        val n = body.size
        val length = if (n < 128) bytes(n) else if (n < 256) bytes(0x81, n) else bytes(0x82, n shr 8, n and 0xff)
        return bytes(tag) + length + body
    }

    /** A minimal X.509 v1 certificate signed with ECDSA/SHA-256. */
    private fun cert(subject: String, issuer: String, key: PublicKey, signer: PrivateKey): X509Certificate {
        // The same algorithm sequence goes into both the signed part and the outer certificate.
        val algorithm = der(0x30, bytes(6, 8, 0x2a, 0x86, 0x48, 0xce, 0x3d, 4, 3, 2))
        val time = der(0x17, "250101000000Z".toByteArray())
        // The to-be-signed part has no version field, so the certificate is v1. It holds serial 1,
        // the algorithm, the issuer, a validity whose start and end are the same time, the subject
        // and the encoded public key.
        val tbs = der(
            0x30, der(2, bytes(1)), algorithm, X500Principal(issuer).encoded, der(0x30, time, time),
            X500Principal(subject).encoded, key.encoded
        )
        val signature = Signature.getInstance("SHA256withECDSA").run { initSign(signer); update(tbs); sign() }
        // The signature is wrapped in a BIT STRING, whose first byte, 0, gives the count of unused
        // bits.
        val encoded = der(0x30, tbs, algorithm, der(3, bytes(0), signature))
        return CertificateFactory.getInstance("X.509").generateCertificate(encoded.inputStream()) as X509Certificate
    }

    private fun keys(): KeyPair = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()

    @Test
    fun picksTheCaWhoseKeyVerifiesTheSignature() {
        val (oldKey, newKey, leafKey) = List(3) { keys() }
        val oldCa = cert("CN=Shop CA", "CN=Shop CA", oldKey.public, oldKey.private)
        val newCa = cert("CN=Shop CA", "CN=Shop CA", newKey.public, newKey.private)
        // The leaf names the issuer that both CAs carry as their subject but is signed with
        // newKey, so matching names alone cannot tell the two CAs apart.
        val leaf = cert("CN=127.0.0.1", "CN=Shop CA", leafKey.public, newKey.private)

        assertSame(newCa, CaCertificateIndex(oldCa, newCa).findIssuer(leaf))
        // With only the old CA present, its name matches but its key does not verify the leaf, so
        // findIssuer returns null.
        assertNull(CaCertificateIndex(oldCa).findIssuer(leaf))
        // Here newCa's key would verify the signature, but the issuer name differs from newCa's
        // subject, so findIssuer still returns null.
        assertNull(CaCertificateIndex(newCa).findIssuer(cert("CN=x", "CN=Other CA", leafKey.public, newKey.private)))
    }
}
