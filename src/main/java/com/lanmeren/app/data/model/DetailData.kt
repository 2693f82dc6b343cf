/*
 * Merges a detail payload's subject, stars and resource into one DetailResponse; toDetail throws
 * when the subject is missing.
 */
package com.lanmeren.app.data.model

data class DetailData(
  val subject: DetailResponse? = null,
  val stars: List<CastPerson>? = null,
  val resource: DetailResource? = null
) {
  fun toDetail(): DetailResponse {
    val item = subject ?: throw IllegalArgumentException("Title details are unavailable.")
    // Only types 2 and 7 keep seasons: resource seasons take precedence, seasons below 1 are
    // dropped, and empty episode lists become 1..maxEp capped at 1000.
    val detailSeasons = if (item.subjectType == 2 || item.subjectType == 7) {
      (resource?.seasons ?: item.seasons)
        .orEmpty()
        .filter { it.se > 0 }
        .map { season ->
          season.copy(
            episodes = season.episodes.ifEmpty {
              (1..season.maxEp.coerceIn(0, 1000)).map { number -> EpisodeInfo(ep = number, episodeNumber = number) }
            }
          )
        }
    } else {
      emptyList()
    }
    return item.copy(
      seasons = detailSeasons,
      cast = ((stars.orEmpty() + item.staffList.orEmpty())
        .filter { it.name.isNotBlank() }
        .distinctBy { it.name })
    )
  }
}
