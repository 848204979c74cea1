/*
 * Builds cache subdirectory paths under the app's external cache directory, creating each one on
 * first request. Both getters start from getAppCacheDir, which gives an empty string when the
 * context or external cache is missing.
 */
package com.brilelia.sspaiandroid.utils

import android.content.Context
import com.brilelia.sspaiandroid.SSPApplication
import java.io.File

/**
 * 文件管理
 */

class StorageUtil private constructor(){

  companion object {

    val REALM_PATH = "realm_path"
    val FRESCO_PATH = "fresco_path"

    /**
     * 获取base目录
     */
    fun getAppCacheDir(): String {
      return SSPApplication.getContext()?.externalCacheDir?.absolutePath ?: ""
    }

    fun getFrescoCacheDir(): String {
      val frescoCacheDir = getAppCacheDir() + File.separator + FRESCO_PATH
      val frescoFile = File(frescoCacheDir)
      if (!frescoFile.exists()) {
        frescoFile.mkdirs()
      }
      return frescoCacheDir
    }

    fun getRealmCacheDir(): String {
      val realmCacheDir = getAppCacheDir() + File.separator + REALM_PATH
      // The suffix is joined with no separator, and the path created here is the same one
      // returned.
      val realmFile = File(realmCacheDir + "10086")
      if (!realmFile.exists()) {
        realmFile.mkdirs()
      }
      return realmCacheDir + "10086"
    }

  }


}
