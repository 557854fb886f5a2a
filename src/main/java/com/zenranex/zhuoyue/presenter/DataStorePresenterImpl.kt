/*
 * Keeps the saved login accounts as a JSON file in the app's private files directory, with one
 * file per game id. Construction migrates a legacy GBK-encoded user file from external storage
 * once. It then loads the JSON into ZySDK.loginUserList, the shared in-memory copy. Saving and
 * deleting edit that list in place and then rewrite the whole file from it.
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
import java.io.FileReader
import java.io.FileWriter
import java.io.InputStreamReader
import java.util.ArrayList

class DataStorePresenterImpl(context: Context, gameId: String) : DataStorePresenter {
    private val dir = "${Environment.getExternalStorageDirectory().absolutePath}/.ljsdk/.userinfo"
    private val userFile = "$dir/zenranex_user_2.3.cfg"
    // Passwords and tokens are kept in the app's own files, out of other apps' reach.
    private val userNewFile = "${context.filesDir.absolutePath}/zhuoyue_user_$gameId.json"
    private val gson by lazy { Gson() }

    init {
        val userInfoFile = File(dir)
        if (userInfoFile.exists()) {
            val fileNewUser = File(userNewFile)
            // Migrate the legacy GBK user file into the per-game JSON file once
            if (!fileNewUser.exists()) {
                // A legacy file that can't be read or parsed becomes an empty OldUser, so
                // migration still writes a valid empty list.
                val oldUser: OldUser = try {
                    JsonReader(InputStreamReader(FileInputStream(userFile), "GBK")).use { jsonReader ->
                        gson.fromJson(jsonReader, OldUser::class.java)
                    }
                } catch (e: Exception) {
                    OldUser(ArrayList())
                }
                FileWriter(fileNewUser).use {
                    gson.toJson(old2newUser(oldUser), it)
                }
            }
        } else {
            // With no legacy directory, create it and seed the new file with an empty JSON array
            // so the load below has something to parse.
            userInfoFile.mkdirs()
            FileWriter(File(userNewFile)).use {
                gson.toJson(ArrayList<LoginResponse>(), it)
            }
        }
        // A missing or unparsable file falls back to an empty list rather than failing
        // construction.
        val list = try {
            JsonReader(FileReader(userNewFile)).use { jsonReader ->
                gson.fromJson<ArrayList<LoginResponse>>(jsonReader, object :
                    TypeToken<ArrayList<LoginResponse>>() {}.type)
            }
        } catch (e: Exception) {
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
            // When the account already exists, missing fields are carried over before the old
            // entry is dropped. For example, a mobile-login response with a null password inherits
            // the stored password, while any other login type inherits thirdnickname instead.
            if (newLoginUser.loginType == ZyPresenter.MOBILE_LOGIN) {
                if (newLoginUser.password == null) {
                    newLoginUser.password = it.password
                }
            } else {
                if (newLoginUser.thirdnickname == null) {
                    newLoginUser.thirdnickname = it.thirdnickname
                }
            }
            loginUserList.remove(it)
        }
        // The new entry is appended, so the most recently saved account ends up last in the list.
        loginUserList.add(newLoginUser)
        FileWriter(File(userNewFile)).use {
            gson.toJson(loginUserList, it)
        }
    }

    override fun deleteLoginUser(newLoginUser: LoginResponse) {
        val loginUserList = ZySDK.loginUserList ?: ArrayList()
        val oldLoginUser = loginUserList.find {
            it.realaccountname == newLoginUser.realaccountname
        }
        // Unknown accounts are a no-op; the file is rewritten only when an entry was actually
        // removed.
        oldLoginUser?.let {
            loginUserList.remove(it)
            FileWriter(File(userNewFile)).use {
                gson.toJson(loginUserList, it)
            }
        }
    }
}
