package ir.galsalix.app.device

import android.util.Base64
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.device.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
class DeviceKeyManagerTest {

    @Test
    fun keyPairIsReusedAndSignsTheLiteralChallenge() {
        AndroidKeyStoreStandIn.install()
        val manager = DeviceKeyManager()
        val pem = manager.ensureKeyPair()
        assertEquals(pem, manager.ensureKeyPair())

        val challenge = "c2VydmVyLWNoYWxsZW5nZQ=="
        val der = Base64.decode(pem.lines().filterNot { it.startsWith("-----") }.joinToString(""), Base64.DEFAULT)
        val verifier = Signature.getInstance("SHA256withECDSA")
        verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(der)))
        verifier.update(challenge.toByteArray(Charsets.UTF_8))
        assertTrue(verifier.verify(Base64.decode(manager.signChallenge(challenge), Base64.DEFAULT)))
    }
}
