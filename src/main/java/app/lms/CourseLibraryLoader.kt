/*
 * Loads a course library from Firebase Realtime Database and reports it through section and item
 * callbacks. loadUserCourseLibrary reads the user's library id and falls back to
 * loadDefaultCourseLibrary for the organization's id; either path then calls loadCourseSections,
 * which streams the library's categories as sections through a child listener. loadSectionItems
 * listens on one section's courseCategory node and passes its payload to
 * loadSectionItemsFromPayload, which sorts the courses by seq; addSectionItem then fetches course
 * details one after another. The object keeps the current sections listener and one items listener
 * per path, and replaces them on each new load.
 */
package app.lms

import callbacks.CourseSectionCallback
import callbacks.SectionItemCallback
import android.content.Context
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener
import com.renrirel.knownuggetssdk.Helper
import com.renrirel.knownuggetssdk.lms.views.CourseLanguageSelection.LanguageSelectionView
import com.renrirel.knownuggetssdk.lms.views.CourseMainList.CourseFeedCache
import com.renrirel.knownuggetssdk.lms.views.courseLibrary.modelclass.CourseLibrarySection
import com.renrirel.knownuggetssdk.lms.views.courseLibrary.modelclass.CourseLibrarySectionItem
import com.renrirel.knownuggetssdk.utils.DataUtils
import com.newrelic.agent.android.instrumentation.LogInstrumentation

/**
 * A singleton, so the listener fields below are shared by every caller in the process.
 */
object CourseLibraryLoader {

    // The sections listener last attached; loading sections again removes it first, so a changed
    // library does not add one more listener.
    private var sectionsRef: DatabaseReference? = null
    private var sectionsListener: ChildEventListener? = null
    // The items listener last attached on each section's path; loading a section's items again
    // removes it first.
    private val sectionItemsListeners = HashMap<String, ValueEventListener>()

    /**
     * The value at config/defaultCourseLibrary must be a string id; every change to it reloads the
     * sections for that id.
     */
    fun loadDefaultCourseLibrary(context: Context, courseLibrarySectionsCallback: CourseSectionCallback) {
        val clientKey = DataUtils.getOrganization(context)
        val ref = Helper.clientOrgRef(context).child(clientKey).child("config").child("defaultCourseLibrary")
        // keepSynced(true) keeps this path synced in the local cache even while no listener is
        // attached.
        ref.keepSynced(true)
        ref.addValueEventListener(object : ValueEventListener {
            override fun onCancelled(error: DatabaseError) {
                courseLibrarySectionsCallback?.onEmpty()
            }

            override fun onDataChange(snapshot: DataSnapshot) {
                try {
                    if (snapshot.value != null) {
                        // A non-string value makes this cast throw, and the catch below then
                        // reports empty.
                        val nuggetId = snapshot.value as String
                        loadCourseSections(context, courseLibrarySectionsCallback,nuggetId)
                    } else {
                        courseLibrarySectionsCallback?.onEmpty()
                    }
                } catch (exception: Exception) {
                    courseLibrarySectionsCallback?.onEmpty()
                }
            }
        })
    }

    fun loadCourseSections(context: Context, courseLibrarySectionsCallback: CourseSectionCallback, nuggetID: String) {
        val clientKey = DataUtils.getOrganization(context)
        // Called before the new listener delivers any section of this library.
        courseLibrarySectionsCallback.onReset()
        val ref = Helper.clientOrgRef(context).child(clientKey).child("nuggets").child("courseLibrary").child(nuggetID).child("payload").child("categories")
        ref.keepSynced(true)
        // Removes the old listener from the ref it was attached to, not from the new ref, because
        // the library id may have changed.
        sectionsListener?.let { sectionsRef?.removeEventListener(it) }
        sectionsRef = ref
        // addChildEventListener returns the listener it attaches, so it can be stored for removal
        // on the next load.
        sectionsListener = ref.addChildEventListener(object : ChildEventListener {
            override fun onChildAdded(snapshot: DataSnapshot, s: String?) {
                // Children with a null value are skipped, and a child that getValue cannot map to
                // a section sends nothing.
                snapshot.value?.apply {
                    val section = snapshot.getValue(CourseLibrarySection::class.java)
                    section?.let { courseLibrarySectionsCallback.onSectionLoaded(it) }
                }
            }

            // Changes to an existing section and reorders are ignored; only adds, removes and
            // cancellation reach the callback.
            override fun onChildChanged(snapshot: DataSnapshot, s: String?) {

            }

            override fun onChildRemoved(snapshot: DataSnapshot) {
                snapshot.value?.apply {
                    val section = snapshot.getValue(CourseLibrarySection::class.java)
                    section?.let { courseLibrarySectionsCallback.onSectionRemoved(it) }
                }
            }

            override fun onChildMoved(snapshot: DataSnapshot, s: String?) {

            }

            override fun onCancelled(error: DatabaseError) {
                courseLibrarySectionsCallback.onEmpty()
            }
        })
    }

    fun loadSectionItems(context: Context, nuggetID: String, courseLibrarySectionsItemsCallback: SectionItemCallback) {
        val clientKey = DataUtils.getOrganization(context)
        val ref = Helper.clientOrgRef(context).child(clientKey).child("nuggets").child("courseCategory").child(nuggetID)
        ref.keepSynced(true)
        // The map is keyed by the ref's URL string, so loading the same section again replaces its
        // listener while other sections keep theirs.
        sectionItemsListeners.remove(ref.toString())?.let { ref.removeEventListener(it) }
        sectionItemsListeners[ref.toString()] = ref.addValueEventListener(object : ValueEventListener {
            override fun onCancelled(error: DatabaseError) {
                courseLibrarySectionsItemsCallback.onEmpty()
            }

            override fun onDataChange(snapshot: DataSnapshot) {
                if (snapshot.value != null) {
                    // The node is read as a map that holds name and payload.courses.
                    var nuggetPayload = snapshot.value as HashMap<String, Any>
                    courseLibrarySectionsItemsCallback.onSectionFailed(nuggetID)
                    if (nuggetPayload.isEmpty())
                        courseLibrarySectionsItemsCallback.onEmpty()
                    else
                        loadSectionItemsFromPayload(context, nuggetPayload, courseLibrarySectionsItemsCallback)
                }
            }
        })

    }

    fun loadSectionItemsFromPayload(context: Context, nuggetPayload: HashMap<String, Any>, courseLibrarySectionItemsCallback: SectionItemCallback) {
        // A node without a payload entry is reported as empty.
        if(nuggetPayload.get("payload")!=null){
           val payload = nuggetPayload.get("payload") as HashMap<String, Any>
           val courses = payload.get("courses") as ArrayList<HashMap<String, Any>>
           if(courses.size > 1) {
               // Sorts the courses in ascending order of their Long seq, so seq 3, 1, 2 becomes 1,
               // 2, 3; every course needs a Long seq or the cast throws.
               courses.sortWith(Comparator { a: HashMap<String, Any>, b:HashMap<String, Any> -> compareValues(a.get("seq") as Long, b.get("seq") as Long).toInt() })
           }
            // The section name comes from the node's name entry; toString gives "null" if that
            // entry is missing.
            addSectionItem(context, nuggetPayload.get("name").toString(), courses, courseLibrarySectionItemsCallback)
        }
        else{
            courseLibrarySectionItemsCallback.onEmpty()
        }
    }

    // Loads the courses one at a time; each loaded course is removed from the list before the next one is requested
    fun addSectionItem(context: Context, sectionName: String, courses: ArrayList<HashMap<String, Any>>, courseLibrarySectionItemsCallback: SectionItemCallback) {
        val item = CourseLibrarySectionItem()
        // Requires a non-empty list; only the first course is fetched, by its id.
        item.id = courses[0]["id"].toString()
        CourseFeedCache.loadLanguageDetails(context, item.id, object: LanguageSelectionView.CourseLoadCallback {
            override fun onCourseLoaded(courseDetail: HashMap<String, Any>) {
                LogInstrumentation.d("sectionItemsAddedDet",""+courseDetail)
                // The course id is copied into the detail map under "key" before the item is
                // passed on.
                courseDetail.set("key",item.id)
                item.courseMap = courseDetail
                courseLibrarySectionItemsCallback.onItemAdded(item,sectionName)
                // Shrinks the caller's list in place; with courses A, B, C, A is added and
                // removed, then the call repeats for B and then C, so items arrive in seq order.
                courses.removeAt(0)
                if(courses.size>0){
                    addSectionItem(context, sectionName, courses, courseLibrarySectionItemsCallback)
                }
            }

            // A failed detail load reports empty, and the courses after it are never requested.
            override fun onCourseLoadFailed() {
                courseLibrarySectionItemsCallback.onEmpty()
            }
        })
    }

    fun loadUserCourseLibrary(context: Context, courseLibrarySectionsCallback: CourseSectionCallback) {
        // Without an authenticated user there is no userFeed path to read, so empty is reported at
        // once.
        if (!Helper.isAuthenticated(context) || Helper.getUser(context) == null) {
            courseLibrarySectionsCallback?.onEmpty()
            return
        }
        val clientKey = DataUtils.getOrganization(context)
        val userUid = Helper.getUserUid(context)
        val ref = Helper.clientOrgRef(context).child(clientKey).child("userFeed").child(userUid).child("courseLibrary")
        ref.keepSynced(true)
        ref.addValueEventListener(object : ValueEventListener {
            override fun onCancelled(error: DatabaseError) {
                courseLibrarySectionsCallback?.onEmpty()
            }

            override fun onDataChange(snapshot: DataSnapshot) {
                if (snapshot.value != null) {
                    val nuggetPayload = snapshot.value as HashMap<String, Any>
                    // Only the first key of the map is used as the library id; with several keys,
                    // which one comes first depends on HashMap iteration order.
                    loadCourseSections(context, courseLibrarySectionsCallback, nuggetPayload.keys.first().toString())
                } else {
                    // No user-specific library, fall back to the organization's default one
                    loadDefaultCourseLibrary(context, courseLibrarySectionsCallback)
                }
            }
        })
    }
}
