/*
 * Asks the SDK singleton on every call, so a changed setting shows at once.
 */
package settings

import com.renrirel.knownuggetssdk.KnowNuggetsSDK

/**
 * Whether content may be saved for offline use: the SDK's savingOfflineAllowed setting.
 */
object OfflineSettings {
    fun isEnabled(): Boolean = KnowNuggetsSDK.getInstance().isSavingOfflineAllowed
}
