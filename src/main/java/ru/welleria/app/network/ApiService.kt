package ru.welleria.app.network

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import ru.welleria.app.network.models.AdminChildrenResponse
import ru.welleria.app.network.models.AuthSessionResponse
import ru.welleria.app.network.models.ChildParentsStatusResponse
import ru.welleria.app.network.models.DeviceStateResponse
import ru.welleria.app.network.models.MeResponse
import ru.welleria.app.network.models.ParentInviteItem
import ru.welleria.app.network.models.WlockAccessResponse

/** The app's server API (Retrofit). The session travels as a cookie. */
interface ApiService {
    /** Exchanges a Google ID token for a session; isParentLogin asks to register a parent. */
    @FormUrlEncoded
    @POST("api/auth/google")
    suspend fun googleAuth(
        @Field("id_token") idToken: String,
        @Field("is_parent") isParentLogin: Boolean
    ): AuthSessionResponse

    @GET("api/me")
    suspend fun me(): MeResponse

    @GET("api/wlock/access")
    suspend fun wlockAccess(): WlockAccessResponse

    @GET("api/wlock/child/parents-status")
    suspend fun childParentsStatus(): ChildParentsStatusResponse

    /** Links this device (the X-Device-Id header) to the signed-in child. */
    @FormUrlEncoded
    @POST("api/wlock/link-child-device")
    suspend fun linkChildDevice(@Field("inlo_user_id") inloUserId: Int?)

    @FormUrlEncoded
    @POST("api/wlock/link-parent-device")
    suspend fun linkParentDevice(@Field("device_id") deviceId: String)

    /** One status report of this device. */
    @FormUrlEncoded
    @POST("api/device/status")
    suspend fun reportDeviceStatus(
        @Field("user_mode") userMode: String?,
        @Field("foreground_types") foregroundTypes: Int,
        @Field("monitor_running") monitorRunning: Boolean
    )

    /** The signed-in parent's children. */
    @GET("api/admin/children")
    suspend fun adminChildren(): AdminChildrenResponse

    /** Ends the session. */
    @POST("api/auth/logout")
    suspend fun logout()

    /** This device's rules and unlock PINs; the device is the X-Device-Id header, no session is needed. */
    @GET("api/wlock/child/device-state")
    suspend fun deviceState(): DeviceStateResponse

    /** Starts one accumulated unlock on this device; the answer is the device's new state. */
    @POST("api/wlock/child/use-accumulated")
    suspend fun useAccumulated(): DeviceStateResponse

    /** Unlocks this device with one of its PINs. */
    @FormUrlEncoded
    @POST("api/wlock/child/unlock-pin")
    suspend fun unlockWithPin(@Field("pin") pin: String): DeviceStateResponse

    /** Ends the running bonus on this device. */
    @POST("api/wlock/child/pause-bonus")
    suspend fun pauseBonus(): DeviceStateResponse

    /** The signed-in parent's pending invitations. */
    @GET("api/wlock/parent/invites")
    suspend fun parentInvites(): List<ParentInviteItem>
}
