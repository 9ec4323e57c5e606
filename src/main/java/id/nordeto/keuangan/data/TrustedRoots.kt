package id.nordeto.keuangan.data

import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import okhttp3.tls.HandshakeCertificates

/**
 * The root certificates this app trusts, bundled with it as PEM (trusted_roots.pem beside this class),
 * so a certificate from a root the device added later is not accepted.
 */
object TrustedRoots {
    val certificates: HandshakeCertificates by lazy {
        val pem = requireNotNull(TrustedRoots::class.java.getResourceAsStream("trusted_roots.pem")) {
            "trusted_roots.pem is missing from the app"
        }
        val roots = pem.use { CertificateFactory.getInstance("X.509").generateCertificates(it) }
        HandshakeCertificates.Builder()
            .apply { roots.forEach { addTrustedCertificate(it as X509Certificate) } }
            .build()
    }
}
