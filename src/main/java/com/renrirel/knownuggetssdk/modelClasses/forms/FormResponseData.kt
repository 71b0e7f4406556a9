/*
 * Holds one form's name, id, draft entries, user form and location-role ids together. Equality
 * first rejects other types and any differing formId, then defers to Any.
 */
package com.renrirel.knownuggetssdk.modelClasses.forms

import com.renrirel.knownuggetssdk.modelClasses.DraftForm

data class FormResponseData(
    var formName: String = "",
    var formId: String = "",
    var userFormList: ArrayList<DraftForm> = arrayListOf(),
    var userForm: UserForm = UserForm(),
    var locationRoleID: ArrayList<String> = arrayListOf()
) {

  override fun equals(other: Any?): Boolean {
    if (this === other) return true

    if (other !is FormResponseData) return false
    if (formId != other.formId) return false
    return super.equals(other)
  }

}
