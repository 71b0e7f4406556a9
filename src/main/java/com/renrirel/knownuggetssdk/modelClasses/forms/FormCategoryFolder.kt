/*
 * Groups user forms under one category; equality and hashing both rest on categoryId alone, so
 * folders with matching ids collapse in sets.
 */
package com.renrirel.knownuggetssdk.modelClasses.forms

data class FormCategoryFolder(
  var userForms: ArrayList<UserForm> = arrayListOf(),
  var categoryId: String = "",
  var categoryName: String = ""
) {

  override fun equals(other: Any?): Boolean {
    val otherWiggle = other as FormCategoryFolder
    return if (otherWiggle.categoryId == categoryId) {
      true
    } else {
      // Differing ids fall back to reference identity from Any.
      super.equals(other)
    }
  }

  override fun hashCode(): Int {
    return categoryId.hashCode()
  }
}
