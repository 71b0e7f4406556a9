/*
 * Runs a user search screen where typing in the search field is debounced and sent to
 * UserSearchManager, and its onUsersLoaded callback fills either a sorted recent-chat list or a
 * selectable user list. Users picked in the list are kept in selectedUsers across searches, pinned
 * to the top of every result, stored as recent contacts and returned to the caller in the result
 * intent. When the intent restricts users or groups, no free search is offered, and the list is
 * built from FormView.FormDataHolder data plus group members fetched through chained Bolts tasks
 * on the UI thread. A 30 second timeout timer, delayed no-users checks and a connectivity banner
 * run alongside the search.
 */
package com.renrirel.knownuggetssdk.activities.userSearch

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.request.ImageRequest
import com.renrirel.knownuggetssdk.Helper
import com.renrirel.knownuggetssdk.R
import com.renrirel.knownuggetssdk.activities.chat.ChatActivity
import com.renrirel.knownuggetssdk.modelClasses.User
import com.renrirel.knownuggetssdk.modelClasses.chat.RecentChatData
import com.renrirel.knownuggetssdk.utils.AppUtils
import com.renrirel.knownuggetssdk.utils.NetworkUtils
import com.renrirel.knownuggetssdk.views.forms.FormView
import com.renrirel.knownuggetssdk.views.share.adpaters.UsersListAdapter
import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import usersearch.UserSearchDbListener
import app.usersearch.UserSearchManager
import bolts.Task
import imageloading.ImagePipelineHolder
import app.theme.ColorUtils
import base.BaseActivity
import recentchats.RecentChatsAdapter
import itemclick.RecyclerItemClickListener
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

/**
 * Implements three listener interfaces: UserSearchManager reports results to onUsersLoaded,
 * UsersListAdapter reports taps to onUserSelected, and ConnectivityReceiver reports network
 * changes to onConnectivityChanged.
 */
@Instrumented
class UserSearchActivity : BaseActivity(), UserSearchDbListener,
    UsersListAdapter.OnUserSelectedListener, ConnectivityReceiver.ConnectivityListener {

    /**
     * Only afterTextChanged acts. Non-blank text shows the spinner, restarts the timeout and
     * schedules a search once typing pauses, while blank text resets the lists to the current
     * selection.
     */
    class SearchTextWatcher(private val activity: UserSearchActivity) : TextWatcher {

        /**
         * A cancelled java.util.Timer cannot schedule again, so each edit replaces this field with
         * a fresh Timer.
         */
        private var debounceTimer = Timer()
        /**
         * Typing "a", "an" and "ann" in quick succession sends a single search for "ann" 1500 ms
         * after the last keystroke.
         */
        private val debounceDelay = 1500L

        override fun afterTextChanged(s: Editable?) {
            LogInstrumentation.d("textChange", "after $s")
            // Text is trimmed first, so a query of only spaces takes the reset branch below.
            if (s.toString().trim().isNotEmpty()) {
                activity.showSearchProgress()
                // startTimeOutTimer cancels any earlier timeout, so every keystroke restarts the
                // 30 second window.
                activity.startTimeOutTimer()
                activity.searchGifLayout.visibility = View.GONE
                activity.clearIcon.visibility = View.VISIBLE
                // Drops the search still pending from the previous keystroke before scheduling
                // this one.
                debounceTimer.cancel()
                debounceTimer = Timer()
                debounceTimer.schedule(object : TimerTask() {
                    override fun run() {
                        // Runs on the timer thread. The query must have at least 2 non-space
                        // characters. With a single character no search is sent, so the progress
                        // and timeout are stopped on the UI thread.
                        if (s.toString().trim().length >= 2) {
                            debounceTimer.cancel()
                            // Called on the timer thread, not the UI thread. Results come back
                            // through onUsersLoaded.
                            activity.searchUsers(s.toString())
                        } else {
                            activity.runOnUiThread {
                                activity.cancelTimeOutTimer()
                                activity.showSearchIcon()
                            }
                        }
                    }
                }, debounceDelay)
            } else {
                // fetchedUsers and userListAdapter are lateinit and stay unset until the first
                // result arrives, so reading them can throw here. The catch lets the rest of the
                // reset still run.
                try {
                    activity.fetchedUsers.clear()
                    // With an empty query, the list shows only the users already picked.
                    if (activity.selectedUsers.isNotEmpty())
                        activity.fetchedUsers.addAll(activity.selectedUsers)
                    activity.userListAdapter.setUsers(activity.fetchedUsers, activity.singleSelect)
                    activity.userListAdapter.notifyDataSetChanged()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                try {
                    activity.recentChats.clear()
                    activity.recentChatsAdapter.notifyDataSetChanged()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                activity.cancelTimeOutTimer()
                activity.showSearchIcon()
                activity.notUserTextView.visibility = View.GONE
                // The search animation comes back only when nothing is selected, so picked users
                // stay visible.
                if (activity.selectedUsers.size <= 0)
                    activity.loadSearchGif()
            }
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            LogInstrumentation.d("textChange", "before $s")
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            LogInstrumentation.d("textChange", "on $s")
        }

    }

    /**
     * Both callbacks are empty. In chat mode, taps on recent chats are handled by the
     * ChatItemClickListener set in initViews.
     */
    class EmptyItemClickListener : RecyclerItemClickListener.OnItemClickListener {

        override fun onLongClick(view: View, position: Int) {
        }

        override fun onClick(view: View, position: Int) {
        }
    }

    /**
     * Orders recent chats by name, ignoring case through Locale.ROOT lowercasing. For example,
     * "bob" compared with "Alice" is positive, so Alice sorts first. If either item is null it
     * returns -1.
     */
    class RecentChatNameComparator : Comparator<RecentChatData> {

        private fun compareByName(recentChat1: RecentChatData?, recentChat2: RecentChatData?): Int {
            if (recentChat1 == null || recentChat2 == null)
                return -1
            val name1 = recentChat1.getName().lowercase(Locale.ROOT)
            val name2 = recentChat2.getName().lowercase(Locale.ROOT)
            return name1.compareTo(name2)
        }

        override fun compare(o1: RecentChatData?, o2: RecentChatData?): Int {
            return compareByName(o1, o2)
        }
    }

    /**
     * Posted to the UI thread by the timeout timer. It restores the search icon and shows a
     * connection timed out toast.
     */
    class ShowNoNetworkToastRunnable(private val activity: UserSearchActivity) : Runnable {
        override fun run() {
            activity.showSearchIcon()
            Toast.makeText(
                activity.applicationContext,
                R.string.connection_timed_out,
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    lateinit var userSearchDbHelper: UserSearchManager
    lateinit var userListAdapter: UsersListAdapter
    /**
     * Users picked across all searches. Every result list starts with them, and Done returns them.
     */
    private var selectedUsers = ArrayList<User>()
    /**
     * The list currently handed to userListAdapter. updateUsersList replaces it with each new
     * result.
     */
    lateinit var fetchedUsers: ArrayList<User>
    lateinit var searchRecyclerView: RecyclerView
    lateinit var searchGifLayout: LinearLayout
    lateinit var searchImageView: SimpleDraweeView
    lateinit var doneTextView: TextView
    lateinit var searchIcon: ImageView
    lateinit var searchProgressBar: ProgressBar
    lateinit var noInternetTextView: TextView
    /**
     * Set by the first connectivity callback, which is otherwise ignored.
     */
    private var initialConnectionSeen: Boolean = false

    private val recentChatsAdapter =
        RecentChatsAdapter()
    private val recentChats = ArrayList<RecentChatData>()
    private var fromChat: Boolean = false
    private var kioskMode: Boolean = false
    private var singleSelect: Boolean = false
    private var supervisor: Boolean = false
    private var restrictUsers: Boolean = false
    private var restrictGroups: Boolean = false
    /**
     * Users and group names from FormView.FormDataHolder. They are used only when restrictUsers or
     * restrictGroups is set.
     */
    private var form_users: ArrayList<User>? = null
    private var form_groups: ArrayList<String>? = null
    lateinit var appBar: Toolbar
    lateinit var search_edit_text: EditText
    lateinit var notUserTextView: TextView
    lateinit var clearIcon: ImageView

    /**
     * Left unset until the first non-blank query, so cancelTimeOutTimer checks isInitialized
     * before touching it.
     */
    lateinit var timeOutTimer: Timer
    /**
     * Passed to UserSearchManager.startSearch with every query. It is replaced only when the
     * intent carries a "viewName" extra.
     */
    private var viewName: String = "general_share"

    /**
     * Must run before the setup methods in onCreate, because they use the lateinit views bound
     * here. It also reads the mode flags from the intent.
     */
    private fun initViews() {
        search_edit_text = findViewById(R.id.search_edit_text)
        notUserTextView = findViewById(R.id.notUserTextView)
        searchRecyclerView = findViewById(R.id.contact_list)
        doneTextView = findViewById(R.id.done_tv)
        clearIcon = findViewById(R.id.contact_search_clear)
        searchIcon = findViewById(R.id.this_page_search_gray)
        searchProgressBar = findViewById(R.id.searchProgressBar)
        searchGifLayout = findViewById(R.id.serach_gif_layout)
        searchImageView = findViewById(R.id.gif_image_view)
        noInternetTextView = findViewById(R.id.noInternetTextView)
        appBar = findViewById(R.id.toolbar)

        userSearchDbHelper = UserSearchManager()

        form_users = FormView.FormDataHolder.getUsers()
        form_groups = FormView.FormDataHolder.getGroups()
        fromChat = intent.getBooleanExtra("isFromChat", false)
        kioskMode = intent.getBooleanExtra("isKiosk", false)
        singleSelect = intent.getBooleanExtra("singleSelect", false)
        supervisor = intent.getBooleanExtra("isSupervisor", false)
        restrictUsers = intent.getBooleanExtra("restrictUser", false)
        restrictGroups = intent.getBooleanExtra("restrictGroup", false)
        if (intent.getStringExtra("viewName") != null) {
            viewName = intent.getStringExtra("viewName")!!
        }
        // In single-select mode, picking a user finishes the screen at once (see onUserSelected),
        // so the Done button is hidden.
        if (singleSelect) {
            doneTextView.visibility = View.GONE
        }

        loadSearchGif()
        // Restricted mode hides the search animation and the linear_layout view, and shows only
        // the form's users and groups. Null lists become empty lists, so an empty form reaches the
        // hideSearchProgress branch of loadUsersAndGroups.
        if (restrictUsers || restrictGroups) {
            searchGifLayout.visibility = View.GONE
            findViewById<LinearLayout>(R.id.linear_layout).visibility = View.GONE
            if (form_users == null) {
                form_users = ArrayList<User>()
            }
            if (form_groups == null) {
                form_groups = ArrayList<String>()
            }
            loadUsersAndGroups(form_users, form_groups)
        }

        recentChatsAdapter.setOnChatItemClickListener(object :
            RecentChatsAdapter.ChatItemClickListener {

            override fun onChatItemClicked(recentChatData: RecentChatData?) {
                // Entries whose type is not "user" are ignored. populateRecentChats only ever
                // creates "user" entries.
                if (recentChatData != null && (recentChatData.type == "user")) {
                    onContactSelected(recentChatData.user)
                }
            }
        })
    }

    /**
     * Adds each user from the task who is not already listed, is active, and has the phone flag or
     * a non-empty phone, then redraws the list. It runs once per group, so the list grows as each
     * group's members arrive. A faulted or cancelled task is skipped without any message.
     */
    private fun collectActiveUsers(
        usersList: ArrayList<User>,
        task: Task<List<User>?>
    ) {
        if (!task.isFaulted && !task.isCancelled) {
            for (user in task.result!!) {
                if (!usersList.contains(user) && user.isIsActive) {
                    if (user.isHasPhone || user.phone.isNotEmpty()) {
                        usersList.add(user)
                    }
                }
            }
            updateUsersList(usersList)
        }
    }

    /**
     * Clearing the text fires SearchTextWatcher, whose empty-text branch resets the lists, timers
     * and icons. This method then hides the clear icon and the no-users message.
     */
    private fun onClearSearchClicked(view: View) {
        search_edit_text.text.clear()
        if (this::userListAdapter.isInitialized) {
            userListAdapter.notifyDataSetChanged()
        }
        recentChats.clear()
        notUserTextView.visibility = View.GONE
        clearIcon.visibility = View.GONE
    }

    /**
     * Removes selected users from the given list in place. The explicit iterator.remove avoids a
     * ConcurrentModificationException. For example, [A, B, C] with B selected becomes [A, C].
     */
    private fun removeAlreadySelected(fetchedUser: ArrayList<User>, selectedUsers: ArrayList<User>) {
        val it = fetchedUser.iterator()
        while (it.hasNext()) {
            val user: User = it.next()
            if (selectedUsers.contains(user)) {
                it.remove()
            }
        }
    }

    /**
     * Returns the whole selection under "selectedUsers" and its first entry under "user". It
     * records each selected user as a recent contact before finishing.
     */
    private fun onDoneClicked(view: View) {
        val returnIntent = Intent()
        returnIntent.putExtra("selectedUsers", selectedUsers)
        if (selectedUsers.size > 0) {
            returnIntent.putExtra("user", selectedUsers[0])
        }
        saveSelectedUsers()
        setResult(Activity.RESULT_OK, returnIntent)
        hideKeyboard()
        finish()
    }

    /**
     * Replaces the RecyclerView's adapter, so the user list adapter is no longer shown while
     * recent chats are displayed.
     */
    private fun showRecentChats(recentChatsContacts: ArrayList<RecentChatData>) {
        recentChatsAdapter.setLoading(true)
        recentChatsAdapter.setRecentChats(true, recentChatsContacts)
        searchRecyclerView.adapter = recentChatsAdapter
    }

    /**
     * Does nothing for a null list. An empty list schedules a check 3 seconds later that shows the
     * no-users message only if recentChats is still empty then.
     */
    private fun populateRecentChats(contacts: ArrayList<User>?) {
        if (contacts != null) {
            recentChats.clear()
            if (contacts.isNotEmpty()) {
                showSearchIcon()
                notUserTextView.visibility = View.GONE
            } else {
                Timer().cancel()
                Timer().schedule(object : TimerTask() {
                    override fun run() {
                        if (recentChats.isEmpty()) {
                            runOnUiThread {
                                showNoUsersMessage()
                            }
                        }
                    }
                }, 3000)
            }
            // Uses the same active-and-has-phone filter as collectActiveUsers. Each kept user is
            // wrapped as a "user" entry keyed by the user's key.
            for (contact in contacts) {
                if (contact.isIsActive) {
                    if (contact.isHasPhone || contact.phone.isNotEmpty()) {
                        val recentChatData = RecentChatData()
                        recentChatData.user = contact
                        recentChatData.type = "user"
                        recentChatData.recentChatId = contact.key
                        recentChats.add(recentChatData)
                    }
                }
            }
            // Sorts by lowercase name before display.
            java.util.Collections.sort<RecentChatData?>(recentChats, RecentChatNameComparator())
            showRecentChats(recentChats)
        }
    }

    /**
     * "Back online" shows for 3 seconds and is then hidden. The offline text stays until the next
     * change.
     */
    private fun updateConnectionStatus(isConnected: Boolean) {
        noInternetTextView.visibility = View.VISIBLE
        if (isConnected) {
            noInternetTextView.setText(R.string.back_online)
            Handler().postDelayed({
                hideNoInternetText()
            }, 3000)
        } else {
            noInternetTextView.setText(R.string.no_internet_connection)
        }
    }

    private fun hideNoInternetText() {
        noInternetTextView.visibility = View.GONE
    }

    /**
     * Stores each selected user's key through UserSearchManager.addRecentContact. Both Done and
     * single-select call this before finishing.
     */
    private fun saveSelectedUsers() {
        for (user in selectedUsers) {
            UserSearchManager.addRecentContact(user.key, this)
        }
    }

    private fun hideKeyboard() {
        val inputManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.hideSoftInputFromWindow(search_edit_text.windowToken, 0)
    }

    /**
     * Swaps the inline spinner for the search icon and also hides the separate progress_bar view
     * used by showLoading.
     */
    private fun showSearchIcon() {
        searchProgressBar.visibility = View.GONE
        searchIcon.visibility = View.VISIBLE
        hideSearchProgress()
    }

    /**
     * Listens for the CONNECTIVITY_ACTION broadcast. A registration failure is only printed and
     * does not stop onCreate.
     */
    private fun registerConnectivityReceiver() {
        try {
            val connectivityReceiver = ConnectivityReceiver()
            val statusFilter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
            registerReceiver(connectivityReceiver, statusFilter)
        } catch (error: Exception) {
            error.printStackTrace()
        }
    }

    private fun addSearchTextWatcher() {
        search_edit_text.addTextChangedListener(SearchTextWatcher(this))
    }

    /**
     * Gives a vertical list with dividers. The extra touch listener is attached only in chat mode.
     */
    private fun setupRecyclerView() {
        searchRecyclerView.layoutManager = LinearLayoutManager(this)
        val dividerItemDecoration =
            DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        searchRecyclerView.addItemDecoration(dividerItemDecoration)

        if (fromChat) {
            searchRecyclerView.addOnItemTouchListener(
                RecyclerItemClickListener(
                    this,
                    searchRecyclerView,
                    EmptyItemClickListener()
                )
            )
        }
    }

    /**
     * Focus is requested first so the soft keyboard attaches to the search field.
     */
    private fun showKeyboard() {
        search_edit_text.requestFocus()
        val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.showSoftInput(search_edit_text, InputMethodManager.SHOW_IMPLICIT)
    }

    /**
     * The reverse of showSearchIcon: shows the inline spinner and hides the icon.
     */
    private fun showSearchProgress() {
        searchProgressBar.visibility = View.VISIBLE
        searchIcon.visibility = View.GONE
    }

    /**
     * findViewById gives null when the layout has no progress_bar, so the safe call skips it.
     */
    fun showLoading() {
        findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.VISIBLE
    }

    /**
     * A daemon Timer posts the timeout toast 30000 ms after the last non-blank edit. It is
     * cancelled by results, a blank or one-character query, and onDestroy. Exceptions are
     * swallowed.
     */
    fun startTimeOutTimer() {
        try {
            cancelTimeOutTimer()
            timeOutTimer = Timer("schedule", true)
            timeOutTimer.schedule(object : TimerTask() {
                override fun run() {
                    runOnUiThread(ShowNoNetworkToastRunnable(this@UserSearchActivity))
                }
            }, 30000)
        } catch (exception: Exception) {

        }
    }

    fun cancelTimeOutTimer() {
        try {
            if (this::timeOutTimer.isInitialized) {
                timeOutTimer.cancel()
            }
        } catch (e: Exception) {

        }
    }

    fun setupClearButton() {
        clearIcon.setOnClickListener { onClearSearchClicked(it) }
    }

    fun setupDoneButton() {
        doneTextView.setOnClickListener { onDoneClicked(it) }
    }

    /**
     * Loads the animated search GIF from the app assets through the shared image pipeline, and it
     * plays automatically.
     */
    fun loadSearchGif() {
        searchGifLayout.visibility = View.VISIBLE
        searchImageView.setController(
            ImagePipelineHolder.newDraweeControllerBuilder()
                .setImageRequest(ImageRequest.fromUri("asset:///gif/serachgif.gif"))
                .setAutoPlayAnimations(true)
                .build()
        )
    }

    /**
     * Uses the toolbar as the action bar with an up arrow. onOptionsItemSelected treats that arrow
     * as back.
     */
    override fun setupActionBar() {
        setSupportActionBar(appBar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setupHomeButton()
    }

    /**
     * The first callback is only recorded. onCreate has already shown the offline text if needed,
     * so the first report is not announced as "back online".
     */
    override fun onConnectivityChanged(isConnected: Boolean) {
        if (!initialConnectionSeen) {
            initialConnectionSeen = true
            return
        }
        updateConnectionStatus(isConnected)
    }

    /**
     * Passes the mode flags and viewName. With this activity as listener, results arrive in
     * onUsersLoaded.
     */
    fun searchUsers(key: String) {
        userSearchDbHelper.startSearch(
            applicationContext,
            supervisor,
            kioskMode,
            key, viewName, this
        )
    }

    fun hideSearchProgress() {
        findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.GONE
    }

    /**
     * Opens ChatActivity with the chosen user under request code 551 and then finishes this
     * screen.
     */
    fun onContactSelected(user: User?) {
        val intent = Intent(this, ChatActivity::class.java)
        val bundle = Bundle()
        bundle.putSerializable("user", user)
        bundle.putBoolean("isFromGroupMember", true)
        intent.putExtras(bundle)
        startActivityForResult(intent, 551)
        finish()
    }

    /**
     * registerConnectivityReceiver needs no views, but initViews must precede every setup call
     * below. The keyboard opens only in free-search mode.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ks_activity_user_search)

        registerConnectivityReceiver()
        initViews()
        setupActionBar()
        setToolbarTitle(getString(R.string.search_users))
        addSearchTextWatcher()
        setupRecyclerView()
        setupClearButton()
        setupDoneButton()
        // Shows the offline text up front, because the first connectivity callback is ignored.
        if (!NetworkUtils.isOnWifiOrMobile(this)) {
            noInternetTextView.visibility = View.VISIBLE
            noInternetTextView.setText(R.string.no_internet_connection)
        }


        if (!restrictUsers && !restrictGroups)
            showKeyboard()

        ColorUtils.setTextColorForTheme(this, doneTextView)

    }

    /**
     * Cancelling here stops a pending timeout from showing its toast after the screen is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        cancelTimeOutTimer()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        ConnectivityReceiver.register(this)
    }

    /**
     * Stops the timeout, then routes results to the recent-chat list in chat mode or to the
     * selectable list otherwise.
     */
    override fun onUsersLoaded(contacts: ArrayList<User>) {
        cancelTimeOutTimer()
        if (fromChat) {
            populateRecentChats(contacts)
        } else {
            updateUsersList(contacts)
        }
    }

    /**
     * A null user throws at the !! operators. In single-select mode, the first tap returns the
     * same extras as Done. For example, tapping Ann gives selectedUsers [Ann] and "user" Ann, and
     * the screen finishes.
     */
    override fun onUserSelected(user: User?, isSelected: Boolean) {
        LogInstrumentation.d("onUserSelected", "${user?.firstName} $isSelected")
        if (isSelected) {
            selectedUsers.add(user!!)
        } else {
            selectedUsers.remove(user!!)
        }

        if (singleSelect) {
            val returnIntent = Intent()
            returnIntent.putExtra("selectedUsers", selectedUsers)
            if (selectedUsers.size > 0) {
                returnIntent.putExtra("user", selectedUsers[0])
            }
            saveSelectedUsers()
            setResult(Activity.RESULT_OK, returnIntent)
            hideKeyboard()
            finish()
        }
    }

    /**
     * Non-empty results drop already selected users, are phone-filtered unless restricted, and
     * then get the selection prepended. For example, results [A, B, C] with B selected become [A,
     * C] and then [B, A, C]. The adapter is created on the first non-empty result.
     */
    fun updateUsersList(usersList: ArrayList<User>) {
        fetchedUsers = usersList
        if (fetchedUsers.isNotEmpty()) {
            searchGifLayout.visibility = View.GONE
            removeAlreadySelected(fetchedUsers, selectedUsers)
            if (!restrictGroups && !restrictUsers)
                // AppUtils.filterUsersWithPhone returns the list used from here on, so the
                // prepends below apply to that list.
                fetchedUsers = AppUtils.filterUsersWithPhone(fetchedUsers, supervisor)
            notUserTextView.visibility = View.GONE
            showSearchIcon()
            if (!this::userListAdapter.isInitialized) {
                userListAdapter = UsersListAdapter()
                userListAdapter.setSelectable(true)
                userListAdapter.setUserSelectListener(this)
                fetchedUsers.addAll(0, selectedUsers)
                userListAdapter.setUsers(fetchedUsers, singleSelect)
                searchRecyclerView.adapter = userListAdapter
            } else {
                fetchedUsers.addAll(0, selectedUsers)
                userListAdapter.setUsers(fetchedUsers, singleSelect)
                userListAdapter.notifyDataSetChanged()
            }
        } else {
            // Empty results leave only the selected users in an existing adapter.
            if (this::fetchedUsers.isInitialized) {
                fetchedUsers.clear()
            }
            if (this::userListAdapter.isInitialized) {
                if (selectedUsers.size > 0) {
                    fetchedUsers.addAll(selectedUsers)
                }
                userListAdapter.setUsers(fetchedUsers, singleSelect)
                userListAdapter.notifyDataSetChanged()
            }

            Timer().cancel()
            Timer().schedule(object : TimerTask() {
                override fun run() {
                    // Reads fetchedUsers when the timer fires, so a newer non-empty result or any
                    // selected user suppresses the message.
                    if (fetchedUsers.isEmpty()) {
                        runOnUiThread {
                            showNoUsersMessage()
                        }
                    }
                }
            }, 3000)
        }
    }

    /**
     * Hides the message again when the search text is blank, so it only appears alongside an
     * actual query.
     */
    private fun showNoUsersMessage() {
        showSearchIcon()
        notUserTextView.visibility = View.VISIBLE
        notUserTextView.setText(R.string.no_users_found)
        val len = search_edit_text.getText()
        if (len.trim().isEmpty()) {
            notUserTextView.visibility = View.GONE
        }
    }

    /**
     * For each group, Helper.getGroupMembers is followed by Helper.getUsers, both continued on the
     * UI thread, and the members are appended to the same formUsers list. Groups load only when
     * formUsers is non-null. The form's own users are shown immediately, so group members arrive
     * later.
     */
    fun loadUsersAndGroups(
        formUsers: ArrayList<User>?,
        formGroups: ArrayList<String>?
    ) {
        if (formGroups != null && formGroups.size > 0) {
            if (formUsers != null) {
                showLoading()
                for (group in formGroups) {
                    Helper.getGroupMembers(this, group)
                        .continueWith({ task ->
                            addFetchedUsers(formUsers, task)
                        }, Task.UI_THREAD_EXECUTOR)
                }
            }
        }
        if (formUsers != null && formUsers.size > 0) {
            showLoading()
            updateUsersList(formUsers)
        } else if (formUsers != null)
            // An empty user list hides progress_bar right away, even while group requests are
            // still pending.
            hideSearchProgress()
    }

    /**
     * Reads the group task result as a list of strings for Helper.getUsers. Faulted or cancelled
     * group tasks add nothing.
     */
    private fun addFetchedUsers(
        usersList: java.util.ArrayList<User>,
        task: Task<*>
    ) {
        if (!task.isFaulted && !task.isCancelled) {
            Helper.getUsers(
                this,
                task.result as java.util.ArrayList<String?>?
            )
                .continueWith({ userTask ->
                    collectActiveUsers(usersList, userTask as Task<List<User>?>)
                }, Task.UI_THREAD_EXECUTOR)
        }
    }

}
