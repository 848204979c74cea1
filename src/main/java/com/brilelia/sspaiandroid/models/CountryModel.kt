/*
 * Country record defaulting to China; isChina tests only the id, not code or name.
 */
package com.brilelia.sspaiandroid.models

data class CountryModel (
    val id : Int = 1,
    val code : String = "86",
    val name_zh : String = "中国"
) {
    fun isChina(): Boolean{
        return this.id == 1
    }
}
