package com.obvenia.xakerd.season2hit.util

import com.obvenia.xakerd.season2hit.prefs.AppSettings
import org.json.JSONObject
import org.jsoup.Jsoup

/**
 * Logins and account checks: the site account (session cookie svid1) and the account on the app
 * server (Bearer token, AppSettings.shHash). Every call blocks, so callers run it in the background.
 */
object NetworkClient {

    /**
     * Logs in to the site. Gives the user name and the svid1 session, which is also kept in
     * AppSettings (appSvid1, appUser); on failure the site's message and an empty session.
     */
    fun loginSeasonvar(login: String, password: String): Pair<String, String> {
        val response = khttp.post(
            AppHelper.buildUrl(path = "?mod=login"),
            data = mapOf("login" to login, "password" to password)
        )
        val page = Jsoup.parse(response.text)
        val svid = response.cookies["svid1"].orEmpty()
        if (svid.isEmpty()) {
            return Pair(page.select("div.pgs-login-error").text(), "")
        }
        val userName = page.select("div.pgs-user-name").text()
        AppSettings.appSvid1 = svid
        AppSettings.appUser = userName
        return Pair(userName, svid)
    }

    /**
     * Reads the key and its time from the profile page of the site session svid1 on server:
     * Pair(app_key, app_time), both empty when the session is not logged in.
     */
    fun fetchKeys(svid1: String, appId: String, server: String): Pair<String, String> {
        val response = khttp.get(
            AppHelper.buildUrl(server, "?mod=profile"),
            cookies = mapOf("svid1" to svid1)
        )
        val profile = Jsoup.parse(response.text).select("div.pgs-profile")
        return Pair(profile.attr("data-key"), profile.attr("data-time"))
    }

    /**
     * Logs in to the app server's account: Pair(token, 200), or Pair(error message, status).
     */
    fun authorize(login: String, password: String): Pair<String, Int> {
        val response = khttp.post(
            AppSettings.siteUrl + "/sync/login",
            json = JSONObject().put("login", login).put("password", password)
        )
        val json = JSONObject(response.text)
        return if (response.statusCode == 200) {
            Pair(json.getString("token"), response.statusCode)
        } else {
            Pair(json.optString("error"), response.statusCode)
        }
    }

    /**
     * Checks the stored token (AppSettings.shHash): Pair(user, 200), or Pair(error message, status).
     */
    fun checkStatus(): Pair<String, Int> {
        val response = khttp.get(
            AppSettings.siteUrl + "/sync/status",
            headers = mapOf("authorization" to "Bearer " + AppSettings.shHash)
        )
        val json = JSONObject(response.text)
        return if (response.statusCode == 200) {
            Pair(json.getString("user"), response.statusCode)
        } else {
            Pair(json.optString("error"), response.statusCode)
        }
    }

    // The user of the stored token, or "" when the token is not accepted.
    fun fetchUserName(): String {
        val status = checkStatus()
        return if (status.second == 200) status.first else ""
    }
}
