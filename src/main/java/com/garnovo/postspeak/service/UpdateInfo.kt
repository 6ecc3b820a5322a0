package com.garnovo.postspeak.service

data class UpdateInfo(
    val latestVersionCode: Int,
    val latestVersionName: String,
    val changelog: String,
    val isForceUpdate: Boolean,
    val downloadUrl: String,
)
