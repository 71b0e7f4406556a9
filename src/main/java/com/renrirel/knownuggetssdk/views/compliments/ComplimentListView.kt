/*
 * Custom view listing sent or received compliments, chosen by a styleable boolean, with paging and
 * an empty-state text. During setup it inflates its layout, installs a ComplimentAdapter, starts a
 * one-time read of the organization's compliment form config, and a moment later asks
 * ComplimentsDbHelper for the newest mPaginationCount * 10 compliments. The helper hands
 * compliment maps to onComplimentsDataChange, which merges each new or changed map into the shared
 * list by key, re-sorts by sentAt and refreshes the adapter. Reaching the bottom of a full page
 * raises the count and requests again, and detaching from the window removes the helper's
 * listener.
 */
package com.renrirel.knownuggetssdk.views.compliments

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.Query
import com.renrirel.knownuggetssdk.Helper
import com.renrirel.knownuggetssdk.LayoutIds
import com.renrirel.knownuggetssdk.ResourceIds
import com.renrirel.knownuggetssdk.StringIds
import com.renrirel.knownuggetssdk.StyleableAttrs
import com.renrirel.knownuggetssdk.activities.form.FormViewActivity
import com.renrirel.knownuggetssdk.activities.macroNotification.ComplimentEvents
import com.renrirel.knownuggetssdk.modelClasses.forms.UserForm
import com.renrirel.knownuggetssdk.modelClasses.gamification.MacroNotificationData
import com.renrirel.knownuggetssdk.utils.DataUtils
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import carddata.CardDataAccessor.getStringValue
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import java.util.ArrayList
import java.util.HashMap

class ComplimentListView : RelativeLayout, ComplimentAdapter.ComplimentListener,
    ComplimentsDbHelper.ComplimentDataListener {

    private var recyclerView: RecyclerView? = null
    private var adapter: ComplimentAdapter? = null
    var mEmptyTextView: TextView? = null
    private var complimentFormRef: Query? = null
    private var complimentData: HashMap<String, Any?>? = null
    /**
     * Set in setup before bindViews runs; it picks the empty text, whether clicks open a
     * notification and whether events are recorded.
     */
    var mIsReceivedCompliment: Boolean = false
    /**
     * Owned list that the adapter shows directly; onComplimentsDataChange merges entries into it
     * by key.
     */
    private var compliments = ArrayList<HashMap<String, Any?>?>()

    constructor(context: Context) : super(context) {
        setup(context, null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        setup(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, styleId: Int) : super(
        context,
        attrs,
        styleId
    ) {
        setup(context, attrs)
    }

    private fun setup(context: Context, attrs: AttributeSet?) {
        if (attrs != null) {
            // Defaults to false when the attribute is absent, and the code-only constructor has no
            // attrs, so that view shows sent compliments.
            context.obtainStyledAttributes(attrs, StyleableAttrs.complimentListView).apply {
                try {
                    mIsReceivedCompliment = getBoolean(StyleableAttrs.complimentListViewIsReceived, false)
                } finally {
                    recycle()
                }
            }
        }
        val tree = LayoutInflater.from(context).inflate(LayoutIds.complimentList, this, true)
        bindViews(tree)

    }

    private fun bindViews(tree: View) {
        tree.run {
            recyclerView = findViewById(ResourceIds.complimentsRecyclerView)
            mEmptyTextView = findViewById(ResourceIds.complimentsEmptyText)

            if (mIsReceivedCompliment) {
                mEmptyTextView?.text = context.getString(StringIds.receivedComplimentsEmpty)
            } else {
                mEmptyTextView?.text = context.getString(StringIds.complimentsEmpty)
            }


            recyclerView?.layoutManager = LinearLayoutManager(context)
            if (adapter == null) {
                adapter = ComplimentAdapter()
            }

            adapter?.setBottomReachListener(object :
                BottomReachListener {
                override fun onBottomReached(position: Int) {
                    LogInstrumentation.d("complimentBottomReached", "pos $position")

                    // A full page of 10 has been shown, so load the next page
                    if (position % 10 == 0 && position != 0) {
                        // The count widens the requested limit rather than fetching an offset
                        // page: count 1 asks for 10, reaching row 10 makes it 2 and asks for 20.
                        mPaginationCount++
                        LogInstrumentation.d("complimentBottomReached", "$mPaginationCount")
                        listenForCompliments()
                    }
                }

            })
            recyclerView?.adapter = adapter
            getForms()
            // The first request is posted to the main looper with a 10 ms delay instead of being
            // made inline during construction.
            Handler(Looper.getMainLooper()).postDelayed({
                listenForCompliments()
            }, 10)

        }
    }

    /**
     * Pages of 10 requested so far; starts at 1 for the first load.
     */
    var mPaginationCount = 1

    private fun listenForCompliments() {

        // The limit grows with the page count, e.g. 3 pages ask for 30 items, and this view
        // receives the data callbacks.
        ComplimentsDbHelper.setListenerForCompliments(
            context,
            mIsReceivedCompliment,
            (mPaginationCount * 10),
            this
        )
    }

    private fun refreshAdapter() {
        // The same list instance is passed on every refresh together with this view as the click
        // listener.
        adapter!!.setComplimentData(compliments, this)
        adapter!!.notifyDataSetChanged()
        hideEmptyText()
    }

    // Newest compliments first
    private fun sortCompliments() {
        if (compliments.size > 1) {
            // Entries without a Long sentAt sort as 0 and so go to the end.
            compliments.sortByDescending { it?.get("sentAt") as? Long ?: 0L }
        }
    }

    private fun getForms() {
        complimentFormRef = Helper.clientOrgRef(context)
            .child(DataUtils.getOrganization(context))
            .child("config").child("complimentForm")
        // keepSynced keeps a local copy of the form config up to date.
        complimentFormRef?.keepSynced(true)


        complimentFormRef?.addValueEventListener(complimentsListener)
    }

    private val complimentsListener = object : ValueEventListener {
        // Cancellation is ignored; without the config, onAddNewRequestClicked does nothing.
        override fun onCancelled(databaseError: DatabaseError) {

        }

        override fun onDataChange(dataSnapshot: DataSnapshot) {
            // Removing itself on the first callback makes this a one-time read, whatever that
            // value is.
            complimentFormRef?.removeEventListener(this)
            if (dataSnapshot.value != null && dataSnapshot.value is HashMap<*, *>) {
                // Within this view, complimentData is read only by onAddNewRequestClicked.
                complimentData = dataSnapshot.value as HashMap<String, Any?>
                adapter?.notifyDataSetChanged()
            }
        }
    }

    /**
     * Called when a map arrives and after each refresh; nothing in this view shows the text again
     * once it is hidden.
     */
    fun hideEmptyText() {
        mEmptyTextView?.visibility = GONE
    }

    /**
     * Does nothing until the form config has loaded, then opens FormViewActivity as a new entry
     * built from the config's formId and name, with the full config map attached.
     */
    fun onAddNewRequestClicked() {
        val intent = Intent(
            context,
            FormViewActivity::class.java
        )
        val userForm = UserForm()

        if (complimentData != null) {
            userForm.key = complimentData?.getStringValue("formId")
            userForm.name = complimentData?.getStringValue("name")
            intent.putExtra("isNew", true)
            intent.putExtra("user_form", userForm)
            intent.putExtra("complimentForm", complimentData)
            context.startActivity(intent)
        }
    }

    override fun onComplimentClicked(hashMap: HashMap<String, Any?>?) {
        // Only received compliments react to clicks; a click on a sent compliment does nothing.
        if (mIsReceivedCompliment) {
            val title = hashMap?.getStringValue("title")
            val body = hashMap?.getStringValue("body")
            val imgUrl = hashMap?.getStringValue("imgUrl")

            val macroNotificationData = MacroNotificationData()
            macroNotificationData.key = hashMap?.getStringValue("key")
            // Missing text fields become empty strings for the notification.
            macroNotificationData.title = title ?: ""
            macroNotificationData.body = body ?: ""
            macroNotificationData.imgUrl = imgUrl ?: ""

            ComplimentMacroHelper.showMacroNotification(context, macroNotificationData)

            // The event with true is recorded only while the map has no consumedAt, so compliments
            // that already carry it are not recorded again.
            if (mIsReceivedCompliment && hashMap?.containsKey("consumedAt") == false) {
                ComplimentEvents.recordCompliment(
                    context,
                    hashMap.getStringValue("key"),
                    true,
                    ""
                )
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Only the compliments listener is removed here; the form listener removes itself on its
        // first callback.
        ComplimentsDbHelper.removeListenerForCompliments()
    }

    /**
     * Implemented inline in bindViews; the adapter calls it with the number of loaded rows when
     * the last row binds.
     */
    interface BottomReachListener {
        fun onBottomReached(position: Int)
    }

    /**
     * Called once per compliment map; duplicates are filtered by map equality, and a changed copy
     * of the same compliment replaces the entry with the same key.
     */
    override fun onComplimentsDataChange(complimentsMap: HashMap<String, Any?>?) {
        // A null map is ignored and leaves the empty text as it is.
        if (complimentsMap != null) {
            mEmptyTextView?.visibility = GONE

            // contains compares maps by equality, so an identical copy is skipped entirely, with
            // no event, sort or refresh.
            if (!compliments.contains(complimentsMap)) {

                // For received compliments that have no receivedAt yet, an event with false is
                // recorded before the merge.
                if (mIsReceivedCompliment && complimentsMap.containsKey("receivedAt").not()) {
                    ComplimentEvents.recordCompliment(
                        context,
                        complimentsMap.getStringValue("key"),
                        false,
                        ""
                    )
                }

                val key = complimentsMap["key"]
                // A map with a null key never matches and is appended; an updated map whose key
                // equals an entry's key replaces it at that index before sorting.
                val existingIndex = compliments.indexOfFirst { key != null && it?.get("key") == key }
                if (existingIndex >= 0) {
                    compliments[existingIndex] = complimentsMap
                } else {
                    compliments.add(complimentsMap)
                }
                sortCompliments()
                refreshAdapter()
            }
        }
    }

    /**
     * Errors from the helper leave the list and empty text unchanged.
     */
    override fun onComplimentsDataError() {

    }
}
