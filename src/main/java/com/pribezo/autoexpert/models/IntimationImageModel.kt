/*
 * A mutable record for one intimation image holding ids, position, status, remote and local URLs,
 * a signature flag and coordinates kept as strings. Fields stay zero, empty or null until set.
 */
package com.pribezo.autoexpert.models

class IntimationImageModel {
    var id: Int = 0
    var position: Int = 0
    var isSignature: Boolean = false
    var status: Int = 0
    var typeId: String = ""
    var intimationId: String = ""
    var imageUrl: String = ""
    var localUrl: String = ""
    var formattedTime: String = ""
    var background_image_id: Int = 0
    var backgroundImageUrl: String? = null
    var createdAt: String? = null
    var laltitude: String? = null
    var longitude: String? = null
}
