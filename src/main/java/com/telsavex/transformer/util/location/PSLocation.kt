/*
 * Finds a project's config or filter on the remote PSTool API, fetches it as JSON over HTTP with a
 * bearer token, and AES-decrypts the Base64 "bytes" field into UTF-8 text. Instances are built
 * from a "project:tag" or "project:id" string by fromTag or fromId. A tag is first resolved
 * through the tag meta endpoint into a config id or filter id, which is stored on the instance and
 * then used to fetch the content. loadConfig parses the raw text into a Configuration. The
 * instance is mutable: resolving a filter overwrites id, and resolving a config sets configId and
 * filtersId.
 */
package com.telsavex.transformer.util.location

import com.telsavex.shadow.com.fasterxml.jackson.databind.JsonNode
import com.telsavex.shadow.com.fasterxml.jackson.databind.ObjectMapper
import com.telsavex.shadow.org.apache.commons.io.IOUtils
import com.telsavex.shadow.org.bouncycastle.jce.provider.BouncyCastleProvider
import com.telsavex.transformer.util.config.Configuration
import com.telsavex.transformer.util.unhash
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.Key
import java.security.Security
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class PSLocation(val project: String, val tag: String?, private var id: String?, private val fileName: String?) {

    /**
     * Set only by getConfigIdFromTag; when set, it is used ahead of id by loadConfigRaw and
     * loadConfigId.
     */
    private var configId: String? = null
    /**
     * Filled as a side effect of loadConfigRaw on a tagged location; it stays empty otherwise, or
     * when the meta has no filters array.
     */
    var filtersId: List<String> = listOf()

    /**
     * Loads PSTool filter from remote storage.
     *
     * @param token PSTool JWT
     * @return content of the filter.
     */
    fun loadFilter(token: String): String {
        // An explicit id wins, and tag and fileName are then ignored.
        return if (this.id != null) {
            loadFilterId(token)
        } else if (this.fileName == null) {
            throw IOException("Filename is not specified.")
        } else if (this.tag != null) {
            // Stores the resolved filter id in id, so later calls skip the tag lookup.
            this.id = getFilterIdFromTag(token)
            loadFilterId(token)
        } else {
            throw IOException("Can't load PSTool filter.")
        }
    }

    private fun getConfigIdFromTag(token: String): String {
        val url = URL("$BASE_URL/projects/$project/configs/tag/$tag/meta")
        val jsonNode = getRequest(url, token)
        // A missing config.id node throws IOException, so a tag without a config makes
        // loadConfigRaw fail.
        configId = (jsonNode?.get("config")?.get("id")?.asText() ?: throw IOException("ConfigId is not found."))
        val filtersMeta = getRequest(url, token)
        // Filter entries without an id are dropped, and a missing filters array gives an empty
        // list.
        filtersId = filtersMeta?.get("filters")?.mapNotNull { filterNode -> filterNode?.get("id")?.asText() } ?: listOf()
        return configId!!.trim()
    }

    /**
     * Loads raw YML PSTool config from remote configs storage.
     *
     * @param token PSTool JWT
     * @return content of the config.
     */
    fun loadConfigRaw(token: String): String? {
        if (this.tag != null) {
            this.configId = getConfigIdFromTag(token)
        }
        // A resolved configId is preferred; with neither a tag nor an id, null is returned and no
        // request is made.
        return if ((configId ?: id) != null) {
            loadConfigId(token)
        } else {
            null
        }
    }

    fun loadConfig(token: String): Configuration? {
        return loadConfigRaw(token)?.let { Configuration.fromYaml(it) }
    }

    private fun getFilterIdFromTag(token: String): String {
        val url = URL("$BASE_URL/projects/$project/configs/tag/$tag/meta")
        val jsonNode = getRequest(url, token)
        // Takes the first entry whose fileName text equals this.fileName; any later entries with
        // the same name are ignored.
        val filterNode = jsonNode?.get("filters")
            ?.firstOrNull { f -> f?.get("fileName")?.asText() == this.fileName } ?: throw IOException("Filter with filename $fileName is not found.")
        return filterNode.get("id").asText()
    }

    private fun loadFilterId(token: String): String {
        val url = URL("$BASE_URL/projects/$project/configs/filter?filterId=$id")
        val jsonNode = getRequest(url, token)
        val bytesNode = jsonNode?.get("bytes") ?: throw IOException("Bytes are not found.")
        // binaryValue decodes the node's Base64 text into the ciphertext.
        val bytes = bytesNode.binaryValue()
        return String(decryptAES(bytes), Charsets.UTF_8)
    }

    private fun loadConfigId(token: String): String {
        val url = URL("$BASE_URL/projects/$project/configs/${configId ?: id}")
        val jsonNode = getRequest(url, token)
        val bytesNode = jsonNode?.get("bytes") ?: throw IOException("Bytes are not found.")
        val bytes = bytesNode.binaryValue()
        return String(decryptAES(bytes), Charsets.UTF_8)
    }

    companion object {
        /** The PSTool API base, PS_API_BASE_URL when set. */
        val BASE_URL: String = System.getenv("PS_API_BASE_URL") ?: "https://api.service.example/api/v1"

        /**
         * Both values go through unhash here and are Base64-decoded into the key and IV on every
         * decryptAES call.
         */
        private val PS_CONFIG_AES_KEY = unhash("BYiaXwrusTw4Q/di90bU+Ag5j+gsQdoaPvUrKqqwcep=")
        private val PS_CONFIG_AES_IV = unhash("M/ZJPtEg9ZX20XV6uvu/qg==")

        /**
         * Sends a GET with a Bearer header and parses the whole body as JSON; an HTTP error status
         * makes reading inputStream throw IOException.
         */
        private fun getRequest(url: URL, token: String): JsonNode? {
            val conn = url.openConnection() as HttpURLConnection
            conn.addRequestProperty("Authorization", "Bearer $token")
            conn.connect()
            val bytes = IOUtils.toByteArray(conn.inputStream)
            val mapper = ObjectMapper()
            return mapper.readTree(String(bytes, Charsets.UTF_8))
        }

        /**
         * Every payload uses the same key and IV; CFB with NoPadding gives plaintext of the same
         * length as the ciphertext.
         */
        private fun decryptAES(encryptedData: ByteArray): ByteArray {
            val decoder = Base64.getDecoder()
            val decodedKey = decoder.decode(PS_CONFIG_AES_KEY)
            val decodedIv = decoder.decode(PS_CONFIG_AES_IV)
            // Asks for the BC provider, which exists only after the companion init block has
            // registered it.
            val cipher = Cipher.getInstance("AES/CFB/NoPadding", "BC")
            val key: Key = SecretKeySpec(decodedKey, "AES")
            val opts = IvParameterSpec(decodedIv)
            cipher.init(Cipher.DECRYPT_MODE, key, opts)
            return cipher.doFinal(encryptedData)
        }

        /**
         * Runs once, when the companion is first initialized, which happens before any call can
         * reach decryptAES.
         */
        init {
            Security.addProvider(BouncyCastleProvider())
        }

        /**
         * For "proj : main" the trimmed parts are proj and main; a string without a colon throws
         * IndexOutOfBoundsException, and parts after the second are ignored.
         */
        fun fromTag(location: String, fileName: String? = null): PSLocation {
            val coordinates = location.split(":").map { it.trim() }
            return PSLocation(coordinates[0], coordinates[1], null, fileName)
        }

        /**
         * Parses like fromTag, but the second part becomes id, so loadFilter and loadConfigRaw use
         * it directly.
         */
        fun fromId(location: String): PSLocation {
            val coordinates = location.split(":").map { it.trim() }
            return PSLocation(coordinates[0], null, coordinates[1], null)
        }
    }
}
