package app.pinning

import java.security.cert.X509Certificate

/** Finds the CA certificate that issued and signed a certificate. */
interface IssuerLookup {
    fun findIssuer(certificate: X509Certificate): X509Certificate?
}
