package com.lanlanix.device.util

/**
 * Holds the process-wide language. Each lookup reads lan at call time, so switching it affects
 * only messages built afterwards.
 */
object Config {

    /**
     * Defaults to CN. getLanguageStr also sends it as the lan header of the version and account
     * requests.
     */
    var lan = Language.CN

    /**
     * The maker's server: heartbeats and correction accounts. Runs and tests point it elsewhere.
     */
    var apiUrl = "https://api.example"

    /**
     * The maker's update server, asked for firmware versions.
     */
    var updateUrl = "https://updates.example"

    /**
     * The assistance service that DeviceControllerImpl asks with the phone's location.
     */
    var assistUrl = "https://online-live1.services.u-blox.com/GetOnlineData.ashx"


    /**
     * These when blocks cover Language without an else, so adding a Language entry stops
     * compilation until every function here gets a branch.
     */
    fun getLanguageStr(): String {
        return when (lan) {
            Language.EN -> "en"
            Language.CN -> "zh-cn"
        }
    }

    fun getUpgradeErr(): String {
        return when (lan) {
            Language.EN -> "Upgrade not supported"
            Language.CN -> "此设备不支持升级"
        }
    }

    /**
     * Only codes 1 to 4 have text. Any other code yields an empty string rather than null, so
     * callers must treat empty as unknown.
     */
    fun getProgressErrorStr(errorCode: Int): String {
        return when (lan) {
            Language.EN -> when (errorCode) {
                1 -> "Device disconnect"
                2 -> "Unable to obtain device information"
                3 -> "network error"
                4 -> "Download failed"
                else -> ""
            }
            Language.CN -> when (errorCode) {
                1 -> "断开连接"
                2 -> "获取不到设备信息"
                3 -> "网络错误"
                4 -> "下载失败"
                else -> ""
            }
        }
    }

    /**
     * Unknown codes yield an empty string. Several codes share one message, so the text alone
     * cannot recover the code. For example, 1211, 1311, 1341 and 1351 all read as a network error,
     * and 1321 and 1352 both read as not yet bound.
     */
    fun getErrorStr(errorCode: Int): String {
        return when (lan) {
            Language.EN -> when (errorCode) {
                1351 -> "Network error"
                1352 -> "Account not yet bound"
                3101 -> "Account or password error"
                3102 -> "Ntrip disconnect"
                1042 -> "Account startup failed"  // 账号启动失败
                1111 -> "connection failed"  // 连接失败
                1201 -> "Differential service unresponsive"  // 差分服务无响应
                1331 -> "Can start failed"
                2001 -> "Json parsing exception"  // Json解析异常
                2101 -> "The device only supports built-in differential" // 设备只支持内置差分
                1211 -> "network error"  //  网络错误
                1212 -> "Password error"  //  密码错误
                // Two codes share one branch. If a code appears in more than one branch, the first
                // match wins.
                1213, 1227 -> "Account expiration"  // 账号过期
                1214 -> "Account pending activation"  // 账号待激活
                1215 -> "Account invalid"  // 账号无效
                1216 -> "Server authentication failed"  // 服务端认证失败
                1217 -> "ID error"  // ID错误
                1218 -> "Account logged in"  // 账号已登录
                1219 -> "Account disabled"  // 账号被禁用
                1220 -> "Invalid mounting point"  // 挂载点无效
                1221 -> "Failure count exceeded limit"  // 失败次数超限
                1222 -> "Service coverage, but no differentiation"  // 服务覆盖，但无差分
                1223 -> "DNS resolution exception"  // DNS解析异常
                1224 -> "Account pool authentication input parameter is empty"  // 账号池鉴权入参为空
                1225 -> "Frequent login"  // 频繁登录
                1226 -> "Login type error"  // 登录类型错误
                1228 -> "Cors authentication failed"  // Cors鉴权失败
                1229 -> "Device ID is invalid"  // 设备ID无效
                1230 -> "Account type error"  // 账号类型错误
                1231 -> "SDK launch failed"  // SDK启动失败
                1311 -> "Network error"  // 网络错误
                1312 -> "Failed to obtain capability information"  // 获取能力信息失败
                1313 -> "Ability needs to be manually activated"  //能力需要手动激活
                1314 -> "Ability requires device activation"  // 能力需要设备端激活
                1315 -> "Capability system error"  // 能力系统错误
                1316 -> "The account does not include this ability"  // 账号未包含该能力
                1317 -> "Authentication failed"  // 鉴权失败
                1318 -> "No available account"  // 无可用账号
                1319 -> "Account needs to be manually bound"  // 需要手动绑定账号
                1320 -> "Account is currently being bound"  // 账号正在绑定中
                1321 -> "Account not yet bound"  // 账号尚未绑定
                1322 -> "account has expired"  // 账号已过期
                1323 -> "Insufficient number of accounts" // 账号数不够
                1324 -> "The current account does not allow this operation"  // 当前账号不允许此操作
                1325 -> "Account or key error"  // 账号或秘钥错误
                1326 -> "Failed to call OPENAPI"  // 调⽤OPENAPI失败
                1327 -> "OPENAPI response error"  // OPENAPI响应报⽂错误
                1341 -> "Network error"  // 网络错误
                1342 -> "GGA exceeds the service scope"  // GGA超出服务范围
                1343 -> "GGA format error"  // GGA格式错误
                1344 -> "Account duplicate login"  // 账号重复登录
                1345 -> "SDK error"  // SDK内部错误
                1346 -> "SDK server error"  // 服务端错误
                1347 -> "NOSR service shutdown"  // NOSR服务停⽌
                1348 -> "Unknown exception"  // 未知异常
                else -> ""
            }
            // This table must list the same codes as the EN one. A code missing here returns an
            // empty string only while lan is CN.
            Language.CN -> when (errorCode) {
                1351 -> "网络错误"
                1352 -> "账号尚未绑定"
                3101 -> "账号或密码错误"
                3102 -> "连接断开"
                1042 -> "账号启动失败" // 账号启动失败
                1111 -> "连接失败" // 连接失败
                1201 -> "差分服务无响应" // 差分服务无响应
                1331 -> "能\u2f12启动失败"
                2001 -> "Json解析异常" // Json解析异常
                2101 -> "设备只支持内置差分"    // 设备只支持内置差分
                1211 -> "网络错误"        // 网络错误
                1212 -> "密码错误"        // 密码错误
                1213, 1227 -> "账号过期"        // 账号过期
                1214 -> "账号待激活"      // 账号待激活
                1215 -> "账号无效"        // 账号无效
                1216 -> "服务端认证失败"  // 服务端认证失败
                1217 -> "ID错误"          // ID错误
                1218 -> "账号已登录"      // 账号已登录
                1219 -> "账号被禁用"      // 账号被禁用
                1220 -> "挂载点无效"    // 挂载点无效
                1221 -> "失败次数超限"  // 失败次数超限
                1222 -> "服务覆盖，但无差分"  // 服务覆盖，但无差分
                1223 -> "DNS解析异常"   // DNS解析异常
                1224 -> "账号池鉴权入参为空" // 账号池鉴权入参为空
                1225 -> "频繁登录"       // 频繁登录
                1226 -> "登录类型错误"  // 登录类型错误
                1228 -> "Cors鉴权失败"  // Cors鉴权失败
                1229 -> "设备ID无效"    // 设备ID无效
                1230 -> "账号类型错误"  // 账号类型错误
                1231 -> "SDK启动失败"    // SDK启动失败
                1311 -> "网络错误"      // 网络错误
                1312 -> "获取能力信息失败"  // 获取能力信息失败
                1313 -> "能力需要手动激活"  // 能力需要手动激活
                1314 -> "能力需要设备端激活"  // 能力需要设备端激活
                1315 -> "能力系统错误"        // 能力系统错误
                1316 -> "账号未包含该能力"   // 账号未包含该能力
                1317 -> "鉴权失败"            // 鉴权失败
                1318 -> "无可用账号"        // 无可用账号
                1319 -> "需要手动绑定账号" // 需要手动绑定账号
                1320 -> "账号正在绑定中"    // 账号正在绑定中
                1321 -> "账号尚未绑定"      // 账号尚未绑定
                1322 -> "账号已过期"        // 账号已过期
                1323 -> "账号数不够"        // 账号数不够
                1324 -> "当前账号不允许此操作"  // 当前账号不允许此操作
                1325 -> "账号或秘钥错误"        // 账号或秘钥错误
                1326 -> "调\u2f64OPENAPI失败"      // 调⽤OPENAPI失败
                1327 -> "OPENAPI响应报\u2f42错误"   // OPENAPI响应报⽂错误
                1341 -> "网络错误"  // 网络错误
                1342 -> "GGA超出服务范围"   // GGA超出服务范围
                1343 -> "GGA格式错误"       // GGA格式错误
                1344 -> "账号重复登录"      // 账号重复登录
                1345 -> "SDK内部错误"       // SDK内部错误
                1346 -> "服务端错误"        // 服务端错误
                1347 -> "NOSR服务停\u2f4c"       // NOSR服务停⽌
                1348 -> "未知异常" // 未知异常
                else -> ""
            }
        }
    }
}
