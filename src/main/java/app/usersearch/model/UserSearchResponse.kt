/*
 * The defaults make a response that lacks these fields read as failed with no results.
 */
package app.usersearch.model

import com.renrirel.knownuggetssdk.modelClasses.User

/** The search RPC's answer to a "users" request, read from RPC/search/response/<searchId>. */
class UserSearchResponse {
    var success: Boolean = false
    var results: ArrayList<User> = ArrayList()
}
