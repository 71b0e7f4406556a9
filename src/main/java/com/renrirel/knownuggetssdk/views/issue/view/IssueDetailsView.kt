/*
 * Renders one scrolling column. The fixed fields come from an IssueDetailsModel and the member
 * rows from the view model's state. Each keystroke in the search field is sent to the view model,
 * and its next Loaded state supplies the filtered rows.
 */
package com.renrirel.knownuggetssdk.views.issue.view

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.renrirel.knownuggetssdk.R
import com.renrirel.knownuggetssdk.views.issue.model.IssueDetailsModel
import com.renrirel.knownuggetssdk.views.issue.viewmodel.IssueDetailsViewModel

/** The Compose header of IssueDetailsViewActivity: the incident's fields and its searchable member list. */
class IssueDetailsView {

    @Composable
    fun HeaderView(context: Context, issueModel: IssueDetailsModel, viewModel: IssueDetailsViewModel) {
        val state by viewModel.uiState.collectAsState()
        // Only a Loaded state shows members; any other state shows none.
        val members = (state as? IssueDetailsViewModel.IssueDetailsUIState.Loaded)?.data?.filteredList ?: emptyList()
        // The search text survives recomposition through remember but is not kept when the
        // activity is recreated.
        val search = remember { mutableStateOf("") }
        // parseColor throws for an empty or malformed string, including the model's empty default;
        // Unspecified then lets Text use its default colour.
        val severityColor = try {
            Color(android.graphics.Color.parseColor(issueModel.severityColor))
        } catch (e: Exception) {
            Color.Unspecified
        }
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp).verticalScroll(rememberScrollState())) {
            Text(text = issueModel.issueTitle)
            Text(text = "#" + issueModel.id)
            // Only two states are shown: completed when isIssueCompleted is true, open otherwise.
            Text(text = context.getString(if (issueModel.isIssueCompleted) R.string.completed else R.string.statusOpen))
            Text(text = issueModel.issueSeverity, color = severityColor)
            Text(text = issueModel.issueType)
            Text(text = issueModel.issueLocation)
            Text(text = issueModel.issueReportedOn)
            Text(text = issueModel.issueDescription)
            OutlinedTextField(
                value = search.value,
                onValueChange = {
                    search.value = it
                    viewModel.filterIssueMember(it)
                },
                modifier = Modifier.fillMaxWidth()
            )
            for (member in members) {
                Text(text = member.firstName + " " + member.lastName)
                // A null designation shows as an empty line.
                Text(text = member.designation ?: "")
            }
        }
    }
}
