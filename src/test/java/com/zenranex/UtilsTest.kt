package com.zenranex

import android.view.View
import com.zenranex.zhuoyue.model.ClickProxy
import com.zenranex.zhuoyue.model.data.MySettingData
import com.zenranex.zhuoyue.model.data.response.BindInfoRps
import com.zenranex.zhuoyue.model.utils.SysUtils
import com.zenranex.zhuoyue.model.utils.ascii2native
import com.zenranex.zhuoyue.model.utils.baseDecode
import com.zenranex.zhuoyue.model.utils.baseEncode
import com.zenranex.zhuoyue.model.utils.isAdult
import com.zenranex.zhuoyue.model.utils.isEmail
import com.zenranex.zhuoyue.model.utils.isIDCardValidate
import com.zenranex.zhuoyue.model.utils.isMobile
import com.zenranex.zhuoyue.model.utils.toMySettingList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/** The rules the utils add, where no Android is needed. */
class UtilsTest {

    @Test
    fun mobileAndEmailPatterns() {
        assertTrue(isMobile("13800138000") && "19912345678".isMobile)
        // The rejected inputs are a 2 after the leading 1, ten and twelve digits, a letter, a
        // leading space and the empty string, so the pattern must cover the whole string.
        listOf("12800138000", "1380013800", "138001380001", "1380013800a", " 13800138000", "")
            .forEach { assertFalse(it, isMobile(it)) }
        assertTrue(isEmail("a.b+c@mail.example.cn"))
        listOf("user@example", "userexample.com", "user@.com", "a@b.c", "us er@example.com", "13800138000")
            .forEach { assertFalse(it, isEmail(it)) }
    }

    @Test
    fun idCardCheckAndAge() {
        // An empty result means the number passed; the cases below only require some non-empty
        // text back.
        assertEquals("", isIDCardValidate("11010519491231002X"))
        assertEquals("", isIDCardValidate("440304199001010011"))
        // A wrong check code, a lower-case x, 17 digits, no such day, before 1900, born in the future.
        listOf("440304199001010012", "11010519491231002x", "44030419900101001", "440304199002300011",
            "440304189901010011", "440304" + LocalDate.now().plusDays(1).format(FORMAT) + "0011")
            .forEach { assertTrue(it, isIDCardValidate(it).isNotEmpty()) }
        fun born(date: LocalDate) = "110101" + date.format(FORMAT) + "0011"
        // Exactly 18 years before today counts as adult, and one day later does not, so the 18th
        // birthday itself is the cut-off.
        assertTrue(isAdult(born(LocalDate.now().minusYears(18))))
        assertFalse(isAdult(born(LocalDate.now().minusYears(18).plusDays(1))))
        // 30 February 2000 is not a date; isAdult answers false for it without throwing.
        assertFalse(isAdult("110101200002300011"))
    }

    @Test
    fun ascii2nativeAndTheMd5Sign() {
        assertEquals("登录成功abc", ascii2native("\\u767b\\u5f55\\u6210\\u529fabc"))
        // An escape with fewer than four hex digits is left as written, and upper-case hex digits
        // are read too.
        assertEquals("a中b \\u12 plain", ascii2native("a\\u4E2Db \\u12 plain"))
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", SysUtils.getMD5(""))
        assertEquals("900150983cd24fb0d6963f7d28e17f72", SysUtils.getMD5("abc"))
        assertEquals("a7bac2239fcdcb3a067903d8077c4a07", SysUtils.getMD5("中文"))
    }

    @Test
    fun settingListLeavesOutDisabledLoginsAndSplitsAfterTheLastBinding() {
        val bind = BindInfoRps("13800138000", "QQ用户", "", "微博用户")
        val all = toMySettingList(bind, null)
        // The bindings come first as mobile 0, qq 1, weixin 3, weibo 2, which the disabled lists
        // below confirm by removing them. The fixed entries 100, 200 and 300 follow.
        assertEquals(listOf(0, 1, 3, 2, 100, 200, 300), all.map { it.type })
        assertEquals(listOf("13800138000", "QQ用户", "", "微博用户"), all.take(4).map { it.value })
        // showSplit is true only on the last binding, weibo at index 3.
        assertEquals(listOf(false, false, false, true, false, false, false), all.map { it.showSplit })
        val noWeibo = toMySettingList(bind, listOf("weibo"))
        assertEquals(listOf(0, 1, 3, 100, 200, 300), noWeibo.map { it.type })
        // With weibo left out, the split moves to weixin, now at index 2, and there is still only
        // one.
        assertTrue(noWeibo[2].showSplit && noWeibo.count { it.showSplit } == 1)
        val mobileOnly = toMySettingList(bind, listOf("qq", "weixin", "weibo"))
        assertEquals(MySettingData(0, "绑定手机", "13800138000", true), mobileOnly[0])
        // One binding plus the three fixed entries.
        assertEquals(4, mobileOnly.size)
    }

    companion object {
        val FORMAT: DateTimeFormatter = DateTimeFormatter.BASIC_ISO_DATE
    }
}

/** The utils that run on Android classes. */
@RunWith(RobolectricTestRunner::class)
class UtilsOnAndroidTest {

    @Test
    fun base64IsUtf8WithoutLineBreaks() {
        val long = "卓越币".repeat(40)
        val encoded = baseEncode(long)
        // 120 characters make 360 UTF-8 bytes and 480 Base64 characters. That is past the 76 where
        // a MIME encoder would break the line, so matching the basic encoder proves no line
        // breaks.
        assertEquals(java.util.Base64.getEncoder().encodeToString(long.toByteArray()), encoded)
        assertEquals(long, baseDecode(java.util.Base64.getMimeEncoder().encodeToString(long.toByteArray())))
        assertEquals("商品", "5ZWG5ZOB".baseDecode())
    }

    @Test
    fun clickProxyDropsARepeatTapWithinHalfASecondOfTheLastPassed() {
        val taps = ArrayList<Long>()
        val view = View(RuntimeEnvironment.getApplication())
        val proxy = ClickProxy { taps.add(android.os.SystemClock.elapsedRealtime()) }
        val other = ClickProxy { taps.add(-1) }
        proxy.onClick(view)
        ShadowSystemClock.advanceBy(Duration.ofMillis(499))
        // Dropped at 499 ms, while the other proxy's tap at the same moment passes, so each
        // ClickProxy keeps its own last time.
        proxy.onClick(view)
        other.onClick(view)
        ShadowSystemClock.advanceBy(Duration.ofMillis(1))
        // Passes at exactly 500 ms. The tap at 999 ms is then dropped because the window restarts
        // from this passed tap, not from the first one, giving taps of t0, -1 and t0+500.
        proxy.onClick(view)
        ShadowSystemClock.advanceBy(Duration.ofMillis(499))
        proxy.onClick(view)
        assertEquals(3, taps.size)
        assertEquals(-1L, taps[1])
        assertEquals(500L, taps[2] - taps[0])
    }
}
