package com.renrirel.knownuggetssdk.modelClasses.forms

import com.renrirel.knownuggetssdk.modelClasses.DraftForm

data class FormActionOn(
  var key: String = "",
  var completeBy: Long = 2,
  var lastFilled: Long = 0,
  var remindedAt: Long = 1,
  var userName: String = "",
  var responseId: String = "",
  var locationId: String = "",
  var roleId: String = "",
) : DraftForm() {
  /**
   * Two entries match on key when both keys are non-empty; otherwise formId decides.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is FormActionOn) return false

    if (!key.isNullOrEmpty() && !other.key.isNullOrEmpty()) {
      return this.key == other.key
    }

    return this.formId == other.formId
  }

  /**
   * Hashes formId only: an entry with a key and one without can still be equal by formId, and
   * one key (formId-responseId) belongs to one form.
   */
  override fun hashCode(): Int {
    return formId?.hashCode() ?: 0
  }

}
