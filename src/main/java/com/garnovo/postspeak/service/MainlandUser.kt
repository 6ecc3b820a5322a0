package com.garnovo.postspeak.service

data class MainlandUser(
    val userId: String,
    val email: String,
    val isLifetime: Boolean,
    val creditsBalance: Int,
)
