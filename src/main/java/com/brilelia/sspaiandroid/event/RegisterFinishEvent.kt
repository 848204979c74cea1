/*
 * Event with no fields, so receivers can tell it apart only by its type.
 */
package com.brilelia.sspaiandroid.event

class RegisterFinishEvent
