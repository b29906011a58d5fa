/*
 * A user record filled by Gson from JSON, with @SerializedName mapping snake_case keys such as
 * device_id onto properties. Keys missing from the JSON leave their properties null.
 */
package com.pribezo.autoexpert.models

import com.google.gson.annotations.SerializedName

class UserInfo {

    @SerializedName("id")
    var id: String? = null

    @SerializedName("name")
    var name: String? = null

    @SerializedName("email")
    var email: String? = null

    @SerializedName("device_id")
    var deviceId: String? = null

    @SerializedName("created_at")
    var createdAt: String? = null

    @SerializedName("updated_at")
    var updatedAt: String? = null
}
