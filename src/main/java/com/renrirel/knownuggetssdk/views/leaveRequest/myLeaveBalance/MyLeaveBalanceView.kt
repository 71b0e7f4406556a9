/*
 * Shows the signed-in user's leave balances for one calendar year, kept live by a Firebase
 * Realtime Database listener on the organization's leaveRecords/balance/<year>/<user uid> path. On
 * construction, init inflates the layout, wires the year arrows, sets the label and subscribes for
 * the current year. Each data change rebuilds balanceList from the map-valued children, sorts it
 * by name and rebinds the adapter; an empty result shows the no-balance message instead. The
 * arrows step the year by one and resubscribe. year, mBalanceRef and mBalanceListener together
 * track the single active subscription, which is removed on detach and restored on attach.
 */
package com.renrirel.knownuggetssdk.views.leaveRequest.myLeaveBalance

import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.database.DataSnapshot
import com.renrirel.knownuggetssdk.Helper
import com.renrirel.knownuggetssdk.ResourceIds
import com.renrirel.knownuggetssdk.ResourceIds2
import com.renrirel.knownuggetssdk.ResourceIds3
import com.renrirel.knownuggetssdk.utils.DataUtils
import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import java.util.Calendar
import java.util.HashMap

@Instrumented
class MyLeaveBalanceView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), View.OnClickListener {

    /**
     * Declaring views
     */
    private lateinit var mLeaveBalanceRecyclerView : RecyclerView
    private lateinit var mEmptyTextView : TextView
    private lateinit var mForwardYearImageView : ImageView
    private lateinit var mBackwardYearImageView : ImageView
    private lateinit var mYearRangeTextView: TextView

    /**
     * Declaring variables
     */
    private var year: Int = 0
    private lateinit var mLeaveBalanceAdapter : MyLeaveBalanceAdapter
    /**
     * Passed to the adapter by reference, so clearing or filling it here changes what the adapter
     * shows.
     */
    private var balanceList : ArrayList<HashMap<*, *>> = ArrayList()
    private var mBalanceRef : DatabaseReference? = null
    private var mBalanceListener : ValueEventListener? = null

    init {
        // Order matters: the views must be found before setYear and getLeaveBalance touch them.
        init(context)
    }

    fun init(context: Context) {
        val view = LayoutInflater.from(context)?.inflate(ResourceIds2.view_my_leave_balance, this, true)
        initViews(view)
        setYear()
        getLeaveBalance()
    }

    fun initViews(view: View?) {
        mLeaveBalanceRecyclerView = view!!.findViewById(ResourceIds.leave_balance_recycler_view)
        mEmptyTextView = view.findViewById(ResourceIds.empty_text_view)
        mForwardYearImageView = view.findViewById(ResourceIds.forward_year_image_view)
        mBackwardYearImageView = view.findViewById(ResourceIds.backward_year_image_view)
        mYearRangeTextView = view.findViewById(ResourceIds.year_range_text_view)
        mForwardYearImageView.setOnClickListener(this)
        mBackwardYearImageView.setOnClickListener(this)
        setAdapter()
    }

    fun setAdapter() {
        // Sorts in place. Casting "name" to String throws if an entry's name is missing or not a
        // string.
        balanceList.sortBy { it["name"] as String }
        mLeaveBalanceAdapter = MyLeaveBalanceAdapter()
        mLeaveBalanceRecyclerView.layoutManager = LinearLayoutManager(context)
        mLeaveBalanceRecyclerView.adapter = mLeaveBalanceAdapter
        mLeaveBalanceAdapter.setLeaveBalanceList(balanceList)
        // The empty message is only hidden here; onDataChange is what shows it.
        if (balanceList.size > 0) {
            mEmptyTextView.visibility = View.GONE
        }
    }

    fun setYear() {
        val currentYear = Calendar.getInstance().get(Calendar.YEAR)
        mYearRangeTextView.text = "Jan $currentYear to Dec $currentYear"
    }

    /**
     * Defaults to the current calendar year when no year is passed.
     */
    fun getLeaveBalance(year: Int = Calendar.getInstance().get(Calendar.YEAR)) {
        val organization = DataUtils.getOrganization(context)
        this.year = year

        val balanceRef = Helper.clientOrgRef(context).child(organization).child("leaveRecords").child("balance").child("$year").child(Helper.getUserUid(context))
        // Drops the previous year's listener first, so only one year keeps writing into
        // balanceList.
        mBalanceListener?.let { mBalanceRef?.removeEventListener(it) }
        mBalanceRef = balanceRef
        // addValueEventListener returns the listener it registers, and keeping it lets the later
        // remove calls target it.
        mBalanceListener = balanceRef.addValueEventListener(object : ValueEventListener {
            override fun onCancelled(databaseError: DatabaseError) {

            }

            override fun onDataChange(dataSnapshot: DataSnapshot) {
                LogInstrumentation.d("LeaveBalance", "callback")
                // Clearing first means each snapshot replaces the rows instead of adding to them.
                balanceList.clear()
                if (dataSnapshot.getValue() != null) {
                    val leaveBalanceMap: HashMap<*, *> = dataSnapshot.getValue() as HashMap<*, *>
                    setBalanceMap(leaveBalanceMap)
                    LogInstrumentation.d("LeaveBalance", leaveBalanceMap.toString())
                }
                // No map child was added, so setAdapter never ran; the adapter is notified here so
                // the old rows disappear.
                if (balanceList.isEmpty()) {
                    mLeaveBalanceAdapter.notifyDataSetChanged()
                    mEmptyTextView.text = context.getString(ResourceIds3.no_leave_balance)
                    mEmptyTextView.visibility = VISIBLE
                }
            }
        })
    }

    fun setBalanceMap( leaveBalanceMap : HashMap<*,*>) {
        for ((key, value) in leaveBalanceMap) {
            LogInstrumentation.d("LeaveMap", "$key$value")

            // Children whose value is not a map are skipped and produce no row.
            if (leaveBalanceMap[key] is HashMap<*, *>) {
                val balance =leaveBalanceMap[key] as java.util.HashMap<*, *>
                // An entry without a name takes its key as the name, so a child keyed "casual"
                // becomes a row named "casual". This writes into the snapshot's own map.
                if(!balance.containsKey("name") ) {
                    (leaveBalanceMap[key] as java.util.HashMap<Any?, Any?>)["name"] = key
                }
                balanceList.add((leaveBalanceMap[key] as HashMap<*, *>?)!!)
                // Rebuilds the adapter and re-sorts after every entry; the last call leaves the
                // full list sorted.
                setAdapter()
            }
        }
    }

    fun onBackwardYearImageClicked() {
        // Steps back from the stored year, e.g. from year Y to Y-1. The label and the subscription
        // are both updated.
        val previousYear = year.minus(1)
        mYearRangeTextView.text = "Jan $previousYear to Dec $previousYear"
        getLeaveBalance(previousYear)
    }

    fun onForwardYearImageClicked() {
        val nextYear = year.plus(1)
        mYearRangeTextView.text = "Jan ${nextYear} to Dec $nextYear"
        getLeaveBalance(year = nextYear)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Re-registers only if a subscription exists; removing first keeps the listener from being
        // registered twice.
        mBalanceListener?.let {
            mBalanceRef?.removeEventListener(it)
            mBalanceRef?.addValueEventListener(it)
        }
    }

    override fun onDetachedFromWindow() {
        // Stops updates while the view is off screen; onAttachedToWindow restores them.
        mBalanceListener?.let { mBalanceRef?.removeEventListener(it) }
        super.onDetachedFromWindow()
    }

    override fun onClick(v: View?) {
        // Routes the click by view id, since both arrows share this listener.
        if(v?.id == ResourceIds.forward_year_image_view) {
            onForwardYearImageClicked()
        } else if(v?.id == ResourceIds.backward_year_image_view) {
            onBackwardYearImageClicked()
        }
    }
}
