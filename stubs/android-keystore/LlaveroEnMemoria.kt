/*
 * Stand-in for the phone's "AndroidKeyStore" provider, which Robolectric lacks: AES keys kept in
 * memory under their alias, enough for MasterKey and EncryptedSharedPreferences (the app's
 * SessionManager, AlmacenCopiaPrefs and AlmacenColaPrefs). Compiled with the tests.
 */
package stubs.keystore

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class LlaveroEnMemoria : Provider("AndroidKeyStore", 1.0, "llavero en memoria") {
    init {
        put("KeyStore.AndroidKeyStore", Almacen::class.java.name)
        put("KeyGenerator.AES", Generador::class.java.name)
    }

    class Almacen : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = llaves[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date = Date()
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            llaves[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = error("no")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = error("no")
        override fun engineDeleteEntry(alias: String) { llaves.remove(alias) }
        override fun engineAliases() = Collections.enumeration(llaves.keys)
        override fun engineContainsAlias(alias: String) = alias in llaves
        override fun engineSize() = llaves.size
        override fun engineIsKeyEntry(alias: String) = alias in llaves
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    class Generador : KeyGeneratorSpi() {
        private var alias = ""
        override fun engineInit(random: SecureRandom?) {}
        override fun engineInit(keysize: Int, random: SecureRandom?) {}
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            alias = (params as KeyGenParameterSpec).keystoreAlias
        }
        /**
         * Always makes a 256-bit key, ignoring the spec's key size, purposes and modes, and its
         * bytes stay readable; the real AndroidKeyStore honours the spec and never exposes key
         * material.
         */
        override fun engineGenerateKey(): SecretKey =
            SecretKeySpec(ByteArray(32).also { SecureRandom().nextBytes(it) }, "AES").also { llaves[alias] = it }
    }

    companion object {
        /**
         * Keys last only as long as this process, unlike the device keystore, which keeps them
         * across restarts.
         */
        private val llaves = mutableMapOf<String, SecretKey>()

        fun instalar() {
            Security.removeProvider("AndroidKeyStore")
            Security.addProvider(LlaveroEnMemoria())
        }
    }
}
