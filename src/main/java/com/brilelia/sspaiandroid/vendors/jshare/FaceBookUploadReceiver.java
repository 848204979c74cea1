/*
 * Declares an empty class with no fields, methods or behavior.
 */
package com.brilelia.sspaiandroid.vendors.jshare;

public class FaceBookUploadReceiver
{
}
