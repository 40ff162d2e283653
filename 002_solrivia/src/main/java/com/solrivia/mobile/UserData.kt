package com.solrivia.mobile

/**
 * Both stay null until set; Java callers reach them as static accessors.
 */
object UserData {
    /**
     * Specifies the age of the user.
     */
    @JvmStatic
    var age: Int? = null

    /**
     * Specifies the gender of the user.
     */
    @JvmStatic
    var gender: String? = null
}
