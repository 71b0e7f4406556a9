/*
 * The matches arrive together in one ArrayList rather than one at a time.
 */
package usersearch

import com.renrirel.knownuggetssdk.modelClasses.User

/** Receives the users that a search of the user directory found. */
interface UserSearchDbListener {
    fun onUsersLoaded(contacts: ArrayList<User>)
}
