/*
 * Sends the SDK's GET and POST requests through one lazily built OkHttp client. The first access
 * builds that client from the host context and utility in ArmadaManager, using either the default
 * trust or a trust store loaded from a certificate the utility names. When either is missing or
 * the store cannot be set up, the client stays null and every request fails with
 * IllegalStateException. Requests carry the utility's token as a header, query strings built from
 * a parameter map, and JSON bodies from Gson. Asynchronous responses are parsed into each
 * callback's responseType.
 */
package com.gardavio.android.armada.http

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.text.TextUtils
import com.gardavio.android.armada.api.IUtility
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.utility.ArmadaLog
import com.gardavio.android.resource.ui.core.CoreHelper
import com.google.gson.Gson
import com.torrevio.slice.cut.asmr.StringFog
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.security.KeyManagementException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ArmadaHttpClient private constructor() {

  /**
   * Null until init succeeds, and never rebuilt afterwards, because the singleton is created only
   * once.
   */
  private var client: OkHttpClient? = null

  companion object {

    /**
     * The content type of every JSON body; MediaType.parse returns null for text it cannot parse.
     */
    val mediaType: MediaType? =
      MediaType.parse(StringFog.decrypt(""))

    /**
     * Kotlin's lazy is synchronized by default, so concurrent first calls build one instance;
     * ArmadaManager's host context and utility must be set before the first access.
     */
    @get:JvmName("instanceLazyValue")
    val instanceLazy: ArmadaHttpClient by lazy { ArmadaHttpClient() }

    fun getInstanceLazy(): ArmadaHttpClient = instanceLazy
  }

  init {
    val builder = OkHttpClient.Builder()
      .connectTimeout(10, TimeUnit.SECONDS)
      .readTimeout(10, TimeUnit.SECONDS)
    val context: Context? = ArmadaManager.sHostContext
    val utility: IUtility? = ArmadaManager.sUtility
    var isConfigured = false
    if (context != null && utility != null) {
      // When the utility asks to ignore the certificate, the builder keeps OkHttp's default trust
      // and no custom socket factory is set.
      if (utility.ignoreSSLCertificate()) {
        isConfigured = true
      } else {
        isConfigured = configureSsl(
            context,
            builder,
            utility.certificatePathType,
            utility.certificateFilePath,
            utility.certificatePassword
        )
      }
    }
    // isConfigured stays false without a context or utility, or when the certificate setup fails,
    // and then client stays null.
    if (isConfigured) {
      try {
        client = builder.build()
      } catch (e: Exception) {
        e.printStackTrace()
      }
    }
  }

  /**
   * Builds a trust store from the certificate the utility names and installs it on the builder.
   * Returns false when the source type is unknown, the file cannot be opened, the data is neither
   * a key store nor certificates, or the TLS context cannot be made; otherwise returns true.
   */
  private fun configureSsl(
    context: Context, builder: OkHttpClient.Builder, certificatePathType: String,
    certificatePath: String, password: String?
  ): Boolean {
    //读取CA证书流
    val caIs: InputStream
    // 采用默认的keyStoreType
    var trustedKeyStore: KeyStore
    try {
      when {
        // The path type picks the source: the app's assets, the app's files directory, the
        // Downloads directory under the app's external files, or an absolute path; any other type
        // gives false.
        StringFog.decrypt("") == certificatePathType -> // In assets
          caIs = BufferedInputStream(context.resources.assets.open(certificatePath))
        StringFog.decrypt("") == certificatePathType -> // In internal storage
          caIs = BufferedInputStream(FileInputStream(File(context.filesDir, certificatePath)))
        StringFog.decrypt("") == certificatePathType -> // In external storage
          caIs = BufferedInputStream(
              FileInputStream(
                  File(
                      context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                      certificatePath
                  )
              )
          )
        StringFog.decrypt("") == certificatePathType -> // In absolute path
          caIs = BufferedInputStream(FileInputStream(File(certificatePath)))
        else -> return false
      }
      trustedKeyStore = KeyStore.getInstance(KeyStore.getDefaultType())
    } catch (e: KeyStoreException) {
      return false
    } catch (e: RuntimeException) {
      return false
    } catch (e: IOException) {
      return false
    }
    var loadSysCert = true
    var err = ""
    var userException: Exception? = null
    try {
      val chars = password?.toCharArray()
      // Marking the buffered stream lets the certificate pass below rewind to the start if the key
      // store load fails partway through.
      caIs.mark(Int.MAX_VALUE)
      // The password may be null. A failure here is kept in userException and err, and the same
      // data is then tried as certificates.
      trustedKeyStore.load(caIs, chars)
    } catch (e: IOException) {
      err += StringFog.decrypt("") + e.toString()
      userException = e
      loadSysCert = false
    } catch (e: NoSuchAlgorithmException) {
      err += StringFog.decrypt("") + e.toString()
      userException = e
      loadSysCert = false
    } catch (e: RuntimeException) {
      err += StringFog.decrypt("") + e.toString()
      userException = e
      loadSysCert = false
    } catch (e: CertificateException) {
      err += StringFog.decrypt("") + e.toString()
      userException = e
      loadSysCert = false
    }
    // If the key store load above succeeded, userException is null, so no reset happens and
    // loadSysCert is already true; failures in this block then only add to err.
    try {
      if (userException != null) {
        // Loading null gives an empty key store to fill, and reset rewinds the stream to the mark.
        trustedKeyStore.load(null, null)
        caIs.reset()
      }
      val cf = CertificateFactory.getInstance(StringFog.decrypt(""))
      val certs = cf.generateCertificates(caIs)
      var i = 0
      for (cert in certs) {
        // Each certificate is stored with its index as alias, so three certificates get "0", "1"
        // and "2".
        trustedKeyStore.setCertificateEntry(Integer.toString(i++), cert)
      }
      loadSysCert = true
    } catch (e: KeyStoreException) {
      err += if (!TextUtils.isEmpty(err)) StringFog.decrypt("") else ""
      if (userException == null) {
        userException = e
      }
      err += StringFog.decrypt("") + e.toString()
    } catch (e: RuntimeException) {
      err += if (!TextUtils.isEmpty(err)) StringFog.decrypt("") else ""
      if (userException == null) {
        userException = e
      }
      err += StringFog.decrypt("") + e.toString()
    } catch (e: IOException) {
      err += if (!TextUtils.isEmpty(err)) StringFog.decrypt("") else ""
      if (userException == null) {
        userException = e
      }
      err += StringFog.decrypt("") + e.toString()
    } catch (e: NoSuchAlgorithmException) {
      err += if (!TextUtils.isEmpty(err)) StringFog.decrypt("") else ""
      if (userException == null) {
        userException = e
      }
      err += StringFog.decrypt("") + e.toString()
    } catch (e: CertificateException) {
      err += if (!TextUtils.isEmpty(err)) StringFog.decrypt("") else ""
      if (userException == null) {
        userException = e
      }
      err += StringFog.decrypt("") + e.toString()
    } finally {
      caIs.close()
    }

    // Both attempts failed; the collected messages are logged only in debug mode.
    if (!loadSysCert) {
      if (ArmadaManager.sDebugMode)
        ArmadaLog.instance.error(
            StringFog.decrypt("") + err + StringFog.decrypt(
                ""
            ) + userException
        )
      return false
    } else {
      val trustManagerFactory: TrustManagerFactory
      val sslContext: SSLContext
      try {
        trustManagerFactory =
          TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        // The factory is built from the loaded store, so the resulting TLS context checks servers
        // against that store's entries.
        trustManagerFactory.init(trustedKeyStore)

        sslContext = SSLContext.getInstance(StringFog.decrypt(""))
        sslContext.init(null, trustManagerFactory.trustManagers, SecureRandom())
      } catch (e: KeyStoreException) {
        val reason = StringFog.decrypt("") + e + StringFog.decrypt("")
        if (ArmadaManager.sDebugMode)
          ArmadaLog.instance.error(
              StringFog.decrypt("") + reason + StringFog.decrypt(
                  ""
              ) + err
          )
        return false
      } catch (e: KeyManagementException) {
        val reason = StringFog.decrypt("") + e + StringFog.decrypt("")
        if (ArmadaManager.sDebugMode)
          ArmadaLog.instance.error(
              StringFog.decrypt("") + reason + StringFog.decrypt(
                  ""
              ) + err
          )
        return false
      } catch (e: RuntimeException) {
        val reason = StringFog.decrypt("") + e + StringFog.decrypt("")
        if (ArmadaManager.sDebugMode)
          ArmadaLog.instance.error(
              StringFog.decrypt("") + reason + StringFog.decrypt(
                  ""
              ) + err
          )
        return false
      } catch (e: NoSuchAlgorithmException) {
        val reason = StringFog.decrypt("") + e + StringFog.decrypt("")
        if (ArmadaManager.sDebugMode)
          ArmadaLog.instance.error(
              StringFog.decrypt("") + reason + StringFog.decrypt(
                  ""
              ) + err
          )
        return false
      }
      val sslSocketFactory: SSLSocketFactory? = sslContext.getSocketFactory()
      if (null != sslSocketFactory) {
        if (trustManagerFactory.trustManagers.isNotEmpty()) {
          builder.sslSocketFactory(
            sslSocketFactory,
            trustManagerFactory.trustManagers[0] as X509TrustManager
          )
        } else {
          builder.sslSocketFactory(sslSocketFactory)
        }
      }
    }
    return true
  }

  fun enqueueGet(urlStr: String, params: MutableMap<String, Any>, callback: ResultCallback<*>) {
    enqueueGetWithHeaders(urlStr, null, params, callback)
  }

  fun enqueueGetWithHeaders(
    urlStr: String, headers: Map<String, String>?, params: MutableMap<String, Any>,
    callback: ResultCallback<*>?
  ) {
    // With a callback present, an empty URL is reported through postError and nothing is sent;
    // later failures are also posted instead of thrown.
    if (TextUtils.isEmpty(urlStr) && callback != null) {
      callback.postError(IllegalArgumentException(StringFog.decrypt("")))
      return
    }
    val theClient = client
    if (null == theClient) {
      callback?.postError(IllegalStateException(StringFog.decrypt("")))
      return
    }
    val request: Request
    try {
      val utility: IUtility? = ArmadaManager.sUtility
      request = buildRequest(urlStr, headers, params, null, utility?.token)
    } catch (e: Exception) {
      callback?.postError(e)
      return
    }
    // enqueue returns at once, and the result reaches the callback from OkHttp's dispatcher thread
    // through createCallback.
    theClient.newCall(request).enqueue(createCallback(callback))
  }

  /**
   * Blocking GET. The request is built before the client check, so a bad URL throws from
   * buildRequest, and the caller must close the returned Response.
   */
  operator fun get(urlStr: String, params: MutableMap<String, Any>): Response {
    val utility: IUtility? = ArmadaManager.sUtility
    val request = buildRequest(urlStr, null, params, null, utility?.token)
    val theClient = client
    if (null == theClient) {
      throw IllegalStateException(StringFog.decrypt(""))
    }
    return theClient.newCall(request).execute()
  }

  fun enqueuePost(url: String, jsonBody: Any, callback: ResultCallback<*>) {
    enqueuePostWithHeaders(url, null, jsonBody, callback)
  }

  fun enqueuePostWithHeaders(
    url: String,
    headers: Map<String, String>?,
    jsonBody: Any,
    callback: ResultCallback<*>?
  ) {
    if (TextUtils.isEmpty(url) && callback != null) {
      callback.postError(IllegalArgumentException(StringFog.decrypt("")))
      return
    }
    val theClient = client
    if (null == theClient) {
      callback?.postError(IllegalStateException(StringFog.decrypt("")))
      return
    }
    val gson: Gson
    try {
      // Gson construction failures are handled apart: an exception goes to onError, and an error
      // is wrapped in IllegalStateException with the error's class name and message.
      gson = Gson()
    } catch (ex: Exception) {
      callback?.onError(ex)
      return
    } catch (err: Error) {
      callback?.postError(IllegalStateException("${err.javaClass.simpleName}${StringFog.decrypt("")}${err.message}"))
      return
    }
    val json = gson.toJson(jsonBody)
    val body = RequestBody.create(mediaType, json)
    val request: Request
    try {
      val utility: IUtility? = ArmadaManager.sUtility
      request = buildRequest(url, headers, null, body, utility?.token)
    } catch (e: Exception) {
      callback?.postError(e)
      return
    }
    theClient.newCall(request).enqueue(createCallback(callback))
  }

  /**
   * Blocking POST. Any params are copied into a new map, so buildQuery's removal of the flag entry
   * does not touch the caller's map, and the caller must close the Response.
   */
  fun post(urlStr: String, params: Map<String, String>?, jsonBody: Any): Response {
    val utility: IUtility? = ArmadaManager.sUtility
    val token = utility?.token
    val request =
      buildRequest(urlStr, null, params?.let { HashMap<String, Any>(it) }, RequestBody.create(mediaType, Gson().toJson(jsonBody)), token)
    val theClient = client
    if (null == theClient) {
      throw IllegalStateException(StringFog.decrypt(""))
    }
    return theClient.newCall(request).execute()
  }

  /**
   * Appends the query only when params is given, then adds the token header and the caller's
   * headers, which are added rather than replacing earlier ones. A body makes the request a POST;
   * otherwise OkHttp's default GET is used.
   */
  private fun buildRequest(
    url: String, headers: Map<String, String>?,
    params: MutableMap<String, Any>?, body: RequestBody?, token: String?
  ): Request {
    val requestBuilder = Request.Builder()
    if (params != null) {
      // buildQuery may remove the flag entry from this map, which for the GET methods is the
      // caller's own map.
      requestBuilder.url(url + buildQuery(params))
    } else {
      requestBuilder.url(url)
    }

    if (!TextUtils.isEmpty(token)) {
      // The header value is a prefix from StringFog.decrypt followed by the token; an empty or
      // null token sends no header.
      requestBuilder.addHeader(StringFog.decrypt(""), StringFog.decrypt("") + token)
    }
    if (headers != null) {
      for ((key, value) in headers) {
        requestBuilder.addHeader(key, value)
      }
    }

    if (null != body) {
      requestBuilder.post(body)
    }

    return requestBuilder.build()
  }

  @Suppress("UNCHECKED_CAST")
  private fun createCallback(callback: ResultCallback<*>?): Callback {
    return object : Callback {
      override fun onFailure(call: Call, e: IOException) {
        callback?.postError(e)
      }

      override fun onResponse(call: Call, response: Response) {
        val body = response.body()
        if (null != callback) {
          val code = response.code()
          // Only a 200 with a body is parsed: a String responseType gets the raw text, and any
          // other type is read by Gson. A parse error goes to postError.
          if (code == 200 && body != null) {
            try {
              val json = body.string()
              if (callback.responseType == String::class.java) {
                callback.postResult(code, json)
              } else {
                val result = Gson().fromJson<Any>(json, callback.responseType)
                callback.postResult(code, result)
              }
            } catch (e: Exception) {
              callback.postError(e)
            }
          } else {
            // Any other status, or a missing body, is posted as a result with the code and null,
            // not as an error; a 404 gives postResult(404, null).
            callback.postResult(code, null)
          }
        }
        closeBody(body)
      }
    }
  }

  /**
   * An IllegalStateException from close is printed, not thrown, so a failed close cannot break the
   * response callback.
   */
  private fun closeBody(body: ResponseBody?) {
    if (null != body) {
      try {
        body.close()
      } catch (e: IllegalStateException) {
        e.printStackTrace()
      }

    }
  }

  /**
   * Builds either plain key-value pairs or one encoded JSON parameter. The map's flag entry picks
   * the form and is removed, so it is never sent. A flag value that is not a Boolean makes the
   * cast throw.
   */
  private fun buildQuery(urlParams: MutableMap<String, Any>): String {
    val queryBuilder = StringBuilder()
    // The flag entry is taken out of the map and selects the encoded JSON form
    val useJSON =
        urlParams.containsKey(StringFog.decrypt("")) && urlParams.remove(StringFog.decrypt("")) as Boolean
    if (!useJSON) {
      var itemCount = 0
      for ((key, value) in urlParams) {
        // A list value repeats its key once per element, so {a=1, b=[2,3]} yields three pairs and
        // itemCount 3; null elements are skipped by appendParam but still counted.
        if (value is List<*>) {
          for (obj in value) {
            appendParam(queryBuilder, key, obj)
            itemCount++
          }
        } else {
          appendParam(queryBuilder, key, value)
          itemCount++
        }
      }
      if (itemCount > 0) {
        // Each pair starts with a separator, so the first character of the query is replaced with
        // a prefix from StringFog.decrypt; with no pairs the query stays empty.
        queryBuilder.replace(0, 1, StringFog.decrypt(""))
      }
    } else {
      // In the JSON form, lists become arrays; a value that JSONObject rejects is printed and left
      // out.
      val json = JSONObject()
      for ((key, value) in urlParams) {
        try {
          if (value is List<*>) {
            val array = JSONArray()
            for (obj in value) {
              array.put(obj)
            }
            json.put(key, array)
          } else {
            json.put(key, value)
          }
        } catch (e: JSONException) {
          e.printStackTrace()
        }

      }
      if (json.length() > 0) {
        val text = json.toString()
        // The JSON text is passed through CoreHelper.set and URI-encoded, then sent under one
        // parameter name; an empty object adds nothing.
        val enc = CoreHelper.set(text)
        queryBuilder.append(StringFog.decrypt(""))
            .append(Uri.encode(enc))
      }
    }
    return queryBuilder.toString()
  }

  /**
   * A null value adds nothing; any other value is written with toString after the separator and
   * key.
   */
  private fun appendParam(queryBuilder: StringBuilder, key: String, value: Any?) {
    if (null != value) {
      queryBuilder.append(StringFog.decrypt("")).append(key)
          .append(StringFog.decrypt("")).append(value)
    }
  }
}
