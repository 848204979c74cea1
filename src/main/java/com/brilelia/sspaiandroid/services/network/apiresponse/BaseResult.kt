/*
 * Open base class whose only state is an integer error code that subclasses inherit.
 */
package com.brilelia.sspaiandroid.services.network.apiresponse

open class BaseResult(val error: Int)
