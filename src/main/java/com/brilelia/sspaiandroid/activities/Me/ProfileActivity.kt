/*
 * Edits the signed-in user's profile. fetchUserInfo fills userInfoBody, and the screen shows the
 * same values. Nickname, job and bio change through EditActivity results, the city through a
 * picker, and the avatar through an image pick. Each change is folded into userInfoBody with copy.
 * Save checks the nickname, uploads a picked avatar first to get its key and id, then sends
 * userInfoBody and closes the screen on success. Because every change uses ?.copy, edits made
 * before the fetch returns are dropped.
 */
package com.brilelia.sspaiandroid.activities.Me

import android.Manifest
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.content.ContextCompat
import android.view.View

import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.listener.OnOptionsSelectChangeListener
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.qiniu.android.common.FixedZone
import com.qiniu.android.storage.Configuration
import com.qiniu.android.storage.UpCompletionHandler
import com.qiniu.android.storage.UploadManager
import com.brilelia.sspaiandroid.R
import com.brilelia.sspaiandroid.activities.BaseActivity
import com.brilelia.sspaiandroid.activities.EditActivity
import com.brilelia.sspaiandroid.services.UsageEvent
import com.brilelia.sspaiandroid.services.network.CnameBody
import com.brilelia.sspaiandroid.services.network.HttpClient
import com.brilelia.sspaiandroid.services.network.UserInfoBody
import com.brilelia.sspaiandroid.services.network.apiresponse.ApiUserInfo
import com.brilelia.sspaiandroid.utils.observeOnMain
import com.brilelia.sspaiandroid.utils.subscribeOnIO
import com.brilelia.sspaiandroid.utils.subscribeSafely
import com.tbruyelle.rxpermissions2.RxPermissions

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.File

import kotlinx.android.synthetic.main.activity_profile.*
import org.jetbrains.anko.imageURI
import org.jetbrains.anko.onClick
import org.jetbrains.anko.toast
import org.json.JSONArray

class ProfileActivity: BaseActivity() {
    /**
     * Set only by the image picker result; a non-null value makes save upload the avatar before
     * the profile update.
     */
    var avatarImage: Uri? = null
    /**
     * Stays null until fetchUserInfo succeeds; while null, save fails the nickname check and
     * updateUserProfile sends nothing.
     */
    var userInfoBody: UserInfoBody? = null

    /**
     * Tells the picker result apart from EditActivity results in onActivityResult.
     */
    private val imageRequestCode = 0x1234

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        UsageEvent("/setting/profile", "/setting/profile").submit()

        // Views are wired before the fetch, so the fetch callback can fill the text views.
        initViews()

        fetchUserInfo()
    }

    private fun initViews() {
        buttonRightText.visibility = View.VISIBLE
        buttonRightText.text = "保存"
        leftButton.visibility = View.VISIBLE
        textViewTitle.text = "完善资料"
        rightButton.visibility = View.INVISIBLE
        viewAvatar.onClick {
            startPickImage()
        }
        leftButton.onClick {
            finish()
        }
        buttonRightText.setOnClickListener {
            // A missing body gives "", which fails the check, so nothing can be saved before the
            // fetch returns.
            val nickname = userInfoBody?.nickname ?: ""
            if (!checkNicknameIsValid(nickname)) {
                toast("昵称必须由 2~10 个中英文字符、下划线或数字组成，请先修改昵称后再提交其他资料")
                return@setOnClickListener
            }

            // The dialog is closed by the upload handler or by updateUserProfile's doOnTerminate,
            // whichever path runs.
            showDialog()

            if (this.avatarImage != null) {
                uploadAvatar()
            } else {
                updateUserProfile()
            }
        }
        viewNickname.onClick {
            UsageEvent("/setting/nickname", "/setting/nickname").submit()
            // The title string is the key onActivityResult matches on, so both places must use the
            // same text. The 10 here equals the regex's upper bound.
            EditActivity.startTargetActivity(this, "昵称", textViewNickname.text.toString(), 10)
        }
        viewJob.onClick {
            UsageEvent("/setting/profession", "/setting/profession").submit()
            EditActivity.startTargetActivity(this, "工作", textViewJob.text.toString())
        }
        viewCity.onClick {
            showAddressPicker()
        }
        viewBio.onClick {
            UsageEvent("/setting/bio", "/setting/bio").submit()
            EditActivity.startTargetActivity(this, "个人简介", textViewBio.text.toString(), 40)
        }
    }

    private fun checkNicknameIsValid(nickname: String): Boolean {
        // The whole name must be 2 to 10 word characters: "ab_1" passes, while "a" and an
        // 11-character name fail.
        val regex = Regex("^\\w{2,10}$")
        return regex.matches(nickname)
    }

    private fun startPickImage() {
        // The picker opens only after the read permission is granted; a denial only shows a toast.
        RxPermissions(this)
            .request(Manifest.permission.READ_EXTERNAL_STORAGE)
            .subscribeSafely { granted ->
                if (granted) {
                    val intent = Intent()
                    intent.action = Intent.ACTION_PICK
                    intent.type = "image/*"
                    startActivityForResult(intent, imageRequestCode)
                } else {
                    toast("没有权限")
                }
            }
    }

    private fun uploadAvatar() {
        // A millisecond timestamp makes each upload name distinct; preUpload returns the key,
        // token and id used below.
        CnameBody(System.currentTimeMillis().toString() + ".jpg")
            .preUpload { result ->
                uploadManager.put(fileWithUri(avatarImage), result.key, result.token,
                    UpCompletionHandler { key, info, _ ->
                        dismissDialog()
                        if (info.isOK) {
                            // The uploaded key and the server id are stored in the body before it
                            // is sent.
                            userInfoBody = userInfoBody?.copy(avatar = key, avatarId = result.id)
                            updateUserProfile()
                        } else {
                            toast("图片上传失败: ${info.error}")
                        }
                    }, null)
            }
    }

    private fun updateUserProfile() {
        Observable.just(userInfoBody)
            .filter { userInfoBody != null }
            .flatMap { HttpClient.api.userProfileUpdate(it!!) }
            .subscribeOnIO()
            .observeOnMain()
            .doOnTerminate { dismissDialog() }
            .subscribeSafely { result ->
                result.verify {
                    // The screen closes only inside verify's callback, so it stays open on a
                    // failed save.
                    finish()
                }
            }
    }

    private fun showAddressPicker() {
        // 这个 lazy 只在此处使用
        val jsonArray: JSONArray by lazy {
            // 从文件中加载城市数据
            val inputStream = assets.open("cities.json")
            // available() is taken as the file size, and a single read fills the buffer.
            val bytes = ByteArray(inputStream.available())
            inputStream.read(bytes)
            inputStream.close()
            val jsonStr = String(bytes, Charsets.UTF_8)
            JSONArray(jsonStr)
        }
        // 从 cities.json 中加载数据
        val options1Items = ArrayList<String>()
        val options2Items = ArrayList<List<String>>()

        // Builds parallel lists: options2Items[i] holds the cities of province options1Items[i].
        for (index in 0 until jsonArray.length()) {
            val jsonObject = jsonArray.getJSONObject(index)
            val province = jsonObject.getString("name")
            options1Items.add(province)
            val citiesArray = jsonObject.getJSONArray("cities")
            val cities = ArrayList<String>()
            for (cityIndex in 0 until citiesArray.length()) {
                val city = citiesArray.getString(cityIndex)
                cities.add(city)
            }
            options2Items.add(cities)
        }

        val pvOptions = OptionsPickerBuilder(this, OnOptionsSelectListener{ option1, option2, _, _ ->
            val province = options1Items[option1]
            // Indexing by option1 keeps the city inside the chosen province.
            val city = options2Items[option1][option2]
            textViewCity.text = "$province $city"
            // If the body is still null, the label changes but nothing is saved.
            userInfoBody = userInfoBody?.copy(province = province, city = city)
        })
                .setTitleText("城市选择")
                .setCancelText("取消")
                .setSubmitText("确定")
                .setContentTextSize(20)
                .setDividerColor(Color.LTGRAY)    // 设置中间滚轮线的颜色
                .setSelectOptions(0, 1)    // 默认选中项
                .setBgColor(Color.WHITE)
                .setTitleBgColor(ContextCompat.getColor(this, R.color.gray_dark))
                .setTitleColor(Color.BLACK)
                .setCancelColor(Color.BLACK)
                .setSubmitColor(Color.BLACK)
                .setTextColorCenter(Color.BLACK)
                .isRestoreItem(true)
                .isCenterLabel(false)
                .setLabels("", "", "")
                .setBackgroundId(0)
                .setOptionsSelectChangeListener(OnOptionsSelectChangeListener { _, _, _ -> })
                .build<String>()

        // The cast matches the picker's parameter type; the lists are not changed.
        pvOptions.setPicker(options1Items, options2Items as List<MutableList<String>>?)

        pvOptions.show()
    }

    private fun fetchUserInfo() {
        HttpClient
            .api
            .fetchAuthUserInfo()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeSafely { user ->
                userInfoBody = UserInfoBody(
                    nickname = user.nickname,
                    occupation = user.occupation,
                    province = user.province,
                    city = user.city,
                    bio = user.bio,
                    avatarId = user.avatar_id,
                    avatar = user.key ?: user.avatar)
                displayUserInfo(user)
            }
    }

    /// 显示用户基本信息
    private fun displayUserInfo(user: ApiUserInfo) {
        imageViewAvatar.setImageURI(user.getDisplayAvatar())
        textViewNickname.text = user.nickname
        textViewJob.text = user.occupation
        textViewCity.text = "%s %s".format(user.province, user.city)
        textViewBio.text = user.bio
    }

    /**
     * Returns null for a null uri, a failed query, an empty result or a missing path.
     */
    private fun fileWithUri(uri: Uri?): File? {
        uri?.let {
            val filePathColumn = arrayOf(MediaStore.Images.Media.DATA)
            val cursor = contentResolver.query(uri,
                filePathColumn, null, null, null) ?: return null
            // Takes the DATA column of the first row as the local file path to upload. With no row
            // or no path there is no file, and the upload then reports its failure.
            val hasRow = cursor.moveToFirst()
            val columnIndex = cursor.getColumnIndex(filePathColumn[0])
            val path = if (hasRow && columnIndex >= 0) cursor.getString(columnIndex) else null
            cursor.close()
            return path?.let { File(it) }
        }
        return null
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // resultCode is not checked. A cancelled pick with no data falls to the else branch, where
        // the missing title changes nothing.
        if (requestCode == imageRequestCode && data != null) {
            val uri = data.data
            avatarImage = uri
            // The preview updates at once, but the upload waits until save.
            imageViewAvatar.imageURI = uri
        } else {
            // EditActivity results carry a title, which picks the field, and content, the new
            // text.
            val title = data?.getStringExtra("title")
            val content = data?.getStringExtra("content")
            title?.let {
                when(it) {
                    "昵称" -> {
                        textViewNickname.text = content
                        // Null content is stored as "" while the label is set to the null content.
                        userInfoBody = userInfoBody?.copy(nickname = content ?: "")
                    }
                    "工作" -> {
                        textViewJob.text = content
                        userInfoBody = userInfoBody?.copy(occupation = content ?: "")
                    }
                    "个人简介" -> {
                        textViewBio.text = content
                        userInfoBody = userInfoBody?.copy(bio = content ?: "")
                    }
                }
            }
        }
    }

    /**
     * Built on first use, so only an avatar upload creates it.
     */
    private val uploadManager: UploadManager by lazy {
        val configuration = Configuration.Builder()
            .chunkSize(512 * 1024)  // 分块上传时，每块的大小
            .putThreshhold(1024 * 1024) // 启用分块上传的阈值
            .connectTimeout(10) // 链接超时
            .useHttps(HttpClient.baseUrl.startsWith("https")) // 是否使用https上传域名
            .responseTimeout(60) // 服务器响应超时
            .zone(FixedZone(arrayOf(HttpClient.baseUrl.substringAfter("://").substringBefore("/") + "/upload"))) // 设置区域
            .build()
        // 重用uploadManager。一般地，只需要创建一个uploadManager对象
        UploadManager(configuration)
    }
}
