/*
 * ahverify stand-in: a small C replacement for the Ed25519 verifier library (libahverify.so), for
 * running the app under Robolectric on the machine's own CPU. It serves Ed25519.kt's two JNI entry
 * points and hands the actual check to OpenSSL's libcrypto (EVP_PKEY_ED25519):
 *   nativeVerify(key, msg, sig) -> 1 valid, 0 mismatch, negative when it can't check
 *     (-1 a missing argument, -2 key not 32 bytes, -3 signature not 64 bytes, -4 OpenSSL failure);
 *   nativeLibraryVersion() -> "ahverify stand-in (OpenSSL x.y.z ...)".
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <openssl/crypto.h>
#include <openssl/err.h>
#include <openssl/evp.h>

static jbyte *bytes(JNIEnv *env, jbyteArray a, jsize *n) {
  *n = (*env)->GetArrayLength(env, a);
  jbyte *b = malloc(*n ? *n : 1);
  if (b && *n) (*env)->GetByteArrayRegion(env, a, 0, *n, b);
  return b;
}

JNIEXPORT jint JNICALL Java_club_calvavel_android_update_Ed25519_nativeVerify(JNIEnv *env, jclass c,
    jbyteArray jkey, jbyteArray jmsg, jbyteArray jsig) {
  (void)c;
  if (!jkey || !jmsg || !jsig) return -1;
  if ((*env)->GetArrayLength(env, jkey) != 32) return -2;
  if ((*env)->GetArrayLength(env, jsig) != 64) return -3;
  jsize kn, mn, sn;
  jbyte *key = bytes(env, jkey, &kn), *msg = bytes(env, jmsg, &mn), *sig = bytes(env, jsig, &sn);
  int result = -4;
  EVP_PKEY *pkey = key ? EVP_PKEY_new_raw_public_key(EVP_PKEY_ED25519, NULL, (const unsigned char *)key, kn) : NULL;
  EVP_MD_CTX *ctx = EVP_MD_CTX_new();
  if (pkey && ctx && msg && sig && EVP_DigestVerifyInit(ctx, NULL, NULL, NULL, pkey) == 1) {
    int r = EVP_DigestVerify(ctx, (const unsigned char *)sig, sn, (const unsigned char *)msg, mn);
    result = r == 1 ? 1 : r == 0 ? 0 : -4;   /* OpenSSL 3 answers 0 for a well-formed mismatch */
  }
  ERR_clear_error();                         /* leave no errors queued for other OpenSSL users */
  EVP_MD_CTX_free(ctx);
  EVP_PKEY_free(pkey);
  free(key); free(msg); free(sig);
  return result;
}

JNIEXPORT jstring JNICALL Java_club_calvavel_android_update_Ed25519_nativeLibraryVersion(JNIEnv *env, jclass c) {
  (void)c;
  char v[200];
  snprintf(v, sizeof v, "ahverify stand-in (%s)", OpenSSL_version(OPENSSL_VERSION));
  return (*env)->NewStringUTF(env, v);
}
