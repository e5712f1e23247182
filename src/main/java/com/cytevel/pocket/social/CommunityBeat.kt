/*
 * Holds one shared beat's details plus its full beat data as JSON; platform defaults to "AND" and
 * plays to 0.
 */
package com.cytevel.pocket.social

import org.json.JSONObject

data class CommunityBeat(
    val id: String,
    val title: String,
    val author: String,
    val platform: String = "AND",
    val bpm: Int,
    val scaleLabel: String,
    val kitLabel: String,
    val votes: Int,
    val plays: Int = 0,
    val upvotedByMe: Boolean,
    val createdAt: Long,
    val beatJson: JSONObject,
)
