package com.pribezo.autoexpert.utils

import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.pribezo.autoexpert.models.IntimationImageModel
import com.pribezo.autoexpert.models.IntimationModel
import com.pribezo.autoexpert.models.UserInfo

/**
 * Reads from sharedPreferences and writes through the shared editor. Objects are kept as JSON
 * strings; each read builds new objects, so a changed list has to be stored back.
 */
class UserPreferences(
    private val sharedPreferences: SharedPreferences,
    private val editor: SharedPreferences.Editor
) {
    private val gson = Gson()

    var loginStatus: Boolean
        get() = sharedPreferences.getBoolean(LOGIN_STATUS, false)
        set(value) = editor.putBoolean(LOGIN_STATUS, value).apply()

    /**
     * True once the location notice has been confirmed.
     */
    var backDialog: Boolean
        get() = sharedPreferences.getBoolean(BACK_DIALOG, false)
        set(value) = editor.putBoolean(BACK_DIALOG, value).apply()

    var intimationsList: ArrayList<IntimationModel>
        get() = gson.fromJson(sharedPreferences.getString(INTIMATIONS_LIST, null) ?: "[]",
            object : TypeToken<ArrayList<IntimationModel>>() {}.type)
        set(value) = editor.putString(INTIMATIONS_LIST, gson.toJson(value)).apply()

    /**
     * With no user stored, every field of the returned UserInfo is null.
     */
    fun getUserInfo(): UserInfo {
        return gson.fromJson(sharedPreferences.getString(USER_INFO, null) ?: "{}", UserInfo::class.java)
    }

    fun storeUserInfo(userInfo: UserInfo) {
        editor.putString(USER_INFO, gson.toJson(userInfo)).apply()
    }

    /**
     * Empty until a location is known.
     */
    fun getUserLatitude(): String = sharedPreferences.getString(USER_LATITUDE, null) ?: ""

    fun setUserLatitude(latitude: String) {
        editor.putString(USER_LATITUDE, latitude).apply()
    }

    fun getUserLongitude(): String = sharedPreferences.getString(USER_LONGITUDE, null) ?: ""

    fun setUserLongitude(longitude: String) {
        editor.putString(USER_LONGITUDE, longitude).apply()
    }

    /**
     * The returned list is an ArrayList, empty when nothing is stored for this intimation.
     */
    fun getIntimationUploadingList(intimationId: String): List<IntimationImageModel> {
        return gson.fromJson(sharedPreferences.getString(UPLOADING_LIST + intimationId, null) ?: "[]",
            object : TypeToken<ArrayList<IntimationImageModel>>() {}.type)
    }

    fun storeIntimationUploadingList(intimationId: String, list: List<IntimationImageModel>) {
        editor.putString(UPLOADING_LIST + intimationId, gson.toJson(list)).apply()
    }

    /**
     * Removes every stored value, the backDialog flag included.
     */
    fun clear() {
        editor.clear().apply()
    }

    companion object {
        private const val LOGIN_STATUS = "login_status"
        private const val BACK_DIALOG = "back_dialog"
        private const val USER_INFO = "user_info"
        private const val USER_LATITUDE = "user_latitude"
        private const val USER_LONGITUDE = "user_longitude"
        private const val INTIMATIONS_LIST = "intimations_list"
        private const val UPLOADING_LIST = "uploading_list_"
    }
}
