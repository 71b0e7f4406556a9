package com.renrirel.knownuggetssdk.views.forms.formSearchResponseDetail

import forms.adapters.EditedFormsAdapter
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.internal.LinkedTreeMap
import com.renrirel.knownuggetssdk.R
import com.renrirel.knownuggetssdk.modelClasses.DraftForm

class FormSearchResponseDetailVH(itemView: View, listener: EditedFormsAdapter.DraftFormListener?) :
        RecyclerView.ViewHolder(itemView) {

    val tvMatches: TextView = itemView.findViewById(R.id.tv_matches)

    fun setMatches(matches: Any, draftForm: DraftForm?, listener: EditedFormsAdapter.DraftFormListener?) {
        val builder = SpannableStringBuilder()
        val text = extractText(matches)
        // A match without a string "h" entry yields null and is shown as empty text; other match
        // types give an empty string.
        val formatedString =
                SpannableStringBuilder(HtmlCompat.fromHtml(text ?: "", HtmlCompat.FROM_HTML_MODE_COMPACT))
        builder.append(formatedString, 0, formatedString.length)
        tvMatches.setText(builder, TextView.BufferType.SPANNABLE)
        // LinkMovementMethod makes links from the HTML clickable inside the text view.
        tvMatches.movementMethod = LinkMovementMethod.getInstance()
        tvMatches.setOnClickListener {
            // The clicked match is stored on the shared draft object, so the last click overwrites
            // earlier ones.
            draftForm?.selectedMatch = matches
            listener?.onEditFormClicked(draftForm)
        }
    }

    // Reads the "h" entry of a match map; other match types give an empty string
    private fun extractText(match: Any?): String? {
        var text: String? = ""
        // Matches parsed by Gson arrive as LinkedTreeMap rather than HashMap, so both are checked.
        if (match is HashMap<*, *>) {
            text = match["h"] as String?
        } else if (match is LinkedTreeMap<*, *>) {
            text = match["h"] as String?
        }
        return text
    }

}
