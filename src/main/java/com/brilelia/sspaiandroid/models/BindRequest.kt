/*
 * Groups five fields for a bind request, and none has a default, so callers must pass all five.
 */
package com.brilelia.sspaiandroid.models

data class BindRequest(
		val phone:String,val nickname:String,val national_area_id:Int,val token:String,val password:String
)
