/*
 * Defines the signature-check contract that Ed25519 implements, so callers can substitute another
 * verifier.
 */
package club.calvavel.android.update

interface Ed25519Verifier {
    fun verify(publicKey: ByteArray, message: ByteArray, signature: ByteArray): Boolean
}
