/*
 * Carries one manifest result; hasUpdate compares latestBuild against the running build.
 */
package com.cytevel.pocket.update

data class PocketUpdateInfo(
    val latestVersion: String,
    val latestBuild: Int,
    val notes: String,
    val downloadUrl: String,
    val hasUpdate: Boolean,
)
