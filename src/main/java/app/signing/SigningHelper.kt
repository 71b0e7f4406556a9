/*
 * Computes a SHA digest of the app's signing certificate as lowercase hex, and passes it with the
 * package name, API key and target language to a translation service built from a Retrofit client.
 * The hashing step reads signers through the signing-info API on Android P and later, and through
 * the older signatures field before that.
 */
package app.signing

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import java.net.URLEncoder
import java.security.MessageDigest

abstract class SigningHelper {
    interface TranslateCallback
    companion object {
        private fun toHexString(bytes: ByteArray): String {
            // Each byte becomes two zero-padded lowercase hex digits, so 0x0a gives "0a" and a
            // 20-byte SHA-1 digest gives 40 characters.
            return bytes.joinToString(separator = "") { "%02x".format(it) }
        }

        fun computeSignatureHash(context: Context): String {
            // Returned unchanged when no signers are found or any step throws.
            var result = ""
            try {
                // Get the signing information of the application
                @Suppress("DEPRECATION")
                val packageInfo = context.packageManager.getPackageInfo(
                    context.packageName,
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES
                )

                // Get the signing certificates
                val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // If signingInfo is null, no hash is computed.
                    packageInfo.signingInfo?.apkContentsSigners
                } else {
                    @Suppress("DEPRECATION")
                    packageInfo.signatures
                }

                // The hash of the last signer is kept
                signatures?.forEach { signature ->
                    val md = MessageDigest.getInstance("SHA")
                    // A new digest is created for each signer, so earlier certificates do not feed
                    // into later hashes.
                    md.update(signature.toByteArray())
                    result = toHexString(md.digest())
                }
            } catch (e: Exception) {
                // The exception is logged and not rethrown, and result keeps whatever value it
                // held.
                LogInstrumentation.e("generateSha", "Error generating SHA hash", e)
            }
            return result
        }

        fun translate(context: Context, message: String, to: String, apiKey: String, translateApiCallback: TranslateCallback) {
            val encodedMessage = URLEncoder.encode(message, "UTF-8")
            val retrofit = RetrofitClient.getApiClient("https://www.googleapis.com/")
            val translateService = retrofit.create(TranslateService::class.java)
            // The signature hash is computed again on every call, and the message is passed as
            // given.
            translateService.getTranslateResult(message, apiKey, to, context.packageName, computeSignatureHash(context))

        }
    }
}
