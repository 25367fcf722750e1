package ru.welleria.app.network.models

import com.google.gson.annotations.SerializedName

/** A registration request: the login to register. */
data class RegisterRequest(@SerializedName("username") val username: String)
