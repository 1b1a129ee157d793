// Stand-in for the OpenSDK server and its log service, which can't be had here: a small JDK HttpServer
// on 127.0.0.1 that keeps what it is told and answers {"code":0,"msg":"","data":{...}}, or a non-zero
// code with a message. It stands in for the SMS gateway too (a sent code is printed, and smsCode reads
// it) and for billing (an order stays unpaid until markPaid).
package com.fenmetix.server

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class OpenSDKServer(private val port: Int = PORT) {
    /** The one app that the server knows, and the config that it gives it. */
    var appId = "10001"
    val config = ConcurrentHashMap(mapOf("oneKeySwitch" to "false", "oneKeyRote" to "0"))
    val traceLogs = CopyOnWriteArrayList<JSONObject>()
    private val coupons = ConcurrentHashMap<String, MutableList<Long>>()
    private val smsCodes = ConcurrentHashMap<String, String>()
    private val users = ConcurrentHashMap<String, String>()
    private val orders = ConcurrentHashMap<String, Boolean>()
    private val openids = ConcurrentHashMap<String, String>()
    private val random = SecureRandom()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    init {
        server.createContext("/") { exchange ->
            val form = parse(exchange.requestURI.rawQuery) + parse(exchange.requestBody.readBytes().decodeToString())
            val route = exchange.requestURI.path.removePrefix("/opensdk-router/")
            val page = route in PAGES
            val bytes = (if (page) "<html><body>$route ${form.values.joinToString(" ")}</body></html>" else answer(route, form)).toByteArray()
            exchange.responseHeaders.add("Content-Type", (if (page) "text/html" else "application/json") + "; charset=utf-8")
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }

    fun start() = apply { server.start() }

    fun addCoupon(userId: String, expireTime: Long) {
        coupons.getOrPut(userId) { CopyOnWriteArrayList() }.add(expireTime)
    }

    fun smsCode(phone: String): String? = smsCodes[phone]

    fun markPaid(orderId: String) {
        orders.computeIfPresent(orderId) { _, _ -> true }
    }

    private fun answer(route: String, form: Map<String, String>): String {
        if (route == "/log/trace/traceLog") {
            traceLogs.add(JSONObject(form.getValue("jsonData")))
            return ok()
        }
        if (form["appId"] != appId) return fail(1, "应用不存在")
        val userId = form["userId"] ?: ""
        val phone = form["phone"] ?: ""
        return when {
            route == "config" -> ok(JSONObject(config.toMap()))
            route == "coupon/available" -> {
                val unexpired = coupons[userId].orEmpty().filter { it > System.currentTimeMillis() }
                ok(JSONObject().put("coupons", JSONArray(unexpired.map { JSONObject().put("expireTime", it) })))
            }
            route == "sms/send" -> {
                if (!phone.matches(Regex("1\\d{10}"))) return fail(2, "手机号格式错误")
                smsCodes[phone] = "%06d".format(random.nextInt(1_000_000))
                println("SMS to $phone: ${smsCodes[phone]}")
                ok()
            }
            route == "user/login" -> {
                if (smsCodes[phone] == null || smsCodes[phone] != form["code"]) return fail(3, "验证码错误")
                smsCodes.remove(phone)
                val id = users.getOrPut(phone) { "u" + (10000 + users.size) }
                ok(JSONObject().put("userId", id).put("phone", phone).put("token", UUID.randomUUID().toString()))
            }
            route == "order/query" -> ok(JSONObject().put("paid", orders[form["orderId"]] ?: return fail(5, "订单不存在")))
            userId !in users.values -> fail(4, "用户未登录")
            route == "order/create" -> {
                val orderId = UUID.randomUUID().toString()
                orders[orderId] = false
                ok(JSONObject().put("orderId", orderId).put("cashierUrl", "http://127.0.0.1:$port/opensdk-router/cashier?orderId=$orderId"))
            }
            route == "realname/check" -> if (validIdNumber(form["idNumber"] ?: "")) ok() else fail(6, "身份证号不正确")
            route == "wx/openid" -> ok(JSONObject().put("openid", openids.getOrPut("$appId/$userId") { "wx" + UUID.randomUUID() }))
            else -> fail(404, "未知接口 $route")
        }
    }

    /** An 18-character ID number whose last character is the checksum of the first 17. */
    private fun validIdNumber(id: String): Boolean {
        if (!id.matches(Regex("\\d{17}[\\dX]"))) return false
        val sum = (0 until 17).sumOf { (id[it] - '0') * WEIGHTS[it] }
        return "10X98765432"[sum % 11] == id[17]
    }

    private fun parse(text: String?): Map<String, String> = text.orEmpty().split("&").filter { "=" in it }
        .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    private fun ok(data: JSONObject = JSONObject()) = JSONObject().put("code", 0).put("msg", "").put("data", data).toString()

    private fun fail(code: Int, msg: String) = JSONObject().put("code", code).put("msg", msg).toString()

    companion object {
        const val PORT = 18090
        private val PAGES = setOf("user/center", "user/wallet", "cashier")
        private val WEIGHTS = intArrayOf(7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2)

        /** The server that the manifest's settings point at, started once for this process. */
        val shared by lazy { OpenSDKServer().start() }
    }
}
