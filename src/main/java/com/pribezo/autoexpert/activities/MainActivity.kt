/*
 * MainActivity lists the user's intimations and keeps the device location saved in the user
 * preferences. onCreate shows a progress dialog and sends a fetch request whose
 * FetchIntimationsListener callback rebuilds the list from the stored preferences, resets stale
 * uploads and starts or nudges UploadService. Tapping a row goes through startIntimationDetails,
 * which first fetches the intimation's images when none are stored locally and then calls itself
 * again to open DetailsActivity. The callers share one progressDialog field, the adapter reads the
 * itemsList instance in place, and location updates begin in onCreate and are removed in
 * onDestroy.
 */
package com.pribezo.autoexpert.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.PopupMenu
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import com.pribezo.autoexpert.R
import com.pribezo.autoexpert.adapters.MainListAdapter
import com.pribezo.autoexpert.api.ApiResponseListener
import com.pribezo.autoexpert.api.ServiceRequest
import com.pribezo.autoexpert.customdialogs.CustomDialog
import com.pribezo.autoexpert.customdialogs.CustomProgressDialog
import com.pribezo.autoexpert.customviews.CustomTextView
import com.pribezo.autoexpert.customviews.SimpleDividerItemDecoration
import com.pribezo.autoexpert.models.EventMessage
import com.pribezo.autoexpert.models.IntimationModel
import com.pribezo.autoexpert.services.UploadService
import com.pribezo.autoexpert.utils.MyApplication
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import org.greenrobot.eventbus.EventBus
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.regex.Pattern
import android.location.Location
import android.os.Looper

class MainActivity : AppCompatActivity() {

    /**
     * Shared by every request. Each request that shows a dialog overwrites this field, and each
     * listener hides whichever dialog is current.
     */
    private var progressDialog: CustomProgressDialog? = null

    /**
     * This same instance is handed to MainListAdapter, so it is changed in place and the adapter
     * must be notified after each rebuild.
     */
    private val itemsList = ArrayList<IntimationModel>()
    /**
     * Set by ListItemClickListener and read by startIntimationDetails, including when
     * FetchIntimationImages calls that method again after its request.
     */
    private var selectedPosition: Int = 0

    private var fusedLocationClient: FusedLocationProviderClient? = null
    private var mLocationRequest: LocationRequest? = null
    /**
     * Must be assigned by defineLocationCallBack before startLocationUpdates runs, because that
     * method unwraps it with !!.
     */
    private var locationCallback: LocationCallback? = null

    val TAG: String = "LIFE_CYCLE_ACTIVITY"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_activity)
        supportActionBar?.hide()

        // A missing name shows as an empty label.
        findViewById<CustomTextView>(R.id.user_name).text =
            MyApplication.instance.getUserPreferences().getUserInfo().name ?: ""

        findViewById<RecyclerView>(R.id.listView).layoutManager = LinearLayoutManager(this)

        findViewById<RecyclerView>(R.id.listView).addItemDecoration(
            SimpleDividerItemDecoration(this)
        )
        findViewById<RecyclerView>(R.id.listView).adapter =
            MainListAdapter(this, itemsList, ListItemClickListener())

        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshView).setColorSchemeResources(
            R.color.colorPrimary,
            android.R.color.holo_green_dark,
            android.R.color.holo_orange_dark,
            android.R.color.holo_blue_dark
        )
        // A pull-to-refresh fetches without a progress dialog. The spinner is stopped in
        // loadIntimationsList on success or in FetchIntimationsListener.onError on failure.
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshView).setOnRefreshListener {
            val apiRequest = ServiceRequest(FetchIntimationsListener())
            apiRequest.fetchIntimationsRequest()
        }
        progressDialog = CustomProgressDialog(this)
        progressDialog?.displayDialog()
        val apiRequest = ServiceRequest(FetchIntimationsListener())
        apiRequest.fetchIntimationsRequest()

        findViewById<ImageView>(R.id.menu_btn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                openMenu()
            }
        })

        //Location
        MyApplication.instance.getLocation()
        // The order matters: the callback has to exist before startLocationUpdates passes it to
        // requestLocationUpdates.
        defineLocationCallBack()
        startLocationUpdates()

        Log.e(TAG, "onCreate");
    }

    override fun onDestroy() {
        // Detaches the callback so the fused client stops posting results to a destroyed activity.
        stopLocationUpdates()
        Log.e(TAG, "onDestroy");
        super.onDestroy()
    }

    /**
     * Finishes without calling super. onActivityResult also reaches this when the user declines
     * the location settings prompt.
     */
    override fun onBackPressed() {
        finish()
    }

    /**
     * Shows the empty-list placeholder only when itemsList has no entries.
     */
    private fun updateUI() {
        //ui update
        if (itemsList.isEmpty()) {
            findViewById<CustomTextView>(R.id.defaultTxt).visibility = View.VISIBLE
        } else {
            findViewById<CustomTextView>(R.id.defaultTxt).visibility = View.GONE
        }
    }

    /**
     * Rebuilds itemsList from intimationsList in the preferences, not from the request result. It
     * also stops the refresh spinner, because this method ends both the pull and the first load.
     */
    private fun loadIntimationsList() {
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshView).isRefreshing = false

        // The list is cleared and refilled rather than replaced, so the adapter keeps the same
        // reference.
        itemsList.clear()

        val intimationsList = MyApplication.instance.getUserPreferences().intimationsList

        val isServiceRunning = MyApplication.instance.isServiceRunning(UploadService::class.java)
        for (model in intimationsList) {

            // Upload state is rewritten only when UploadService is not running: every stored image
            // entry at UPLOADING becomes FAILED and the list is saved back, before the service
            // is started below.
            if (!isServiceRunning) {
                //set uploading images to hold status
                val imageList = MyApplication.instance.getUserPreferences()
                    .getIntimationUploadingList(model.id!!)

                for (count in imageList.indices) {
                    if (imageList[count].status == DetailsActivity.UPLOADING) {
                        imageList[count].status = DetailsActivity.FAILED
                    }
                }

                MyApplication.instance.getUserPreferences()
                    .storeIntimationUploadingList(model.id!!, imageList)
            }

            // getModel changes the stored object in place before it is added.
            itemsList.add(getModel(model))
        }

        // The adapter is set in onCreate, so the !! cannot fail once the activity is created.
        findViewById<RecyclerView>(R.id.listView).adapter!!.notifyDataSetChanged()

        updateUI()

        // A stopped service is started fresh. A running one is told through EventBus to pick up
        // pending uploads, whose FAILED entries were not touched in this pass.
        if (!isServiceRunning) {
            startService(Intent(this, UploadService::class.java))
        } else {
            EventBus.getDefault().post(EventMessage(EventMessage.START_PENDING_UPLOAD, ""))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A successful result from DetailsActivity reloads the list with a progress dialog, as on
        // first launch.
        if (requestCode == DetailsActivity.REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            progressDialog = CustomProgressDialog(this)
            progressDialog?.displayDialog()
            val apiRequest = ServiceRequest(FetchIntimationsListener())
            apiRequest.fetchIntimationsRequest()
        }

        //Location Enable
        if (requestCode == LOCATION_REQUEST_CHECK_SETTINGS) {
            // Handles the result of the settings resolution started in startLocationUpdates.
            // RESULT_OK retries the updates, and any other result closes the activity.
            when (resultCode) {
                Activity.RESULT_OK -> {
                    startLocationUpdates()
                }
                else -> {
                    onBackPressed()
                }
            }
        }
    }

    /**
     * Builds the popup anchored to the menu button. Logout asks for confirmation before sending
     * the logout request, and About opens AboutActivity.
     */
    private fun openMenu() {
        val popup = PopupMenu(this, findViewById<ImageView>(R.id.menu_btn))
        val inflater = popup.menuInflater
        inflater.inflate(R.menu.main_menu, popup.menu)
        popup.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {
                if (item.itemId == R.id.logout) {
                    val customLogoutDialog = CustomDialog(
                        this@MainActivity,
                        object : CustomDialog.ConfirmDialogListener() {
                            override fun onConfirm() {
                                progressDialog = CustomProgressDialog(this@MainActivity)
                                progressDialog?.displayDialog()

                                val apiRequest = ServiceRequest(LogoutListener())
                                apiRequest.logoutRequest()
                            }
                        })
                    customLogoutDialog.showConfirmDialog(null, "Logout From Application")
                } else if (item.itemId == R.id.about) {
                    AboutActivity.start(this@MainActivity, null)
                }
                // Returns true for every item, including ids neither branch handles.
                return true
            }
        })
        popup.show()
    }

    /**
     * The result argument is ignored on success, because loadIntimationsList reads the list from
     * preferences.
     */
    private inner class FetchIntimationsListener : ApiResponseListener {
        override fun onCompleted(result: Any) {
            if (progressDialog != null)
                progressDialog?.hideDialog()

            loadIntimationsList()
        }

        override fun onError(errorMessage: String) {
            if (progressDialog != null)
                progressDialog?.hideDialog()

            findViewById<SwipeRefreshLayout>(R.id.swipeRefreshView).isRefreshing = false

            val customDialog = CustomDialog(this@MainActivity)
            customDialog.showDialog(errorMessage)
        }
    }

    /**
     * When the selected intimation has no stored uploading list, the images are fetched first.
     * FetchIntimationImages then calls this method again to repeat the check, and it opens details
     * once the list is non-empty.
     */
    private fun startIntimationDetails() {
        if (MyApplication.instance.getUserPreferences()
                .getIntimationUploadingList(itemsList[selectedPosition].id!!).isEmpty()
        ) {
            progressDialog = CustomProgressDialog(this)
            progressDialog?.displayDialog()

            val apiRequest = ServiceRequest(FetchIntimationImages())
            apiRequest.fetchIntimationImagesRequest(itemsList[selectedPosition].id!!)
        } else {
            val bundle = Bundle()
            // The selected model, already reformatted by getModel, is passed under the key "data".
            bundle.putParcelable("data", itemsList[selectedPosition])
            DetailsActivity.start(this, bundle)
        }
    }

    private inner class FetchIntimationImages : ApiResponseListener {
        override fun onCompleted(result: Any) {
            if (progressDialog != null)
                progressDialog?.hideDialog()

            startIntimationDetails()
        }

        override fun onError(errorMessage: String) {
            if (progressDialog != null)
                progressDialog?.hideDialog()

            val customDialog = CustomDialog(this@MainActivity)
            customDialog.showDialog(errorMessage)
        }
    }

    private inner class ListItemClickListener : MainListAdapter.ItemClickListener {
        override fun onClick(position: Int) {
            // Taps are ignored while a pull-to-refresh is running, because loadIntimationsList is
            // about to clear and rebuild itemsList.
            if (!findViewById<SwipeRefreshLayout>(R.id.swipeRefreshView).isRefreshing) {
                selectedPosition = position
                startIntimationDetails()
            }
        }
    }

    /**
     * On success it clears the application state through logout() and opens LoginActivity. On
     * failure it only shows the message as a toast.
     */
    inner class LogoutListener : ApiResponseListener {
        override fun onCompleted(result: Any) {
            if (progressDialog != null)
                progressDialog?.hideDialog()

            MyApplication.instance.logout()
            LoginActivity.start(this@MainActivity, null)
        }

        override fun onError(errorMessage: String) {
            if (progressDialog != null)
                progressDialog?.hideDialog()

            Toast.makeText(this@MainActivity, errorMessage, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Each field is unwrapped with !!, so an intimation missing any of these values throws here. A
     * second pass over the same object would reformat an already formatted date and leave it
     * empty.
     */
    private fun getModel(model: IntimationModel): IntimationModel {
        model.insuredName = capitalize(model.insuredName!!)
        model.vehicleType = capitalize(model.vehicleType!!)
        model.make = capitalize(model.make!!)
        model.model = capitalize(model.model!!)
        model.preInspectionAddress = capitalize(model.preInspectionAddress!!)

        model.appointmentDateTime = getFormattedDate(model.appointmentDateTime!!)

        return model
    }

    /**
     * Capitalizes every run of letters and leaves other characters as they are. For example, "JOHN
     * o'neil 4x4" becomes "John O'Neil 4X4": the runs are JOHN, o, neil and x, and the digits,
     * spaces and apostrophe are copied through by appendReplacement and appendTail.
     */
    private fun capitalize(capString: String): String {
        val capBuffer = StringBuffer()
        val capMatcher = Pattern.compile("([a-z])([a-z]*)", Pattern.CASE_INSENSITIVE)
            .matcher(capString)
        while (capMatcher.find()) {
            capMatcher.appendReplacement(
                capBuffer,
                capMatcher.group(1).toUpperCase() + capMatcher.group(2).toLowerCase()
            )
        }

        return capMatcher.appendTail(capBuffer).toString()
    }

    /**
     * Turns "yyyy-MM-dd HH:mm:ss" text into "dd-MM-yyyy" and drops the time. Parsing and Calendar
     * both use the default time zone, so the day does not shift. Any parse failure is swallowed
     * and yields an empty string.
     */
    private fun getFormattedDate(date: String): String {
        var returnDate = ""
        try {
            val inputFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

            val dt = inputFormat.parse(date)

            val c = Calendar.getInstance()
            c.timeInMillis = dt.time

            // Calendar.MONTH is zero-based
            returnDate = "${String.format(
                "%02d",
                c.get(Calendar.DATE)
            )}-${String.format("%02d", c.get(Calendar.MONTH) + 1)}-${c.get(Calendar.YEAR)}"
        } catch (e: Exception) {
        }
        return returnDate
    }

    /**
     * The request code for the location settings dialog, matched in onActivityResult.
     */
    val LOCATION_REQUEST_CHECK_SETTINGS: Int = 1020

    /**
     * Returns silently unless fine or coarse location permission is already granted, since no
     * permission is requested here. It asks for high-accuracy updates every 5000 ms, accepting
     * them as often as every 1000 ms.
     */
    protected fun startLocationUpdates() {

        if (ActivityCompat.checkSelfPermission(
                this,
                android.Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(
                this,
                android.Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        mLocationRequest = LocationRequest()
        mLocationRequest?.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        mLocationRequest?.interval = 5000
        mLocationRequest?.fastestInterval = 1000

        var builder = LocationSettingsRequest.Builder()
            .addLocationRequest(mLocationRequest!!)

        var locationSettingsRequest: LocationSettingsRequest = builder.build()

        val locationSettingsResponseTask: Task<LocationSettingsResponse> =
            LocationServices.getSettingsClient(this).checkLocationSettings(locationSettingsRequest)

        // Only a resolvable failure shows the system settings dialog. Its answer arrives in
        // onActivityResult, which calls this method again on RESULT_OK. Other failures are
        // ignored.
        locationSettingsResponseTask.addOnFailureListener(OnFailureListener {
            if (it is ResolvableApiException) {
                try {
                    it.startResolutionForResult(
                        this@MainActivity,
                        LOCATION_REQUEST_CHECK_SETTINGS
                    )
                } catch (e: IntentSender.SendIntentException) {
                }
            }
        })

        // Updates are requested without waiting for the settings check. A new client replaces the
        // field on each call, so stopLocationUpdates removes the callback only from the latest
        // client.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        fusedLocationClient?.requestLocationUpdates(mLocationRequest!!, locationCallback!!, Looper.getMainLooper())

        fusedLocationClient?.getLastLocation()?.addOnSuccessListener(OnSuccessListener<Location> {
            // Got last known location. In some rare situations this can be null.
            if (it != null) {
                MyApplication.instance.getUserPreferences().setUserLatitude(it.latitude.toString())
                MyApplication.instance.getUserPreferences().setUserLongitude(it.longitude.toString())

                // Sends the last known coordinates with a null listener, so no success or error is
                // handled here.
                val apiRequest = ServiceRequest(null)
                apiRequest.uploadLocationRequest(MyApplication.instance.getUserPreferences().getUserLatitude(), MyApplication.instance.getUserPreferences().getUserLongitude())
            }
        })
    }

    /**
     * Does nothing if the callback or the client was never set.
     */
    private fun stopLocationUpdates() {
        locationCallback?.let { fusedLocationClient?.removeLocationUpdates(it) }
    }

    /**
     * Each result overwrites the stored coordinates, so the last location in a batch wins. These
     * updates are only saved, never uploaded.
     */
    private fun defineLocationCallBack() {
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult?) {

                if (locationResult == null) {
                    return
                }
                for (location in locationResult.locations) {
                    MyApplication.instance.getUserPreferences().setUserLatitude(location.latitude.toString())
                    MyApplication.instance.getUserPreferences().setUserLongitude(location.longitude.toString())
                }
            }
        }
    }

    companion object {
        /**
         * The context must be an Activity, because the cast throws otherwise. The caller is
         * finished and the screen slides in from the right.
         */
        fun start(context: Context, bundle: Bundle?) {
            val intent = Intent(context, MainActivity::class.java)
            if (bundle != null) {
                intent.putExtras(bundle)
            }
            val activity = context as Activity
            activity.startActivity(intent)
            activity.finish()
            activity.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left)
        }
    }
}
