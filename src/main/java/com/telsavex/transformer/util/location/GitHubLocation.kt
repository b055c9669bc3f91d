/*
 * Parses a GitHub file location and downloads that file's raw text through the repository contents
 * API. fromString takes an optional "github:" prefix and an optional "@ref". load sends one GET,
 * adding a bearer token when one is given, and throws IOException on any status other than 200.
 */
package com.telsavex.transformer.util.location

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * A file in a GitHub repository, written "owner/repo/path/to/file@ref".
 */
class GitHubLocation(val owner: String, val repo: String, val path: String, val ref: String?) {

    /**
     * The raw file, through the contents API.
     */
    fun load(token: String?): String {
        // The ref is URL-encoded, so "feature/x" is sent as ?ref=feature%2Fx. A null ref sends no
        // query at all.
        val query = ref?.let { "?ref=" + URLEncoder.encode(it, Charsets.UTF_8) }.orEmpty()
        val conn = URL("$API_URL/repos/$owner/$repo/contents/$path$query").openConnection() as HttpURLConnection
        conn.addRequestProperty("Accept", "application/vnd.github.raw")
        token?.let { conn.addRequestProperty("Authorization", "Bearer $it") }
        if (conn.responseCode != HttpURLConnection.HTTP_OK) {
            throw IOException("Can't load $this: HTTP ${conn.responseCode}")
        }
        return conn.inputStream.use { String(it.readBytes(), Charsets.UTF_8) }
    }

    override fun toString(): String = "github:$owner/$repo/$path" + (ref?.let { "@$it" } ?: "")

    companion object {
        /** The API base, GITHUB_API_URL when set. */
        val API_URL: String = System.getenv("GITHUB_API_URL") ?: "https://api.github.com"

        fun fromString(text: String, defaultRef: String? = null): GitHubLocation {
            val location = text.trim().removePrefix("github:")
            // "a/b/dir/f.yml@v2" gives ref v2. Text with no '@', or with nothing after it, gets
            // defaultRef.
            val ref = location.substringAfter('@', "").ifEmpty { defaultRef }
            // limit 3 keeps the rest of the path, slashes included, in parts[2], e.g. "dir/f.yml".
            // Fewer than three parts throws.
            val parts = location.substringBefore('@').split('/', limit = 3)
            if (parts.size < 3) throw IllegalArgumentException("Not a GitHub location: $text")
            return GitHubLocation(parts[0], parts[1], parts[2], ref)
        }
    }
}
