/*
 * A Robolectric test of profile editing: it signs up a new account, picks a city in a dialog, then
 * picks an avatar through an image-picker result and saves. The PickedImages provider is
 * registered under MediaStore.AUTHORITY and answers any query with one row whose DATA column is
 * PickedImages.path, so the test decides which file the profile screen reads. Saving with a null
 * path must fail and keep the screen open, while saving with a written PNG file must finish it and
 * leave the user, upload key and file bytes in the server store.
 */
package com.brilelia.sspaiandroid.activities

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.NumberPicker
import android.widget.TextView
import com.brilelia.sspaiandroid.R
import com.brilelia.sspaiandroid.TestServer
import com.brilelia.sspaiandroid.signInNewAccount
import com.brilelia.sspaiandroid.activities.Me.ProfileActivity
import com.brilelia.sspaiandroid.services.SPManager
import com.brilelia.sspaiandroid.waitUntil
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ProfileTest {

    @Before
    fun startServer() {
        TestServer.server
        // Each test starts signed out, so signInNewAccount begins from a clean session.
        SPManager.logout()
    }

    /**
     * Flattens a view tree depth first, with the root ahead of its descendants.
     */
    private fun View.all(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

    @Test
    fun theCityIsPickedAndTheNewAvatarIsUploadedAndSaved() {
        val name = signInNewAccount("136", "p")
        val profile = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        val nickname = profile.findViewById<TextView>(R.id.textViewNickname)
        waitUntil { nickname.text.toString() == name }

        profile.findViewById<View>(R.id.viewCity).performClick()
        val picker = ShadowDialog.getLatestDialog().window!!.decorView.all()
        // Setting the first picker to 2 and confirming must produce "广东 广州", which is saved later
        // with the avatar.
        picker.filterIsInstance<NumberPicker>()[0].value = 2
        picker.filterIsInstance<TextView>().first { it.text.toString() == "确定" }.performClick()
        assertEquals("广东 广州", profile.findViewById<TextView>(R.id.textViewCity).text.toString())

        Robolectric.setupContentProvider(PickedImages::class.java, MediaStore.AUTHORITY)
        // The read permission is granted so that no permission check can stop the image pick.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        // With a null path the provider's row has no file path, so saving must fail with the
        // upload error and leave the profile open.
        PickedImages.path = null
        pickAvatar(profile)
        profile.buttonRightText.performClick()
        waitUntil { ShadowToast.getTextOfLatestToast()?.startsWith("图片上传失败") == true }
        assertFalse(profile.isFinishing)

        val png = java.util.Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==")
        // The decoded bytes are written to a temp file that is deleted when the JVM exits; its
        // path then goes into the provider's row.
        PickedImages.path = File.createTempFile("avatar", ".png").apply { writeBytes(png); deleteOnExit() }.path
        pickAvatar(profile)

        profile.buttonRightText.performClick()
        waitUntil { profile.isFinishing }
        // The saved user must carry the picked city and an avatar key under "avatar/<id>/". The
        // upload table must map avatar_id to that key, and the file store must hold exactly the
        // bytes that were written.
        val saved = TestServer.server.store.user(SPManager.getCurrentId())!!
        assertEquals("广东" to "广州", saved.province to saved.city)
        assertTrue(saved.key!!.startsWith("avatar/${saved.id}/"))
        assertEquals(saved.key, TestServer.server.store.uploads[saved.avatar_id])
        assertArrayEquals(png, TestServer.server.store.files[saved.key!!])
    }

    /** Taps the avatar and answers the image picker with the media store's row 7. */
    private fun pickAvatar(profile: ProfileActivity) {
        profile.findViewById<View>(R.id.viewAvatar).performClick()
        // Waits because the picker intent may be started after the click returns.
        waitUntil { shadowOf(profile).peekNextStartedActivityForResult() != null }
        val request = shadowOf(profile).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, request.intent.action)
        // The provider ignores the URI, so row 7 serves only as a well-formed media URI.
        shadowOf(profile).receiveResult(request.intent, Activity.RESULT_OK,
            Intent().setData(Uri.parse("content://media/external/images/media/7")))
    }

    /** The media store as the image picker leaves it: the picked row's DATA column holds the file path. */
    class PickedImages : ContentProvider() {
        companion object { var path: String? = "" }
        override fun onCreate() = true
        /**
         * Projection, selection and sort are ignored, so every query returns exactly one row.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?) =
            MatrixCursor(arrayOf(MediaStore.Images.Media.DATA)).apply { addRow(arrayOf(path)) }
        override fun getType(uri: Uri): String? = "image/png"
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
    }
}
