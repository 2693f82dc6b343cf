/*
 * The upstream catalogue and player API: home and tab operating lists, app sections, search, title
 * detail, the current player domain, and the play request, which goes to a full URL on that domain
 * with the page's Referer and browser headers.
 */
package com.lanmeren.app.data.api

import com.lanmeren.app.data.model.DetailEnvelope
import com.lanmeren.app.data.model.UpstreamDomainResponse
import com.lanmeren.app.data.model.UpstreamOperatingResponse
import com.lanmeren.app.data.model.UpstreamPlayResponse
import com.lanmeren.app.data.model.UpstreamSearchPayload
import com.lanmeren.app.data.model.UpstreamSearchResponse
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Url

interface MovieboxNativeService {

    @GET("wefeed-h5api-bff/home")
    suspend fun getHome(): UpstreamOperatingResponse

    @GET("wefeed-h5api-bff/tab-operating")
    suspend fun getTabOperating(@Query("tabId") tab: Int): UpstreamOperatingResponse

    @GET("wefeed-h5api-bff/app/sections")
    suspend fun getAppSections(@Query("platform") platform: String): UpstreamOperatingResponse

    @POST("wefeed-h5api-bff/subject/search")
    suspend fun search(@Body payload: UpstreamSearchPayload): UpstreamSearchResponse

    @GET("wefeed-h5api-bff/detail")
    suspend fun getDetail(@Query("detailPath") detailPathOrId: String): DetailEnvelope

    @GET("wefeed-h5api-bff/media-player/get-domain")
    suspend fun getPlayerDomain(): UpstreamDomainResponse

    @GET
    suspend fun getPlayStreams(
        @Url url: String,
        @Header("Referer") referer: String,
        @HeaderMap headers: Map<String, String>
    ): UpstreamPlayResponse
}
