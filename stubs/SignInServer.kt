/*
 * A plain stand-in for the Keycloak-style OpenID sign-in server that the library signs in to: not
 * that server, only enough of it to issue and check real tokens on this machine. It listens on a
 * free loopback port, knows the users, the one client and the access token lifetime it is started
 * with, and serves
 *   POST token     grant_type password, authorization_code or refresh_token
 *   GET  auth      redirects to redirect_uri with a one-time code and the request's state (no
 *                  login page: the code is for the first user, as if signed in there already);
 *                  PKCE is required, with code_challenge_method S256
 *   POST logout    revokes the session of a refresh token
 *   GET  userinfo  the app's own protected resource: 200 for a live access token, else 401.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap

private const val REFRESH_LIFETIME_SECONDS = 1800L

class SignInServer(
    private val users: Map<String, String>,
    private val clientId: String,
    private val clientSecret: String,
    private val accessTokenLifetimeSeconds: Long,
) {
    private class Session(val user: String) {
        @Volatile
        var revoked = false
    }

    private class Token(val session: Session, val expiresAtMillis: Long) {
        val live get() = !session.revoked && System.currentTimeMillis() < expiresAtMillis
    }

    private val random = SecureRandom()
    private val base64Url = Base64.getUrlEncoder().withoutPadding()
    private val codes = ConcurrentHashMap<String, Pair<String, String>>()
    private val accessTokens = ConcurrentHashMap<String, Token>()
    private val refreshTokens = ConcurrentHashMap<String, Token>()
    private val server =
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The base URL for ConfigBuilder.baseServerUrl; the endpoint paths are relative to it. */
    val url: String
        get() = "http://${server.address.hostString}:${server.address.port}/"

    init {
        server.createContext("/token") { it.answer(token(form(it))) }
        server.createContext("/auth") { it.answer(authorize(query(it.requestURI))) }
        server.createContext("/logout") { it.answer(logout(form(it))) }
        server.createContext("/userinfo") { it.answer(userInfo(it)) }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private class Answer(val status: Int, val body: String = "", val location: String? = null)

    private fun token(form: Map<String, String>): Answer {
        if (!clientMatches(form)) return error(401, "invalid_client")
        val user = when (form["grant_type"]) {
            "password" -> form["username"]?.takeIf { users[it] != null && users[it] == form["password"] }
            "authorization_code" -> form["code"]?.let { codes.remove(it) }
                ?.takeIf { (_, challenge) -> form["code_verifier"]?.let(::s256) == challenge }?.first
            "refresh_token" -> form["refresh_token"]?.let { refreshTokens.remove(it) }
                ?.takeIf { it.live }?.session?.user
            else -> return error(400, "unsupported_grant_type")
        } ?: return error(401, "invalid_grant")
        val session = Session(user)
        val now = System.currentTimeMillis()
        val accessToken = newToken()
        val refreshToken = newToken()
        accessTokens[accessToken] = Token(session, now + accessTokenLifetimeSeconds * 1000)
        refreshTokens[refreshToken] = Token(session, now + REFRESH_LIFETIME_SECONDS * 1000)
        return Answer(
            200,
            """{"access_token":"$accessToken","expires_in":$accessTokenLifetimeSeconds,""" +
                    """"refresh_token":"$refreshToken","refresh_expires_in":$REFRESH_LIFETIME_SECONDS,""" +
                    """"token_type":"Bearer"}"""
        )
    }

    private fun authorize(query: Map<String, String>): Answer {
        val redirectUri = query["redirect_uri"]
        if (query["client_id"] != clientId || redirectUri == null) return error(400, "invalid_client")
        if (query["response_type"] != "code") return error(400, "unsupported_response_type")
        val challenge = query["code_challenge"]?.takeIf { query["code_challenge_method"] == "S256" }
            ?: return error(400, "invalid_request")
        val code = newToken()
        codes[code] = users.keys.first() to challenge
        val separator = if ('?' in redirectUri) '&' else '?'
        val state = query["state"]?.let { "&state=" + URLEncoder.encode(it, "UTF-8") }.orEmpty()
        return Answer(302, location = "$redirectUri${separator}code=$code$state")
    }

    private fun logout(form: Map<String, String>): Answer {
        if (!clientMatches(form)) return error(401, "invalid_client")
        val token = form["refresh_token"]?.let { refreshTokens.remove(it) }
            ?: return error(400, "invalid_grant")
        token.session.revoked = true
        return Answer(204)
    }

    private fun userInfo(exchange: HttpExchange): Answer {
        val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val token = bearer?.let { accessTokens[it] }?.takeIf { it.live }
            ?: return error(401, "invalid_token")
        return Answer(200, """{"preferred_username":"${token.session.user}"}""")
    }

    private fun clientMatches(form: Map<String, String>) =
        form["client_id"] == clientId && form["client_secret"] == clientSecret

    private fun error(status: Int, error: String) = Answer(status, """{"error":"$error"}""")

    private fun s256(verifier: String): String = MessageDigest.getInstance("SHA-256")
        .digest(verifier.toByteArray()).let(base64Url::encodeToString)

    private fun newToken(): String =
        ByteArray(24).also(random::nextBytes).let(base64Url::encodeToString)

    private fun form(exchange: HttpExchange) =
        parse(exchange.requestBody.readBytes().toString(Charsets.UTF_8))

    private fun query(uri: URI) = parse(uri.rawQuery.orEmpty())

    private fun parse(encoded: String): Map<String, String> = encoded.split('&')
        .filter { '=' in it }
        .associate { pair ->
            val (name, value) = pair.split('=', limit = 2).map { URLDecoder.decode(it, "UTF-8") }
            name to value
        }

    private fun HttpExchange.answer(answer: Answer) {
        answer.location?.let { responseHeaders.add("Location", it) }
        responseHeaders.add("Content-Type", "application/json")
        val bytes = answer.body.toByteArray()
        sendResponseHeaders(answer.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) responseBody.use { it.write(bytes) }
        close()
    }
}
