/*
 * Pairs an integer upgrade type with an optional message; only type 2 counts as forced.
 */
package com.brilelia.sspaiandroid.events

data class UpgradeEvent(val type:Int,val message:String?){
    fun isForce():Boolean{
        return type==2
    }
}
