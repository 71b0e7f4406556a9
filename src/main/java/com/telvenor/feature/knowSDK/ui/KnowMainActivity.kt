/*
 * Hosts the training portal: a two-tab ViewPager of courses shown only after the nuggets SDK
 * authenticates the user. onCreate starts load timing, inflates the binding, starts
 * authentication, wires the back button and builds the tabs. The tabs exist from the start but
 * stay hidden behind a progress bar until onInitialised reveals them; an authentication error
 * closes the activity. Tab titles come from TabLayoutMediator, and each tab selection is reported
 * to analytics.
 */
package com.telvenor.feature.knowSDK.ui

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.swiggy.telvenor.R
import com.telvenor.feature.knowSDK.helpers.CoursesAdapter
import com.telvenor.feature.knowSDK.helpers.KnowSDKHelper
import app.session.AppEnvironment
import st.ActivityKnowMainBinding
import ui.Analytics
import dk.AppComponent
import nc.AppMeasure

class KnowMainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityKnowMainBinding
    /**
     * This single instance is handed to CoursesAdapter and later asked to hide its progress bar,
     * so it must stay the same object for the activity's life.
     */
    var knowMYCourses: KnowMyCourses = KnowMyCourses()

    /**
     * Same flow as the announcements screen, but success reveals the header, tabs and pager
     * instead of inflating a stub.
     */
    private fun authenticateKNOWSDK() {
        binding.progressBar.visibility = View.VISIBLE
        val userDetails = AppEnvironment.getUserDetails(this@KnowMainActivity)
        val tags =
            KnowSDKHelper.getKnowTags(userDetails.role, userDetails.storeId, userDetails.city)
        KnowSDKHelper.authenticateSDK(
            this@KnowMainActivity,
            userDetails.userId,
            userDetails.name,
            tags,
            object : KnowSDKHelper.OnSDKInitialised {
                override fun onError() {
                    KnowSDKHelper.sendKnowSDKAnalyticsEvent(
                        this@KnowMainActivity,
                        "know_sdk_auth_failure",
                        ""
                    )
                    // No result is set, so a caller waiting for one receives RESULT_CANCELED.
                    finish()
                }

                override fun onInitialised() {
                    KnowSDKHelper.sendKnowSDKAnalyticsEvent(
                        this@KnowMainActivity,
                        "know_sdk_auth_success",
                        ""
                    )
                    binding.progressBar.visibility = View.GONE
                    binding.header.visibility = View.VISIBLE
                    binding.backButton.visibility = View.VISIBLE
                    binding.titleText.visibility = View.VISIBLE
                    binding.tabLayout.visibility = View.VISIBLE
                    binding.viewPager.visibility = View.VISIBLE
                }
            }
        )
    }

    private fun createTabView() {
        binding.tabLayout.tabGravity = TabLayout.GRAVITY_FILL
        // The adapter receives the fragment manager and lifecycle, a page count of 2 and the
        // shared my-courses fragment.
        val adapter = CoursesAdapter(
            supportFragmentManager,
            lifecycle, 2, knowMYCourses
        )
        binding.viewPager.adapter = adapter
        // The pager creates the page's view when it lays out, so the bar is hidden after that.
        binding.viewPager.post { knowMYCourses.hideProgressBar() }

        // Titles by page: 0 is my courses, 1 is completed; any other position falls back to the
        // my-courses title.
        TabLayoutMediator(binding.tabLayout, binding.viewPager) { tab, position ->
            tab.text = when (position) {
                0 -> getString(R.string.know_my_courses)
                1 -> getString(R.string.completed)
                else -> getString(R.string.know_my_courses)
            }
        }.attach()

        binding.tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            // Besides moving the pager, each selection logs its index; for example, choosing the
            // Completed tab sends "Tab Position: 1".
            override fun onTabSelected(tab: TabLayout.Tab) {
                binding.viewPager.currentItem = tab.position
                KnowSDKHelper.sendKnowSDKAnalyticsEvent(
                    this@KnowMainActivity,
                    "tab_position",
                    "Tab Position: ${tab.position}",
                    "click"
                )
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}

            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
    }

    /**
     * Authentication starts before the tabs are built, so the pager is set up while still hidden
     * and appears only when onInitialised runs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        Analytics.getInstance(AppComponent.instance)
            .log("know_sdk_activity_load_time")
        AppMeasure.start("know_sdk_activity_load_time")
        super.onCreate(savedInstanceState)
        binding = ActivityKnowMainBinding.inflate(layoutInflater)
        val view = binding.root
        setContentView(view)
        authenticateKNOWSDK()

        // Routing through onBackPressed keeps the back button and the system back gesture on the
        // same analytics path.
        binding.backButton.setOnClickListener {
            onBackPressed()
        }
        binding.titleText.text = getString(R.string.training_portal)
        createTabView()
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Ends the load-time measurement started in onCreate; unlike the announcements screen, no
        // screen-view event is sent here.
        AppMeasure.end("know_sdk_activity_load_time")
    }

    private fun onBackPressAnalytics() {
        KnowSDKHelper.sendKnowSDKAnalyticsEvent(
            this,
            "back_button_press",
            "",
            "click"
        )
    }


    /**
     * super.onBackPressed runs first and begins finishing the activity; the analytics event and
     * the explicit finish follow.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        onBackPressAnalytics()
        finish()
    }
}
