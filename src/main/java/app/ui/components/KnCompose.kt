/*
 * Provides reusable Compose pieces: a text block that collapses to a set number of lines and
 * expands on tap, a text with a bold suffix, and a rounded button colored from a resource. The
 * expandable text keeps three remembered states: an expanded flag, an overflow flag and a
 * character offset. The layout callback fills in the last two once the collapsed text overflows.
 * The next composition then rebuilds the string, cut at that offset with a styled expand label, or
 * whole with a collapse label. Taps are enabled only after overflow is seen, and they flip the
 * expanded flag, which lifts the line limit.
 */
package app.ui.components

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrirel.knownuggetssdk.R

/**
 * Holds only companion members, so callers reach them as KnCompose.ExpandableText,
 * KnCompose.styledText and KnCompose.button.
 */
abstract class KnCompose {
    companion object {

        // Records where the last allowed line ends once the collapsed text overflows.
        private fun onTextLayout(
            maxLines: Int,
            displayExpanded: MutableState<Boolean>,
            isOverflowing: MutableState<Boolean>,
            lineCount: MutableState<Int>,
            it: TextLayoutResult
        ) {
            // Layouts made while expanded are ignored, so the overflow flag and offset keep the
            // values measured under the line limit.
            if (!isExpanded(displayExpanded)) {
                if (it.hasVisualOverflow) {
                    setOverflowing(isOverflowing, true)
                    setLineCount(lineCount, it.getLineEnd(maxLines - 1))
                }
            }
        }

        private fun setLineCount(lineCount:  MutableState<Int>, value: Int) {
            lineCount.value = value
        }

        private fun setOverflowing(isOverflowing: MutableState<Boolean>, boolean: Boolean) {
            isOverflowing.value = boolean
        }

        private fun isOverflowing(isOverflowing: MutableState<Boolean>): Boolean {
            return isOverflowing.value
        }

        private fun getLineCount(lineCount: MutableState<Int>): Int {
            return lineCount.value
        }

        private fun setExpanded(displayExpanded: MutableState<Boolean>, boolean: Boolean) {
            displayExpanded.value = boolean
        }

        /**
         * Reads the current flag and writes its opposite, so each tap alternates between collapsed
         * and expanded.
         */
        private fun toggleExpanded(displayExpanded: MutableState<Boolean>) {
            setExpanded(displayExpanded, !isExpanded(displayExpanded))
        }

        private fun isExpanded(displayExpanded: MutableState<Boolean>): Boolean {
            return displayExpanded.value
        }
        
        @Composable
        fun ExpandableText(
            modifier: Modifier = Modifier,
            textModifier: Modifier = Modifier,
            style: TextStyle = LocalTextStyle.current,
            fontStyle: FontStyle? = null,
            text: String,
            maxLines: Int = 3,
            expandText: String = "... Show More",
            expandStyle: SpanStyle = SpanStyle(
                fontWeight = FontWeight.SemiBold,
                fontFamily = FontFamily(Font(R.font.expand_text_font)),
            ),
            collapseText: String = " Show Less",
            collapseStyle: SpanStyle = expandStyle,
            textAlign: TextAlign? = null,
        ) {
            // All three states are remembered per call site and text, so they reset if this
            // composable leaves the composition or is given a new text.
            val displayExpanded = remember(text) { mutableStateOf(false) }
            val isOverflowing = remember(text) { mutableStateOf(false) }
            // Stays 0 until the first overflowing layout; it is only read once the overflow flag
            // is true, by which point it has been set.
            val lineCount = remember(text) { mutableStateOf(0) }

            // clickable comes before the caller's modifier, so the tap area also covers any
            // padding that modifier adds.
            Box(
                modifier = Modifier
                    .clickable(
                        enabled = isOverflowing(isOverflowing),
                        onClick = {
                            toggleExpanded(displayExpanded)
                        }
                    )
                    .then(modifier),
                contentAlignment = Alignment.CenterStart
            ) {
                val displayText = buildAnnotatedString {
                    if (isOverflowing(isOverflowing)) {
                        if (!isExpanded(displayExpanded)) {
                            // Keep the visible part, leaving room for the expand label.
                            val truncatedText =
                                text.substring(0, getLineCount(lineCount)).let { remainingText ->
                                    remainingText.dropLast(expandText.length)
                                        .trimEnd { it.isWhitespace() || it == '.' }
                                }

                            // With a line end offset of 120 and the default 13-character expand
                            // label, 107 characters remain before trailing whitespace and dots are
                            // trimmed, and then the label is appended in expandStyle.
                            append(truncatedText)
                            withStyle(expandStyle) {
                                append(expandText)
                            }
                        } else {
                            // When expanded, the full text is shown with the collapse label after
                            // it, and the unlimited line count lets all of it display.
                            append(text)
                            withStyle(collapseStyle) {
                                append(collapseText)
                            }
                        }
                    } else {
                        // The first layout always takes this branch, because overflow is not known
                        // yet; if the text fits within maxLines, it stays here with no label.
                        append(text)
                    }
                }

                // Int.MAX_VALUE removes the limit when expanded, and animateContentSize on the
                // Text animates the resulting height change.
                val maxLinesExpanded = if (isExpanded(displayExpanded)) Int.MAX_VALUE else maxLines

                // Keyed on maxLines and text so the callback is rebuilt with the new limit, and
                // with the state holders that are remembered per text, when either changes.
                val result: (TextLayoutResult) -> Unit = remember(maxLines, text) {
                    { it ->
                        onTextLayout(maxLines, displayExpanded, isOverflowing, lineCount, it)
                    }
                }
                // fillMaxWidth makes line breaks follow the box width, so the measured line end
                // offset matches what is drawn.
                Text(
                    text = displayText,
                    modifier = textModifier
                        .fillMaxWidth()
                        .animateContentSize(),
                    fontStyle = fontStyle,
                    textAlign = textAlign,
                    maxLines = maxLinesExpanded,
                    onTextLayout = result,
                    style = style
                )
            }
        }

        @Composable
        fun styledText(text: String, highlightedAppendedText: String) {
            // The suffix is appended right after the text with no separator, so any spacing must
            // already be in one of the two strings.
            val annotatedString = buildAnnotatedString {
                append(text)

                withStyle(
                    style = SpanStyle(
                        fontWeight = FontWeight.Bold,
                    )
                ) {
                    append(highlightedAppendedText)
                }
            }
            // Both the plain and the bold part share the 18sp size; only the weight differs.
            Text(annotatedString, fontSize = 18.sp)
        }

        @Composable
        fun button(
            text: String,
            modifier: Modifier? = null,
            contentModifier: Modifier? = null,
            onClick: () -> Unit
        ) {
            // Only the container color is overridden; other button colors keep the Material
            // defaults.
            val colors =
                ButtonDefaults.buttonColors(containerColor = colorResource(id = R.color.button_background))
            val shape = RoundedCornerShape(10.dp)

            Button(
                onClick = onClick,
                modifier = modifier ?: Modifier,
                shape = shape,
                colors = colors,
            ) {
                Text(
                    text = text,
                    modifier = contentModifier ?: Modifier.padding(
                        vertical = 6.dp, horizontal = 0.dp
                    ),
                    fontSize = 16.sp,
                )
            }
        }
    }
}
