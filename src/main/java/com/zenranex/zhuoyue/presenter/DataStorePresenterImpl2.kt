/*
 * Keeps the same account store as the file-based version, but as a JSON string under "login_user"
 * in the private "zhuoyue_sdk" shared preferences. A "migrate" flag makes the legacy GBK file
 * import happen at most once. After that, the stored list is loaded into ZySDK.loginUserList, and
 * save and delete edit it in place.
 */
package com.zenranex.zhuoyue.presenter

import android.content.Context
import android.os.Environment
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.zenranex.zhuoyue.ZySDK
import com.zenranex.zhuoyue.model.data.OldUser
import com.zenranex.zhuoyue.model.data.response.LoginResponse
import com.zenranex.zhuoyue.model.utils.old2newUser
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.util.ArrayList

class DataStorePresenterImpl2(
    context: Context
) : DataStorePresenter {
    private val dir = "${Environment.getExternalStorageDirectory().absolutePath}/.ljsdk/.userinfo"
    private val userFile = "$dir/zenranex_user_2.3.cfg"
    private val sp = context.getSharedPreferences("zhuoyue_sdk", Context.MODE_PRIVATE)
    private val gson by lazy { Gson() }

    init {
        val userInfoFile = File(dir)
        // Migrate the legacy GBK user file into shared preferences once
        if (userInfoFile.exists() && !sp.getBoolean("migrate", false)) {
            val oldUser: OldUser = try {
                JsonReader(InputStreamReader(FileInputStream(userFile), "GBK")).use { jsonReader ->
                    gson.fromJson(jsonReader, OldUser::class.java)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                OldUser(ArrayList())
            }
            val toJson = gson.toJson(old2newUser(oldUser))
            sp.edit().apply {
                // The flag is set even when the legacy file was unreadable, so a failed import is
                // not retried.
                putBoolean("migrate", true)
                putString("login_user", toJson)
                apply()
            }
        }
        // The default "[]" covers a first run without legacy data, and an unparsable string falls
        // back to an empty list.
        val userList = sp.getString("login_user", "[]")
        val list = try {
            gson.fromJson<ArrayList<LoginResponse>>(userList, object :
                TypeToken<ArrayList<LoginResponse>>() {}.type)
        } catch (e: Exception) {
            e.printStackTrace()
            ArrayList<LoginResponse>()
        }
        ZySDK.loginUserList = list
    }

    override fun saveLoginUser(newLoginUser: LoginResponse) {
        val loginUserList = ZySDK.loginUserList ?: ArrayList()
        val oldLoginUser = loginUserList.find {
            it.realaccountname == newLoginUser.realaccountname
        }
        oldLoginUser?.let {
            // Unlike the file-based store, both password and thirdnickname are inherited from the
            // existing entry whatever the login type, whenever the new response leaves them null.
            if (newLoginUser.password == null) {
                newLoginUser.password = it.password
            }
            if (newLoginUser.thirdnickname == null) {
                newLoginUser.thirdnickname = it.thirdnickname
            }
            loginUserList.remove(it)
        }
        loginUserList.add(newLoginUser)
        // The whole list is re-serialised each time; apply() updates the preferences in memory at
        // once and writes to disk in the background.
        val toJson = gson.toJson(loginUserList)
        val edit = sp.edit()
        edit.putString("login_user", toJson)
        edit.apply()
    }

    override fun deleteLoginUser(newLoginUser: LoginResponse) {
        val loginUserList = ZySDK.loginUserList ?: ArrayList()
        val oldLoginUser = loginUserList.find {
            it.realaccountname == newLoginUser.realaccountname
        }
        // Nothing is written when no entry matches realaccountname.
        oldLoginUser?.let {
            loginUserList.remove(it)
            val toJson = gson.toJson(loginUserList)
            val edit = sp.edit()
            edit.putString("login_user", toJson)
            edit.apply()
        }
    }
}
