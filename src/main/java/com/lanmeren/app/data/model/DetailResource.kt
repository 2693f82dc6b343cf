/*
 * Holds the season list that toDetail prefers over the subject's own.
 */
package com.lanmeren.app.data.model

data class DetailResource(val seasons: List<SeasonInfo>? = null)
