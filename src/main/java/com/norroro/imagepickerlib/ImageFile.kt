package com.norroro.imagepickerlib

/**
 * A file listed in the gallery. checked is 1 while the file is selected, 0 otherwise.
 */
class ImageFile(var path: String, var checked: Int = 0)
