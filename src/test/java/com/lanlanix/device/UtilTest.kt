/*
 * Checks the util helpers: Config's error and progress texts follow the shared Config.lan setting
 * and give an empty string for unknown codes, LogUtil writes under the devicekit tag only while
 * isShowLog is set, and AESUtil decrypts what it encrypted.
 */
package com.lanlanix.device

import com.lanlanix.device.util.AESUtil
import com.lanlanix.device.util.Config
import com.lanlanix.device.util.Language
import com.lanlanix.device.util.LogUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class UtilTest {

    @After
    fun resetLanguage() {
        // Config.lan is global, so it is set back to CN after each test, and every test starts
        // from CN whatever the last one set.
        Config.lan = Language.CN
    }

    @Test
    fun configSpeaksTheChosenLanguage() {
        Config.lan = Language.EN
        assertEquals("Account or password error", Config.getErrorStr(3101))
        assertEquals("Account expiration", Config.getErrorStr(1227))
        assertEquals("Device disconnect", Config.getProgressErrorStr(1))
        assertEquals("Upgrade not supported", Config.getUpgradeErr())
        assertEquals("en", Config.getLanguageStr())
        Config.lan = Language.CN
        assertEquals("账号或密码错误", Config.getErrorStr(3101))
        assertEquals("下载失败", Config.getProgressErrorStr(4))
        assertEquals("此设备不支持升级", Config.getUpgradeErr())
        assertEquals("", Config.getErrorStr(9999))
        assertEquals("", Config.getProgressErrorStr(5))
    }

    @Test
    fun logUtilDropsMessagesUntilShown() {
        LogUtil.i("hidden")
        LogUtil.isShowLog = true
        LogUtil.e("shown")
        LogUtil.isShowLog = false
        assertEquals(listOf("shown"), ShadowLog.getLogsForTag("devicekit").map { it.msg })
    }

    @Test
    fun aesRoundTripPadsShortKeys() {
        val secret = AESUtil.encrypt("user:password", "key")!!
        assertNotEquals("user:password", secret)
        assertEquals("user:password", AESUtil.decrypt(secret, "key"))
        // "key" and "key" padded with thirteen '0's to 16 characters decrypt the same text, so a
        // short key is filled out with '0'.
        assertEquals("user:password", AESUtil.decrypt(secret, "key0000000000000"))
        // A wrong key gives null rather than an exception.
        assertEquals(null, AESUtil.decrypt(secret, "another key"))
    }
}
