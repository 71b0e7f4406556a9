/*
 * Renders a nugget's HTML notes into a TextView, drawing mention tags as bold colored text and
 * optionally routing link taps. When the nugget has hotwords, render fetches their values,
 * substitutes {key} placeholders and sets the text. Otherwise it collects group mention ids, asks
 * Helper whether the user belongs to each, stores the answers in the shared groupPresence map and
 * only then sets the text, since setNotesText reads that map when spans draw.
 */
package app.feed

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.text.Html
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.redirect.NuggetRedirector
import com.renrirel.knownuggetssdk.ColorIds
import com.renrirel.knownuggetssdk.Helper
import com.renrirel.knownuggetssdk.customViews.UrlLinkMovementMethod
import com.renrirel.knownuggetssdk.modelClasses.HotwordCollection
import com.renrirel.knownuggetssdk.modelClasses.Nugget
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import bolts.Task
import java.util.regex.Matcher
import java.util.regex.Pattern

object NotesRenderer {

    /**
     * Maps a group id to whether the current user is in that group; ids never looked up are absent
     * and draw in the non-member color. Entries persist across renders.
     */
    val groupPresence = mutableMapOf<String, Boolean>()


    private fun extractGroupIds(notes: String): Set<String> {
        // Group 1 is the id; only tags with id before type and a type of exactly group match, and
        // duplicate ids collapse in the set.
        val pattern = Pattern.compile("<mention\\s+id=\"([^\"]+)\"\\s+type=\"group\">(@[^<]+)</mention>")
        val matcher = pattern.matcher(notes)
        val groupIds = mutableSetOf<String>()
        while (matcher.find()) {
            groupIds.add(matcher.group(1))
        }
        return groupIds
    }
    private fun checkGroupPresence(context: Context, groupIds: Set<String>, onComplete: () -> Unit) {
        // One lookup per group; a failed lookup or a non-Boolean result is stored as false.
        val presTasks = groupIds.map { groupId ->
            Helper.userPresentInGroup(context, groupId).continueWith { t ->
                groupPresence[groupId] = (t.getResult() as? Boolean) ?: false
            }
        }
        // onComplete runs once every lookup has finished, whether or not any of them failed.
        Task.whenAll(presTasks).continueWith { onComplete() }
    }



    private fun enableLinkClicks(tvNotes: TextView, context: Context) {
        val movementMethod = UrlLinkMovementMethod
        tvNotes.movementMethod = movementMethod
        // The movement method is a shared object, so this listener replaces the one set by any
        // earlier render.
        movementMethod.setOnUrlClickListener(object : UrlLinkMovementMethod.OnUrlClickListener {
            override fun onUrlClicked(url: String) {
                handleLink(url, context, tvNotes)
            }
        })

    }

    private fun handleLink(url: String, context: Context, tvNotes: TextView) {
        // try to process the notes url
        //otherwise just open the url directly
        val handled = NuggetRedirector(context, tvNotes).processNotes(url, true)
        // When the redirector does not take the URL, it is opened as a plain view intent; any
        // exception, such as no app to handle it, is dropped.
        if (!handled) {
            try {
                val urlLink = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                context.startActivity(urlLink)
            } catch (ignore: Exception) {
            }
        }
    }

    fun render(
        nugget: Nugget,
        tvNotes: TextView,
        context: Context,
        isLinkClickable: Boolean
    ) {
        LogInstrumentation.d("NotesDataUtils", "Notes: " + nugget.notes)
        var notes = ""
        try {
            notes = nugget.notes
            // Strikethrough tags become <strike>, which Html.fromHtml renders; if reading the
            // notes throws, notes stays empty.
            notes = notes.replace("<del>", "<strike>").replace("</del>", "</strike>")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // With hotwords present, group presence is not looked up, so group mentions use whatever
        // groupPresence already holds.
        if (nugget.hotwords.isNotEmpty()) {
            Helper.getHotWords(context, nugget.key).continueWith { task ->
                val hotwordCollection =
                    task.getResult() as? HotwordCollection
                if (hotwordCollection == null) {
                    setNotesText(notes, tvNotes)
                    return@continueWith null
                }
                val tasks =
                    HashMap<String, String>()
                for (key in nugget.hotwords) {
                    tasks[key] = hotwordCollection.getValueByKey(key)
                }

                val pn =
                    Pattern.compile("\\{([^\\}]+)\\}") //Pattern to get data placeholder inside notes denoted by "{ }"
                val mtchs: Matcher = pn.matcher(nugget.notes)
                // placeholders are resolved on the raw notes of the nugget
                var hotwordNotes: String? = nugget.notes

                // Each {key} whose key is a listed hotword is replaced by its value: notes "Hi
                // {name}" with hotword name valued Ana become "Hi Ana"; placeholders that are not
                // listed stay as written.
                while (mtchs.find()) {
                    val dataKey = mtchs.group(1)
                    if (tasks.containsKey(dataKey)) {
                        val placeholderKey = mtchs.group().replace("{", "").replace("}", "")
                        hotwordNotes = hotwordNotes!!.replace(mtchs.group(), tasks[placeholderKey]!!)
                    }
                }
                setNotesText(hotwordNotes!!, tvNotes)
                null
            }
        }

        else {
            val groupIds = extractGroupIds(notes)
            if (groupIds.isNotEmpty()) {
                checkGroupPresence(context, groupIds) { setNotesText(notes, tvNotes) }
            } else {
                setNotesText(notes, tvNotes)
            }
        }
        // Link handling is attached right away, while the text itself may be set later by an async
        // callback.
        if (isLinkClickable) {
            enableLinkClicks(tvNotes, context)
        }
    }

    fun setNotesText(text: String, tvNotes: TextView) {
        // fromHtml drops the unknown mention tags but keeps their inner text, so each @name
        // appears in the plain string.
        val spanned = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY, null, null)
        val spannable = SpannableStringBuilder(spanned)
        val pattern = Pattern.compile("<mention\\s+id=\"([^\"]+)\"\\s+type=\"([^\"]+)\">(@[^<]+)</mention>")
        val matcher = pattern.matcher(text)
        var offset = 0
        val spannedNotes = spanned.toString()
        // Each mention's visible text is searched from the end of the previous match, so a
        // repeated @name maps to successive occurrences; a mention that is not found is skipped
        // and leaves offset unchanged.
        while (matcher.find()) {
            val id = matcher.group(1)
            val type = matcher.group(2)
            val mentionText = matcher.group(3)
            val start = spannedNotes.indexOf(mentionText!!, offset)
            if (start < 0) continue
            val end = start + mentionText.length
            offset = end
            spannable.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {}
                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.isUnderlineText = false
                    // Color is picked at draw time: a mention of the current user, or of a group
                    // the user belongs to, uses colorUpperM; other users and groups use
                    // colorUpperP, and any other type is black.
                    val color = if (type == "user") {
                        if (id == Helper.getUserUid()) ContextCompat.getColor(tvNotes.context, ColorIds.colorUpperM) else ContextCompat.getColor(tvNotes.context, ColorIds.colorUpperP)
                    } else if (type == "group") {
                        if (groupPresence[id] == true) ContextCompat.getColor(tvNotes.context, ColorIds.colorUpperM) else ContextCompat.getColor(tvNotes.context, ColorIds.colorUpperP)
                    } else Color.BLACK
                    ds.color = color
                    ds.typeface = Typeface.DEFAULT_BOLD
                }
            }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        tvNotes.text = spannable
    }
}
