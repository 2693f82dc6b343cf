/*
 * The app's own API: remote config, catalogue, trending, movies, title detail, streams and search.
 */
package com.lanmeren.app.data.api

import com.lanmeren.app.data.config.AppConfig
import com.lanmeren.app.data.model.CatalogResponse
import com.lanmeren.app.data.model.DetailEnvelope
import com.lanmeren.app.data.model.DetailResponse
import com.lanmeren.app.data.model.SearchResponse
import com.lanmeren.app.data.model.StreamResponse
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Each method is a Retrofit suspend GET under api/v1, resolved against the base URL it is built
 * with, and Gson turns the JSON body into the return type. A failed request or a non-2xx reply
 * throws from the call rather than returning null.
 */
interface LanmerenApiService {

    @GET("api/v1/config")
    suspend fun getAppConfig(): AppConfig

    @GET("api/v1/catalog")
    suspend fun getCatalog(
        @Query("page") page: Int,
        @Query("limit") limit: Int,
        @Query("include_genres") includeGenres: Boolean
    ): CatalogResponse

    @GET("api/v1/trending")
    suspend fun getTrending(@Query("page") page: Int, @Query("page_size") pageSize: Int): CatalogResponse

    @GET("api/v1/movies")
    suspend fun getMoviesDirectory(@Query("page") page: Int, @Query("page_size") pageSize: Int): CatalogResponse

    /**
     * Two overloads share the name getDetail. This one sends detail_path and subject_id as query
     * parameters, and Retrofit leaves out a query parameter whose value is null.
     */
    @GET("api/v1/detail")
    suspend fun getDetail(@Query("detail_path") detailPath: String?, @Query("subject_id") subjectId: String): DetailResponse

    /**
     * This overload puts the key into the URL path and returns a DetailEnvelope, the same type the
     * upstream detail call returns.
     */
    @GET("api/v1/detail/{key}")
    suspend fun getDetail(@Path("key") key: String): DetailEnvelope

    /**
     * As in getDetail, a null detail_path drops that parameter, while subject_id, se and ep are
     * always sent.
     */
    @GET("api/v1/stream")
    suspend fun getStream(
        @Query("subject_id") subjectId: String,
        @Query("detail_path") detailPath: String?,
        @Query("se") se: Int,
        @Query("ep") ep: Int
    ): StreamResponse

    @GET("api/v1/search")
    suspend fun search(@Query("q") query: String): SearchResponse
}
