package ru.welleria.app.network.models

import com.google.gson.annotations.SerializedName

/** The signed-in parent's children. */
data class AdminChildrenResponse(@SerializedName("children") val children: List<AdminChild> = emptyList())
