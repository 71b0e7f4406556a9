/*
 * Plain data holder for a form section's order, title, id and user.
 */
package com.renrirel.knownuggetssdk.modelClasses.forms

data class FormSection(
  var order: Long = -1,
  var title: String = "",
  var sectionId: String = "",
  var userName: String = "",
  var userId: String = ""
)
