/*
 * Groups five mutable lists of user forms, form actions, category folders and folder forms; every
 * list starts empty.
 */
package com.renrirel.knownuggetssdk.modelClasses.forms

data class  NewFormExpandableData(
    var userForm: ArrayList<UserForm> = ArrayList(),
    var allUserForms: ArrayList<UserForm> = ArrayList(),
    var formActionOn: ArrayList<FormActionOn> = ArrayList(),
    var formCategoryFolders: ArrayList<FormCategoryFolder> = ArrayList(),
    var formCategoryFolderUserForms: ArrayList<UserForm> = ArrayList()
)
