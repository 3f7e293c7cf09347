/*
 * Indexes CA certificates by subject name; findIssuer looks up candidates under a certificate's
 * issuer name and returns the first whose public key verifies its signature, or null. Equality and
 * hash code depend only on that index.
 */
package app.pinning

import java.security.cert.X509Certificate
import javax.security.auth.x500.X500Principal

class CaCertificateIndex(vararg caCerts: X509Certificate) : IssuerLookup {
    val issuersByPrincipal = mutableMapOf<X500Principal, MutableSet<X509Certificate>>()

    init {
        for (caCert in caCerts) {
            val subject = caCert.subjectX500Principal
            issuersByPrincipal.getOrPut(subject) { mutableSetOf() }.add(caCert)
        }
    }

    override fun findIssuer(certificate: X509Certificate): X509Certificate? {
        val issuerPrincipal = certificate.issuerX500Principal
        val candidates = issuersByPrincipal[issuerPrincipal] ?: return null

        return candidates.firstOrNull { candidate ->
            try {
                certificate.verify(candidate.publicKey)
                true
            } catch (_: Exception) {
                false
            }
        }
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is CaCertificateIndex) return false

        return other.issuersByPrincipal == issuersByPrincipal
    }

    override fun hashCode(): Int = issuersByPrincipal.hashCode()
}
