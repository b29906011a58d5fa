/*
 * Builds each endpoint URL by appending a fixed path to the server base. The base is read from the
 * api.server system property on every access, with a built-in default. Setting the property
 * therefore redirects every URL read afterwards.
 */
package com.pribezo.autoexpert.api

object ApiUrl {

    val loginUrl: String
        get() = getServer() + "/login"

    val logoutUrl: String
        get() = getServer() + "/logout/"

    val fetchIntimationsUrl: String
        get() = getServer() + "/intimations"

    val fetchIntimationImagesUrl: String
        get() = getServer() + "/intimation/image-list/"

    val deleteIntimationImageUrl: String
        get() = getServer() + "/intimation/delete-image/"

    val uploadIntimationImageUrl: String
        get() = getServer() + "/intimation/upload"

    val closeIntimationUrl: String
        get() = getServer() + "/intimation/update-status/"

    val updateLocationUrl: String
        get() = getServer() + "/update-location"


    /**
     * System.getProperty returns the default when api.server is unset.
     */
    private fun getServer(): String {
        return System.getProperty("api.server", "https://inspection-service.example/api")
    }
}
