// Stand-in for the app's backend (the server at backend_host), for runs on the host: a small HTTPS
// server on this machine with its state in memory and its plans in stubs/data/plans.json. Every
// reply is computed from the request and the stored state.
package ai.nomi.twa.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

object BackendStandIn {
    const val PORT = 8443
    const val SESSION_COOKIE = "__Secure-next-auth.session-token"
    /** The OAuth client id the app's Google id tokens must be issued for (its strings.xml). */
    const val GOOGLE_CLIENT_ID = "stand-in-web-client.apps.googleusercontent.com"

    class User(val id: Int, val email: String, var name: String?, val authProvider: String) {
        val publicId = "user-$id"
        val created: Instant = Instant.now().truncatedTo(ChronoUnit.SECONDS)
        var subscription: JsonObject? = null
    }

    class Request(val method: String, val path: String, val query: Map<String, String>, val body: JsonElement?)

    private val plansFile = Json.parseToJsonElement(File("stubs/data/plans.json").readText()).jsonObject
    val plans: List<JsonObject> = plansFile.getValue("activePlans").jsonArray.map { it.jsonObject }

    val users = mutableMapOf<String, User>()
    val sessions = mutableMapOf<String, User>()
    /** Codes the Apple page stand-in issued, with the account they belong to. */
    val appleCodes = mutableMapOf<String, Pair<String, String>>()
    /** Every request the app made, in order. */
    val requests = mutableListOf<Request>()
    val pushSubscriptions = mutableListOf<Pair<User, String>>()
    val inAppReviews = mutableListOf<User>()
    val productPurchases = mutableListOf<Pair<User, JsonObject>>()
    /** Accounts the backend refuses to sign in. */
    val blockedEmails = mutableSetOf<String>()
    /** Answers whether a Google Play purchase token is real, and for which product and base plan. */
    var verifyGooglePurchase: (String) -> Pair<String, String?>? = { null }

    private var server: HttpsServer? = null

    @Synchronized
    fun start() {
        reset()
        if (server != null) return
        val password = "changeit".toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        File("target/stub-keystore.p12").inputStream().use { keyStore.load(it, password) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keyStore, password) }.keyManagers
        val ssl = SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress("localhost", PORT), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            executor = Executors.newFixedThreadPool(4)
            createContext("/") { exchange -> synchronized(this@BackendStandIn) { handle(exchange) } }
            start()
        }
    }

    @Synchronized
    fun reset() {
        users.clear(); sessions.clear(); appleCodes.clear(); requests.clear()
        pushSubscriptions.clear(); inAppReviews.clear(); productPurchases.clear(); blockedEmails.clear()
        verifyGooglePurchase = { null }
    }

    /** Signs a user in directly, as a finished sign-in would; returns the session token. */
    @Synchronized
    fun createSession(email: String, name: String = "Stand-in User"): String {
        val user = users.getOrPut(email) { User(users.size + 1, email, name, "google") }
        return UUID.randomUUID().toString().also { sessions[it] = user }
    }

    fun plan(id: String): JsonObject = plans.first { it.getValue("id").jsonPrimitive.content == id }

    /** Gives [user] a subscription to plan [planId] bought on [type] for [period]. */
    @Synchronized
    fun subscribe(user: User, planId: String, period: String, type: String = "Google", token: String = "purchase-${user.id}") {
        val now = Instant.now().epochSecond
        val months = mapOf("Monthly" to 1L, "Quarterly" to 3L, "Yearly" to 12L).getValue(period)
        val plan = plan(planId)
        user.subscription = buildJsonObject {
            put("cancelAtPeriodEnd", false)
            put("created", now)
            put("currency", "USD")
            put("currentPeriodEnd", now + months * 30 * 86_400)
            put("currentPeriodStart", now)
            put("period", period)
            put("price", PlayStore.price(plan.getValue("googleSubscriptionId").jsonPrimitive.content, plan["google${period}PlanId"]?.jsonPrimitive?.content))
            put("providerSubscriptionId", token)
            put("status", "Active")
            put("type", type)
            put("plan", JsonObject(plan - "features"))
            put("nextPeriod", JsonNull)
        }
    }

    private fun handle(exchange: HttpExchange) {
        val uri = exchange.requestURI
        val query = uri.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            val (k, v) = it.split('=', limit = 2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }
        val text = exchange.requestBody.readBytes().decodeToString()
        val body = if (text.isBlank()) null else runCatching { Json.parseToJsonElement(text) }.getOrNull()
        requests += Request(exchange.requestMethod, uri.path, query, body)
        val user = exchange.requestHeaders["Cookie"].orEmpty()
            .flatMap { it.split(';') }.map { it.trim() }
            .firstOrNull { it.startsWith("$SESSION_COOKIE=") }
            ?.substringAfter('=')?.let(sessions::get)
        val (status, reply) = try {
            route(exchange.requestMethod, uri.path, query, body, user, exchange)
        } catch (e: Exception) {
            400 to buildJsonObject { put("error", e.message ?: "Bad request") }
        }
        if (status == 302) {
            exchange.sendResponseHeaders(302, -1)
        } else if (reply == null) {
            exchange.sendResponseHeaders(status, -1)
        } else {
            val bytes = reply.toString().encodeToByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            // Error replies go chunked: the host's HttpURLConnection (the JDK's, under Robolectric)
            // gives ktor no error stream, so a Content-Length would not match the empty body it reads.
            exchange.sendResponseHeaders(status, if (status >= 400) 0 else bytes.size.toLong())
            exchange.responseBody.write(bytes)
        }
        exchange.close()
    }

    private fun unauthorized() = 401 to buildJsonObject { put("error", "Unauthorized") }

    private fun route(
        method: String, path: String, query: Map<String, String>, body: JsonElement?, user: User?, exchange: HttpExchange,
    ): Pair<Int, JsonElement?> = when ("$method $path") {
        "POST /auth/mobile/google" -> {
            val payload = body!!.jsonObject
            val email = payload.getValue("email").jsonPrimitive.content
            val claims = readIdToken(payload.getValue("idToken").jsonPrimitive.content)
            if (claims == null || claims["email"]?.jsonPrimitive?.content != email ||
                claims["aud"]?.jsonPrimitive?.content != GOOGLE_CLIENT_ID
            ) {
                unauthorized()
            } else if (email in blockedEmails) {
                403 to buildJsonObject { put("error", "Account blocked") }
            } else {
                val name = payload["name"]?.jsonPrimitive?.content?.takeIf { it.isNotEmpty() }
                val account = users.getOrPut(email) { User(users.size + 1, email, name, "google") }
                200 to session(account)
            }
        }
        "GET /apple/authorize" -> {
            // Apple's authorization page, already consented: back to the redirect URI with a code.
            val code = UUID.randomUUID().toString()
            appleCodes[code] = APPLE_EMAIL to APPLE_NAME
            val redirect = query.getValue("redirect_uri") + "?code=$code&scope=" +
                java.net.URLEncoder.encode(query["scope"].orEmpty(), "UTF-8").replace("+", "%20") +
                "&email=" + java.net.URLEncoder.encode(APPLE_EMAIL, "UTF-8") +
                "&name=" + java.net.URLEncoder.encode(APPLE_NAME, "UTF-8").replace("+", "%20")
            exchange.responseHeaders.add("Location", redirect)
            302 to null
        }
        "POST /auth/mobile/apple" -> {
            val payload = body!!.jsonObject
            val account = appleCodes.remove(payload.getValue("authorizationCode").jsonPrimitive.content)
            if (account == null) {
                unauthorized()
            } else {
                val (email, name) = account
                val found = users.getOrPut(email) { User(users.size + 1, email, name, "apple") }
                200 to session(found)
            }
        }
        "GET /api/me" -> if (user == null) unauthorized() else 200 to userJson(user)
        "GET /api/billing/plans" -> 200 to JsonObject(mapOf("activePlans" to JsonArray(plans.map { JsonObject(it - "features") })))
        "POST /api/billing/google/subscriptions" -> when {
            user == null -> unauthorized()
            else -> {
                val token = body!!.jsonObject.getValue("purchaseToken").jsonPrimitive.content
                val (productId, basePlanId) = verifyGooglePurchase(token)
                    ?: return 422 to buildJsonObject { put("error", "Unknown purchase") }
                val plan = plans.first { it.getValue("googleSubscriptionId").jsonPrimitive.content == productId }
                val period = listOf("Monthly", "Quarterly", "Yearly")
                    .first { plan["google${it}PlanId"]?.jsonPrimitive?.content == basePlanId }
                subscribe(user, plan.getValue("id").jsonPrimitive.content, period, token = token)
                204 to null
            }
        }
        "POST /api/billing/google/product-purchases" -> when {
            user == null -> unauthorized()
            verifyGooglePurchase(body!!.jsonObject.getValue("purchaseToken").jsonPrimitive.content) == null ->
                422 to buildJsonObject { put("error", "Unknown purchase") }
            else -> {
                productPurchases += user to body.jsonObject
                204 to null
            }
        }
        "POST /api/in-app-reviews" -> if (user == null) unauthorized() else {
            inAppReviews += user
            204 to null
        }
        "POST /api/push-subscriptions/android" -> if (user == null) unauthorized() else {
            pushSubscriptions += user to body!!.jsonObject.getValue("token").jsonPrimitive.content
            204 to null
        }
        else -> 404 to buildJsonObject { put("error", "Not found") }
    }

    const val APPLE_EMAIL = "apple.user@example.test"
    const val APPLE_NAME = "Apple User"

    private fun session(user: User): JsonObject {
        val token = UUID.randomUUID().toString()
        sessions[token] = user
        return buildJsonObject {
            put("session", buildJsonObject {
                put("expires", Instant.now().plus(30, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS).toString())
                put("token", token)
            })
        }
    }

    /** The claims of a JWT-shaped id token, or null when it cannot be read. */
    private fun readIdToken(token: String): JsonObject? = runCatching {
        val parts = token.split('.')
        require(parts.size == 3)
        Json.parseToJsonElement(Base64.getUrlDecoder().decode(parts[1]).decodeToString()).jsonObject
    }.getOrNull()

    private fun userJson(user: User): JsonObject {
        val planId = user.subscription?.get("plan")?.jsonObject?.get("id")?.jsonPrimitive?.content
        val features = planId?.let { plan(it).getValue("features") } ?: plansFile.getValue("freeFeatures")
        return buildJsonObject {
            put("id", user.id)
            put("name", user.name)
            put("email", user.email)
            put("created", user.created.toString())
            put("updated", user.created.toString())
            put("emailVerified", user.created.toString())
            put("image", JsonNull)
            put("role", "User")
            put("publicId", user.publicId)
            put("profile", JsonNull)
            put("authProvider", user.authProvider)
            put("subscription", user.subscription ?: JsonNull)
            put("planFeatures", features)
        }
    }
}
