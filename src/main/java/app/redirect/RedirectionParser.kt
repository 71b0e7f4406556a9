/*
 * Finds a deep link in notes text and reports its id and type to a listener instead of launching
 * anything. redirectFromNotes builds the prefix from the current org id and extracts the link in
 * two passes. parseRedirect then reads the type and id from the path segments after the org id and
 * calls the listener with them and the link. getLaunchLabel supplies matching button text, leaving
 * display and launch to the caller.
 */
package app.redirect

import android.content.Context
import com.renrirel.knownuggetssdk.utils.DataUtils

object RedirectionParser {
    interface RedirectionListener {
        /**
         * Receives the cleaned id, the raw type segment and the extracted link.
         */
        fun onRedirectionFound(id: String, type: String, url: String)
    }

    fun redirectFromNotes(context: Context, notes: String, redirectionCallback: RedirectionListener): Boolean {
        val orgId = DataUtils.getCurrentScoobyOrgId(context)
        val deepLinkPref = "dl/".plus(orgId)
        if (containsDeepLink(notes, deepLinkPref)) {
            extractDeepLinkParam(notes, deepLinkPref)?.run {
                parseRedirect(this, orgId!!, redirectionCallback)
            }
            // True whenever the prefix appears, including when the path is too short and the
            // listener is never called.
            return true
        }
        return false
    }

    // The link path holds the nugget type and then the nugget id right after the org id
    private fun parseRedirect(url: String, orgId: String, redirectionCallback: RedirectionListener) {
        if (orgId.isNotEmpty()) {
            val deepLinkPathDetails = url.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val orgIdIndex = deepLinkPathDetails.indexOfLast { it.equals(orgId) }
            // For dl/o1/form/f-9 the org id is at index 1 and the size is 4, so index 3 exists and
            // id f-9 with type form is reported; dl/o1/form stops here.
            if (orgIdIndex + 2 >= deepLinkPathDetails.size) return
            val nuggetId = deepLinkPathDetails.get(orgIdIndex + 2).replace("[^\\w-]+".toRegex(), "").trim { it <= ' ' }
            val nuggetType = deepLinkPathDetails.get(orgIdIndex + 1)
            redirectionCallback.onRedirectionFound(nuggetId, nuggetType, url)
        }
    }

    private fun containsDeepLink(url: String, deepLinkPref: String): Boolean {
        return url.contains(deepLinkPref)
    }

    private fun extractDeepLinkParam(url: String, deepLinkPref: String): String? {
        // The first pass takes the space-separated word with the prefix and the second takes the
        // quote-separated piece within it. Surrounding quotes, and punctuation outside them, fall
        // away.
        val deepLink = findToken(url, deepLinkPref, " ")
        return deepLink?.let { findToken(it, deepLinkPref, "\"") }
    }

    // Returns the first token that contains the given text, or "" when none does
    private fun findToken(url: String, deepLinkPref: String, splitter: String): String? {
        for (item in url.split(splitter.toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()) {
            if (item.contains(deepLinkPref)) {
                return item
            }
        }
        return ""
    }

    fun getLaunchLabel(nuggetType: String): String {
        // course and courses share a label; unknown types get the generic one.
        return when (nuggetType) {
            "form" -> "Launch Form"
            "guides" -> "Launch Guide"
            "course" -> "Launch Course"
            "courses" -> "Launch Course"
            "training" -> "Launch Training"
            else -> "Launch Content"
        }
    }
}
