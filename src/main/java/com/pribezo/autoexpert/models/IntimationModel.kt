/*
 * An intimation model that Gson fills from JSON using the snake_case key in each @SerializedName,
 * and that Android can pass between components as a Parcelable. It has nine nullable strings,
 * which are parcelled as a flat, ordered sequence.
 */
package com.pribezo.autoexpert.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class IntimationModel() : Parcelable {

    @SerializedName("id")
    var id: String? = null

    @SerializedName("vehical_no")
    var vehicalNo: String? = null

    @SerializedName("insured_name")
    var insuredName: String? = null

    @SerializedName("phone")
    var phone: String? = null

    @SerializedName("pre_inspection_address")
    var preInspectionAddress: String? = null

    @SerializedName("appointment_date_time")
    var appointmentDateTime: String? = null

    @SerializedName("vehicle_type")
    var vehicleType: String? = null

    @SerializedName("make")
    var make: String? = null

    @SerializedName("model")
    var model: String? = null

    /**
     * Fields are read in the same order that writeToParcel writes them. Changing the order in only
     * one place shifts every later value into the wrong property.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readString()
        vehicalNo = parcel.readString()
        insuredName = parcel.readString()
        phone = parcel.readString()
        preInspectionAddress = parcel.readString()
        appointmentDateTime = parcel.readString()
        vehicleType = parcel.readString()
        make = parcel.readString()
        model = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(vehicalNo)
        parcel.writeString(insuredName)
        parcel.writeString(phone)
        parcel.writeString(preInspectionAddress)
        parcel.writeString(appointmentDateTime)
        parcel.writeString(vehicleType)
        parcel.writeString(make)
        parcel.writeString(model)
    }

    /**
     * Returns 0 because the parcel holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The companion is named CREATOR so the platform finds it as the static CREATOR field when it
     * rebuilds instances.
     */
    companion object CREATOR : Parcelable.Creator<IntimationModel> {
        override fun createFromParcel(parcel: Parcel): IntimationModel {
            return IntimationModel(parcel)
        }

        override fun newArray(size: Int): Array<IntimationModel?> {
            return arrayOfNulls(size)
        }
    }

}
