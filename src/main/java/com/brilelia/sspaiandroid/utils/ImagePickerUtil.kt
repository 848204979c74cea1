/*
 * Opens the system gallery to pick an image, first asking for storage write permission on API 23
 * and above. If permission is missing, startPickImage requests it, and the activity must pass the
 * grant results to onRequestPermissionsResult, which then starts the picker. The activity gets the
 * chosen image back in onActivityResult under REQUEST_CODE.
 */
package com.brilelia.sspaiandroid.utils

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.support.annotation.RequiresApi
import android.support.v4.content.ContextCompat
import android.widget.Toast

import com.brilelia.sspaiandroid.activities.BaseActivity

/**
 * 从相册选择图片工具类
 */

class ImagePickerUtil(val mActivity: BaseActivity) {

    companion object {
        /**
         * The activity compares its result and permission callbacks against these codes.
         */
        var REQUEST_CODE = 0x1234
            private set
        var PERMISSION_REQUEST_CODE = 0x1300
            private set
    }

    fun startPickImage() {
        // Below API 23, permissions are granted at install time, so the picker starts at once.
        if (Build.VERSION.SDK_INT >= 23 && !isGrantedPermission()) {
            askPermission()
        } else {
            startPickActivity()
        }
    }

    /**
     * 检查是否已授予写入存储卡权限
     */
    private fun isGrantedPermission(): Boolean {
        return ContextCompat.checkSelfPermission(mActivity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * 6.0以上 请求权限
     */
    @RequiresApi(23)
    private fun askPermission() {
        mActivity.requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), PERMISSION_REQUEST_CODE)
    }

    /**
     * The activity must forward the results for PERMISSION_REQUEST_CODE here. Only one permission
     * is requested; an interrupted request gives an empty array, which counts as not granted.
     */
    fun onRequestPermissionsResult(grantResults: IntArray) {
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            startPickActivity()
        } else {
            Toast.makeText(mActivity, "请开启文件读写权限", Toast.LENGTH_SHORT).show()
        }
    }

    private fun startPickActivity() {
        val intent = Intent()
        intent.action = Intent.ACTION_PICK
        intent.type = "image/*"
        mActivity.startActivityForResult(intent, REQUEST_CODE)
    }
}
