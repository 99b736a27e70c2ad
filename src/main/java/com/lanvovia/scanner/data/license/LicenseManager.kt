/*
 * Tracks whether the user holds a lifetime Pro license and publishes that status through a
 * StateFlow that the rest of the app reads. At startup, init rebuilds the state from shared
 * preferences. validateAndActivate posts the entered key to the verification endpoint, and on
 * success saveProStatus writes preferences and pushes a new LicenseInfo. Keys with the managed
 * prefix take a two-phase challenge and redeem exchange in which an Android Keystore EC key signs
 * the server challenge, so the activation is tied to this device by a binding hash and a recovery
 * code. canCreateScan reads the current state to gate scan creation against the free limit.
 */
package com.lanvovia.scanner.data.license

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import android.util.Base64
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.spec.ECGenParameterSpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

object LicenseManager {

    private const val VERIFY_ENDPOINT = "https://www.license-host.example/api/verify-license"
    const val WHOP_CHECKOUT_URL = "https://whop.com/checkout/PLAN_ID_PLACEHOLDER/"
    const val PRO_PRICE_USD = "$5.99 USD"

    /** Maximum number of scans allowed without an active Pro license. */
    const val MAX_FREE_SCANS = 3

    private const val PREFS_NAME = "scanmatrix_license_prefs"
    private const val KEY_IS_PRO = "is_pro_lifetime"
    private const val KEY_SAVED_KEY = "activated_license_key"
    private const val KEY_MANAGED_BINDING = "managed_device_binding"
    private const val KEY_ACTIVATION_DATE = "activation_timestamp"
    private const val ANDROID_KEYSTORE = "AndroidKeyStore"
    private const val MANAGED_KEY_ALIAS = "scanmatrix_managed_v2"
    private const val MANAGED_KEY_PREFIX = "MCH1-"

    /**
     * Holds a default LicenseInfo until init runs; afterwards only init and saveProStatus replace
     * the value.
     */
    private val _licenseState = MutableStateFlow(LicenseInfo())
    val licenseState: StateFlow<LicenseInfo> = _licenseState.asStateFlow()

    fun init(context: Context) {
        val prefs = getPrefs(context)
        val managedBinding = prefs.getString(KEY_MANAGED_BINDING, null)
        // A legacy activation keeps a plain boolean, but a managed one counts only if the stored
        // binding equals a hash recomputed from the current Android ID and Keystore public key, so
        // copied preferences on another device or a lost key give false.
        val isPro = if (managedBinding == null) {
            prefs.getBoolean(KEY_IS_PRO, false)
        } else {
            // Any exception from the settings or Keystore lookups becomes false rather than
            // failing startup.
            runCatching {
                val androidId = readAndroidId(context) ?: return@runCatching false
                val publicKey = keyStore().getCertificate(MANAGED_KEY_ALIAS)?.publicKey
                    ?: return@runCatching false
                offlineBinding(androidId, encode(publicKey.encoded)) == managedBinding
            }.getOrDefault(false)
        }
        val savedKey = prefs.getString(KEY_SAVED_KEY, "") ?: ""
        val activationDate = prefs.getLong(KEY_ACTIVATION_DATE, 0L)
        // The recovery code is loaded only for a verified managed activation; a missing or
        // unreadable file yields null.
        val recoveryCode = if (isPro && managedBinding != null) {
            runCatching { recoveryFile(context).readFully().toString(Charsets.UTF_8) }.getOrNull()
        } else {
            null
        }

        _licenseState.value = LicenseInfo(
            isPro = isPro,
            licenseKey = savedKey,
            activationDate = activationDate,
            maxFreeScans = MAX_FREE_SCANS,
            recoveryCode = recoveryCode
        )
    }

    private fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * A blank ID is treated as absent so it can never feed a binding or device hash.
     */
    private fun readAndroidId(context: Context): String? = Settings.Secure.getString(
        context.contentResolver,
        Settings.Secure.ANDROID_ID
    )?.takeIf { it.isNotBlank() }

    /**
     * Produces lowercase hex of the SHA-256 digest, always 64 characters.
     */
    private fun hash(value: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * URL-safe, unwrapped and unpadded, so the same bytes always encode to one JSON-friendly
     * string for hashing and sending.
     */
    private fun encode(bytes: ByteArray): String =
        Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)

    /**
     * A change in either the Android ID or the public key changes this hash, which is how init
     * notices a moved or reset installation.
     */
    private fun offlineBinding(androidId: String, publicKey: String): String =
        hash("scanmatrix-managed-offline-v2|$androidId|$publicKey")

    /**
     * An AndroidKeyStore instance must be loaded with null before it can be queried.
     */
    private fun keyStore(): KeyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }

    /**
     * Returns the Android Keystore EC signing key for managed activation,
     * generating it on first use.
     */
    @Synchronized
    private fun deviceKey(): KeyStore.PrivateKeyEntry {
        val keyStore = keyStore()
        // The @Synchronized lock keeps two concurrent activations from both generating a pair
        // under this alias.
        if (!keyStore.containsAlias(MANAGED_KEY_ALIAS)) {
            val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, ANDROID_KEYSTORE)
            generator.initialize(
                KeyGenParameterSpec.Builder(
                    MANAGED_KEY_ALIAS,
                    KeyProperties.PURPOSE_SIGN
                )
                    .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .build()
            )
            // The new pair is stored in the Keystore under the alias; the returned pair is not
            // kept because the entry is read back below.
            generator.generateKeyPair()
        }
        // The cast assumes the alias holds a private key entry, which is what the generator above
        // creates.
        return keyStore.getEntry(MANAGED_KEY_ALIAS, null) as KeyStore.PrivateKeyEntry
    }

    /**
     * AtomicFile writes to a side file and swaps it in on finishWrite, so init never reads a
     * half-written code.
     */
    private fun recoveryFile(context: Context) =
        AtomicFile(File(context.noBackupFilesDir, "managed-license-recovery"))

    /**
     * The recovery code is sensitive license material, so it is stored only in
     * app-private no-backup storage.
     */
    private fun saveRecoveryCode(context: Context, code: String) {
        val file = recoveryFile(context)
        val stream = file.startWrite()
        try {
            stream.write(code.toByteArray(Charsets.UTF_8))
            file.finishWrite(stream)
        } catch (e: Exception) {
            // failWrite discards the partial data and keeps any previous code; the rethrow reaches
            // validateAndActivate's catch before any preferences change.
            file.failWrite(stream)
            throw e
        }
    }

    /**
     * Performs license verification on a background thread.
     */
    suspend fun validateAndActivate(
        context: Context,
        rawInput: String,
        recoveryInput: String = ""
    ): ValidationResult {
        return withContext(Dispatchers.IO) {
            // A key of only whitespace is rejected here without any network call.
            val key = rawInput.trim()
            if (key.isEmpty()) {
                return@withContext ValidationResult(false, "Please enter your license key.")
            }

            try {
                // The uppercased key is used for the prefix check and storage, while the payload
                // sends the trimmed key as typed.
                val normalizedKey = key.uppercase()
                val payload = JSONObject()
                    .put("licenseKey", key)
                    .put("productId", "scanmatrix")

                // For example "mch1-abc" becomes "MCH1-ABC" and takes the managed path.
                if (normalizedKey.startsWith(MANAGED_KEY_PREFIX)) {
                    return@withContext activateManaged(
                        context = context,
                        key = normalizedKey,
                        recovery = recoveryInput.trim().uppercase(),
                        payload = payload
                    )
                }

                val responseJson = requestVerification(payload)

                if (responseJson.optBoolean("valid")) {
                    // Passing a null binding makes saveProStatus delete any earlier managed
                    // recovery file.
                    saveProStatus(context, normalizedKey, null, null)
                    ValidationResult(true, "License verified! ScanMatrix Pro Lifetime unlocked.")
                } else {
                    invalid(responseJson)
                }
            } catch (e: Exception) {
                // Network errors, JSON parse errors and Keystore failures, including those thrown
                // inside activateManaged, all end here with one generic message.
                ValidationResult(
                    false,
                    "Activation could not be completed. Check your connection and try again."
                )
            }
        }
    }

    internal fun activateManaged(
        context: Context,
        key: String,
        recovery: String,
        payload: JSONObject
    ): ValidationResult {
        val androidId = readAndroidId(context)
            ?: return ValidationResult(
                false,
                "ScanMatrix could not identify this device. Contact support if this continues."
            )
        val keyEntry = deviceKey()
        val publicKey = encode(keyEntry.certificate.publicKey.encoded)
        val isRestore = recovery.isNotEmpty()
        // The code must be "SMR1-" plus exactly 40 uppercase hex characters; the caller has
        // already uppercased it, so lowercase input still matches.
        if (isRestore && !recovery.matches(Regex("^SMR1-[A-F0-9]{40}$"))) {
            return ValidationResult(
                false,
                "Enter the complete recovery code shown when this device was activated."
            )
        }

        // Mixing the key into the device hash gives the same device a different ID for each key.
        payload
            .put("deviceId", hash("scanmatrix-managed-v1|$key|$androidId"))
            .put("publicKey", publicKey)
            .put("recover", isRestore)
            .put("phase", "challenge")

        // Non-2xx replies have their challenge stripped by requestVerification, so they fall
        // through to invalid here.
        val challengeResponse = requestVerification(payload)
        val challenge = challengeResponse.optString("challenge")
        if (challenge.isBlank()) return invalid(challengeResponse)

        // For a first activation the hash is empty, so the signed text ends with a bare separator.
        val recoveryHash = if (isRestore) hash(recovery) else ""
        // Signing with the Keystore private key proves possession of the key whose public half was
        // sent in the challenge phase.
        val proof = java.security.Signature.getInstance("SHA256withECDSA").run {
            initSign(keyEntry.privateKey)
            update("scanmatrix-proof-v2|$challenge|$recoveryHash".toByteArray(Charsets.UTF_8))
            sign()
        }

        // The same payload object is mutated, so the redeem request carries every challenge-phase
        // field plus these.
        payload
            .put("phase", "redeem")
            .put("challenge", challenge)
            .put("deviceProof", encode(proof))
        if (isRestore) payload.put("recoveryCode", recovery)

        val responseJson = requestVerification(payload)
        val newRecoveryCode = responseJson.optString("recoveryCode")
        // All five checks must pass; for example a valid reply with a missing or malformed
        // recovery code is treated as a failure.
        val responseIsValidForQuery =
            responseJson.optBoolean("valid") &&
                responseJson.optString("entitlement") == "lifetime" &&
                responseJson.optString("productId") == "scanmatrix" &&
                responseJson.optString("tier") == "pro" &&
                newRecoveryCode.matches(Regex("^SMR1-[A-F0-9]{40}$"))

        return if (responseIsValidForQuery) {
            // The recovery file is written before preferences, so a failed file write leaves the
            // stored license untouched.
            saveRecoveryCode(context, newRecoveryCode)
            saveProStatus(context, key, offlineBinding(androidId, publicKey), newRecoveryCode)
            ValidationResult(
                true,
                "License verified! ScanMatrix Pro Lifetime unlocked.",
                recoveryCode = newRecoveryCode
            )
        } else {
            invalid(responseJson)
        }
    }

    /**
     * Opens only the licensing endpoint over HTTPS. Redirects are disabled
     * and timeouts are finite so activation cannot hang forever.
     */
    internal fun requestVerification(payload: JSONObject): JSONObject {
        val url = URL(VERIFY_ENDPOINT)
        val conn = url.openConnection() as HttpURLConnection
        return try {
            conn.requestMethod = "POST"
            conn.instanceFollowRedirects = false
            conn.connectTimeout = 10_000
            conn.readTimeout = 10_000
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("Accept", "application/json")

            // Closing the writer flushes and closes the request body before responseCode sends the
            // request and reads the status.
            conn.outputStream.use { os: OutputStream ->
                OutputStreamWriter(os, Charsets.UTF_8).use { writer ->
                    writer.write(payload.toString())
                }
            }

            val responseCode = conn.responseCode
            // Error bodies come from errorStream, which can be null, and that case is handled
            // below as an empty body.
            val stream: InputStream? = if (responseCode in 200..299) {
                conn.inputStream
            } else {
                conn.errorStream
            }

            val responseText: String = stream?.use {
                it.bufferedReader(Charsets.UTF_8).readText()
            } ?: ""

            // An empty body becomes an empty object, so optBoolean("valid") reads false; non-JSON
            // text throws to the caller.
            val responseJson = if (responseText.isNotBlank()) {
                JSONObject(responseText)
            } else {
                JSONObject()
            }
            // This keeps an error response from ever reporting success or supplying a challenge.
            if (responseCode !in 200..299) {
                responseJson.remove("challenge")
                responseJson.put("valid", false)
            }
            responseJson
        } finally {
            // Runs on success and on any exception, so the connection is always released.
            conn.disconnect()
        }
    }

    internal fun invalid(response: JSONObject): ValidationResult {
        // A non-blank server error message is shown as is; otherwise the fixed text is used.
        val error = response.optString("error").ifBlank {
            "Invalid or inactive license key."
        }
        return ValidationResult(false, error)
    }

    internal fun saveProStatus(
        context: Context,
        key: String,
        managedBinding: String?,
        recoveryCode: String?
    ) {
        // If a previous managed binding is replaced by a legacy/direct lifetime
        // entitlement, wipe the superseded recovery material first.
        if (managedBinding == null) recoveryFile(context).delete()
        val ts = System.currentTimeMillis()
        // Only legacy activations keep the key in preferences; managed ones store an empty string.
        val storedLegacyKey = if (managedBinding == null) key else ""
        // KEY_IS_PRO is false for managed activations because init derives their status from the
        // binding; putString with null removes any old binding, and apply writes asynchronously.
        getPrefs(context).edit()
            .putBoolean(KEY_IS_PRO, managedBinding == null)
            .putString(KEY_SAVED_KEY, storedLegacyKey)
            .putString(KEY_MANAGED_BINDING, managedBinding)
            .putLong(KEY_ACTIVATION_DATE, ts)
            .apply()

        // The in-memory state is Pro on both paths, even though the stored boolean differs.
        _licenseState.value = LicenseInfo(
            isPro = true,
            licenseKey = storedLegacyKey,
            activationDate = ts,
            maxFreeScans = MAX_FREE_SCANS,
            recoveryCode = recoveryCode
        )
    }

    /**
     * With a limit of 3, counts 0 to 2 may create a scan and a count of 3 is refused unless Pro.
     */
    fun canCreateScan(currentCount: Int): Boolean {
        if (_licenseState.value.isPro) return true
        return currentCount < MAX_FREE_SCANS
    }

    /**
     * recoveryCode is set only by a successful managed activation.
     */
    data class ValidationResult(
        val valid: Boolean,
        val message: String,
        val recoveryCode: String? = null
    )
}
