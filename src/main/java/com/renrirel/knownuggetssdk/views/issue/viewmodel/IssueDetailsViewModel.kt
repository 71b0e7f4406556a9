/*
 * Keeps the issue-details screen state as a StateFlow that observers read through uiState.
 * fetchIssueMembers stores the given model and publishes it right away. It then loads the issue's
 * members and looks up each member's user profile, publishing the same model again as each lookup
 * finishes. filterIssueMember needs the model that fetchIssueMembers stores, so it must run after
 * it. Both methods change that one IssueDetailsModel in place and publish a new Loaded wrapper
 * around it.
 */
package com.renrirel.knownuggetssdk.views.issue.viewmodel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.MutableStateFlow
import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.renrirel.knownuggetssdk.Helper
import com.renrirel.knownuggetssdk.modelClasses.IssueFbHelper
import com.renrirel.knownuggetssdk.modelClasses.User
import com.renrirel.knownuggetssdk.views.issue.model.IssueDetailsModel
import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import kotlinx.coroutines.launch

@Instrumented
class IssueDetailsViewModel : ViewModel() {

    private val mutableUiState =
        MutableStateFlow<IssueDetailsUIState>(IssueDetailsUIState.Empty)
    /**
     * Read-only view of mutableUiState, so only this class can publish states.
     */
    val uiState: StateFlow<IssueDetailsUIState> = mutableUiState

    /**
     * Set by fetchIssueMembers; filterIssueMember dereferences it with !!, so calling the filter
     * before any fetch throws.
     */
    var issueDetailDataModel: IssueDetailsModel?=null
    fun onBackPressed(){

    }

    fun fetchIssueMembers(
        context: Context,
        issueId: String,
        issueDetailDataModel: IssueDetailsModel
    ) {
        this.issueDetailDataModel = issueDetailDataModel
        // Published before any lookup runs, so the screen can show the model's existing data while
        // members load.
        mutableUiState.value = IssueDetailsUIState.Loaded(issueDetailDataModel)
        viewModelScope.launch(Dispatchers.IO) {
            IssueFbHelper.getIssueMembers(context, issueId).continueWith { task ->
                if(task.result!=null){
                    val list = task.result as Collection<User>
                    if (list.isNotEmpty()) {
                        val userList = ArrayList<User>()
                        // Each member starts its own getUser lookup, and each completion adds that
                        // member and republishes. The list therefore grows one entry at a time, in
                        // whatever order the lookups finish.
                        for (user in task.result as ArrayList<User>) {
                            Helper.getUser(context, user.key)
                                .continueWith { userTask ->
                                    if (userTask.result != null) {
                                        // Profile fields are copied only when the lookup returns a
                                        // user; the member is still added when it returns nothing.
                                        user.designation= (userTask.result as User).designation
                                        user.department= (userTask.result as User).department
                                        user.location= (userTask.result as User).location

                                    }

                                        // Skips a member that is already in the list, compared by
                                        // equality.
                                        if(!userList.contains(user)){
                                            userList.add(user)
                                        }


                                    // Both fields point at the same list, so each new member also
                                    // resets any active filter to the full list.
                                    issueDetailDataModel.issueMembers=userList
                                    issueDetailDataModel.filteredList=userList
                                    mutableUiState.value = IssueDetailsUIState.Loaded(issueDetailDataModel)


                                }

                        }

                    }
                }
            }
        }

        }



    sealed class IssueDetailsUIState {
        object Empty : IssueDetailsUIState()
        class Loaded(val data :IssueDetailsModel) : IssueDetailsUIState()

        class Error(val message: String) : IssueDetailsUIState()
        object Loading : IssueDetailsUIState()
    }
  /**
   * Matches against a lowercase "first last" string. For example, the filter "E Sm" becomes "e
   * sm", which matches "Jane Smith". An empty filter matches every member.
   */
  fun filterIssueMember(filterString:String){
     val issueDetails= issueDetailDataModel
     val filteredList=  issueDetails!!.issueMembers.filter {
          val fullName ="${it.firstName.lowercase()} ${it.lastName.lowercase()}"
          fullName.contains(filterString.lowercase())
      }
     // Only filteredList is replaced, so each new filter starts again from the full issueMembers
     // list.
     issueDetailDataModel!!.filteredList=filteredList
      mutableUiState.value = IssueDetailsUIState.Loaded(issueDetailDataModel!!)
      // Logs the size of the full member list, not the filtered one.
      LogInstrumentation.d("filteredSize",""+issueDetailDataModel!!.issueMembers.size)
  }
}
