// Small stand-in written for this project: replaces RxPermissions 0.10 (com.tbruyelle.rxpermissions2).
// request() answers true at once when every permission is already granted; otherwise it asks the
// user through a headless fragment and answers when the activity reports the result.
package com.tbruyelle.rxpermissions2

import android.content.pm.PackageManager
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v4.content.ContextCompat
import io.reactivex.Observable
import io.reactivex.subjects.AsyncSubject

class RxPermissions(private val activity: FragmentActivity) {

    /** Emits one value, true when all the permissions are granted. Subscribe on the main thread. */
    fun request(vararg permissions: String): Observable<Boolean> = Observable.defer {
        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) Observable.just(true) else permissionsFragment().request(missing.toTypedArray())
    }

    private fun permissionsFragment(): RxPermissionsFragment {
        val fragmentManager = activity.supportFragmentManager
        return fragmentManager.findFragmentByTag(TAG) as RxPermissionsFragment?
                ?: RxPermissionsFragment().also {
                    fragmentManager.beginTransaction().add(it, TAG).commitNowAllowingStateLoss()
                }
    }

    companion object {
        private const val TAG = "RxPermissions"
    }
}

class RxPermissionsFragment : Fragment() {

    private val pending = HashMap<Int, AsyncSubject<Boolean>>()
    private var nextRequestCode = FIRST_REQUEST_CODE

    init {
        retainInstance = true
    }

    internal fun request(permissions: Array<String>): Observable<Boolean> {
        val subject = AsyncSubject.create<Boolean>()
        val requestCode = nextRequestCode
        // Fragment request codes must fit in 16 bits.
        nextRequestCode = if (nextRequestCode == 0xffff) FIRST_REQUEST_CODE else nextRequestCode + 1
        pending[requestCode] = subject
        requestPermissions(permissions, requestCode)
        return subject
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        val subject = pending.remove(requestCode) ?: return
        subject.onNext(grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED })
        subject.onComplete()
    }

    companion object {
        private const val FIRST_REQUEST_CODE = 42
    }
}
