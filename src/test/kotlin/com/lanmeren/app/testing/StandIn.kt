package com.lanmeren.app.testing

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import coil.Coil
import coil.ImageLoader
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import stubs.server.StandInServer

/**
 * Starts the stand-in server once for this JVM (each test class gets its own) on the port that the
 * build gives the lanmeren.server setting, where the app already looks, and points Coil's image
 * loader at it too, so outside poster and logo addresses are answered by the server. Call it from a
 * @BeforeClass method.
 */
object StandIn {

    private var started: StandInServer? = null

    fun start(): StandInServer = started ?: run {
        val base = System.getProperty("lanmeren.server").toHttpUrl()
        StandInServer.start(base.port).also { server ->
            started = server
            Coil.setImageLoader {
                ImageLoader.Builder(ApplicationProvider.getApplicationContext())
                    .okHttpClient {
                        OkHttpClient.Builder().addInterceptor { chain ->
                            val url = chain.request().url.newBuilder().scheme(base.scheme).host(base.host).port(base.port).build()
                            chain.proceed(chain.request().newBuilder().url(url).build())
                        }.build()
                    }
                    .build()
            }
        }
    }
}

/**
 * Waits until the config fetch that the app's start launched has stored its answer. Fetches that
 * overlap finish in any order, so a test that changes the served config waits for it first.
 */
fun awaitStartupConfigFetch() {
    val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("lanmeren_app_config_prefs", Context.MODE_PRIVATE)
    waitFor { prefs.getString("cached_config_json", null) != null }
}
