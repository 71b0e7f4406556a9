package com.renrirel.knownuggetssdk.views.forms.draft

import com.renrirel.knownuggetssdk.modelClasses.DraftForm
import com.renrirel.knownuggetssdk.modelClasses.forms.UserForm

/**
 * Matches draft forms with user forms
 */
class DraftsFormHelper {

    companion object {

        /***
         *
         * Get the first form in [userForms] whose key equals [formKey]
         *
         * [userForms] :- Forms to search
         *
         * [formKey] :- Unique ID of form
         *
         * @return the matching [UserForm], or null if none matches
         *
         */
        fun getUserForm(userForms: ArrayList<UserForm>, formKey: String): UserForm? {
            // Linear scan; with duplicate keys the first match wins.
            for (userForm: UserForm in userForms) {
                if (userForm.key == formKey) {
                    return userForm
                }
            }
            return null
        }

        /***
         *
         * Get Draft forms from entire list of [draftForm]
         * whose form ID matches the key of a form in [userForms]
         *
         * [draftForm] :- List of draft forms
         *
         * [userForms] :- Forms to match against
         *
         * @return List of [DraftForm] ordered by the forms in [userForms]
         *
         */
        fun getDraftForms(draftForm: ArrayList<DraftForm>, userForms: ArrayList<UserForm>): List<DraftForm> {
            val commonFormList = mutableListOf<DraftForm>()
            // Output follows the order of userForms, not draftForm; drafts for one form keep their
            // relative order.
            for (userForm: UserForm in userForms) {
                // A draft whose formId matches no user form is dropped, and duplicate user keys
                // add its drafts twice.
                val matchingDrafts = draftForm.filter { userForm.key == it.formId }
                commonFormList.addAll(matchingDrafts)
            }
            return commonFormList
        }

    }

}
