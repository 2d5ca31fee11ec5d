package md.munin.app

import java.math.BigInteger
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

// Trusting an update is trusting your own code. The public keys are PINNED here,
// in the APK itself — never fetched from the release, or a compromised release
// could swap the key and sign a malicious build of itself. A bundle is
// trusted only when its ECDSA signature checks out against one of these keys.
object ReleaseSignature {
  // Publisher public keys (ECDSA P-256, base64 X.509 SPKI) for the Munin release
  // signatures — a KEY SET for rotation: a release bundle is trusted when ANY
  // one of these keys signed it.
  val KEYS = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEsnMTYMgdHfGBk6XnMmgE3UcL/R0qsc90UhzCty3OVTRb2ZSnZsNyXelrOEyakuTX8cMeEg3cHuuXn8iWS/kGJQ==,MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEt9MejxNescKggUphm1au3TnDwhdJn/2wJFf7LtUM/S+bN2Tt/wmuR9T45jxOxshTus3ck+6GwwQVd8uAHNIzYQ=="
      .split(',').filter { it.isNotBlank() }

  /// The exact bytes that are signed: four lines, LF-separated, NO trailing
  /// newline. Any change to this construction on either side breaks every
  /// signature.
  fun message(version: String, filename: String, sha256: String): String =
      "munin-release-v1\n$version\n$filename\n${sha256.lowercase()}"

  /// `signature` arrives as base64 over the IEEE-P1363 r||s form. The JCA
  /// wants it DER-wrapped, so re-wrap here.
  fun verify(version: String, filename: String, sha256: String, signature: String): Boolean =
      verify(version, filename, sha256, signature, KEYS)

  // Key-set as a parameter so the tests can prove "any key works" /
  // "an unknown key does not" without baking a third key into the app.
  fun verify(version: String, filename: String, sha256: String,
             signature: String, keys: List<String>): Boolean {
    val raw = try {
      Base64.getDecoder().decode(signature)
    } catch (e: IllegalArgumentException) {
      return false  // corrupt base64 = a failed check, never a crash
    }
    if (raw.size != 64) return false  // P-256 r||s is always 64 bytes
    // any() stops at the first key that verifies. A key that fails to parse only counts as "no"
    // for that key.
    return keys.any { key ->
      try {
        val pub = KeyFactory.getInstance("EC")
            .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(key)))
        // Our OWN structural check (64 bytes) already done; the JCA can still
        // throw deeper in, so catch broadly: ANY failure of ANY key = not
        // verified. A throw must never escape upward.
        val verifier = Signature.getInstance("SHA256withECDSA")
        verifier.initVerify(pub)
        // sha256 is lowercased inside message(), so the hex case sent by the caller does not
        // affect the check.
        verifier.update(message(version, filename, sha256).toByteArray(Charsets.UTF_8))
        verifier.verify(p1363ToDer(raw))  // true under ANY trusted key
      } catch (e: Exception) {
        false  // malformed key, wrong algorithm, bad signature — all "no"
      }
    }
  }

  // Only a STRICTLY greater version may install. Equal is "no change", older is
  // a downgrade — and a downgrade is exactly what a signed-but-old bundle looks
  // like, so the version check is not belt-and-braces, it is the guard. Any
  // non-x.y.z string on either side is refused structurally: the check never
  // compares bytes lexically ("0.10.0" > "0.9.0", "1.02.0" = "1.2.0").
  fun isNewer(candidate: String, current: String): Boolean {
    val a = parse(candidate) ?: return false
    val b = parse(current) ?: return false
    // The first differing component decides. Example: 1.2.10 against 1.2.9 compares 10 > 9, so it
    // is true.
    for (i in 0..2) if (a[i] != b[i]) return a[i] > b[i]
    return false
  }

  private fun parse(v: String): List<Int>? {
    // The pattern is anchored only at the start, so anything after x.y.z is ignored. "1.2.3-beta"
    // parses as 1.2.3 and is not newer than 1.2.3.
    val m = Regex("^v?(\\d+)\\.(\\d+)\\.(\\d+)").find(v.trim()) ?: return null
    return m.groupValues.drop(1).map { it.toInt() }
  }

  // Signature("SHA256withECDSA") wants an ASN.1/DER ECDSA signature, so wrap
  // the raw r and s each as an INTEGER, and both together in one SEQUENCE.
  private fun p1363ToDer(raw: ByteArray): ByteArray {
    fun body(i: ByteArray): ByteArray {
      // A half with its top bit set gains a 0x00 byte and reaches 33 bytes. Leading zero bytes are
      // dropped, so a half can be shorter than 32.
      val n = BigInteger(1, i).toByteArray()  // strips leading zeros, keeps sign pad
      return byteArrayOf(0x02, n.size.toByte()) + n
    }
    val inner = body(raw.copyOfRange(0, 32)) + body(raw.copyOfRange(32, 64))
    // The inner length is at most 2 × (2 + 33) = 70, below 128, so the single-byte short-form DER
    // length always fits.
    return byteArrayOf(0x30, inner.size.toByte()) + inner
  }
}
