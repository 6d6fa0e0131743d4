/*
 * Declares the backend's HTTP endpoints as a Retrofit interface. Each method only describes a
 * request, and Retrofit builds the matching Call when a Retrofit instance creates this interface.
 * Relative paths resolve against that instance's base URL, while the two full URLs go to other
 * hosts. Every method returns Call<ResponseBody>, so nothing is parsed here: callers execute or
 * enqueue the call and read the raw body, which ApiResponse.fromJsonObject or fromJsonArray can
 * turn into a typed reply. Several methods share one path and differ only in the HTTP method,
 * fields or body they send.
 */
package com.velrito.qchat.network.http

import com.velrito.qchat.circle.MomentCommentModel
import com.velrito.qchat.friend.FriendDetailModel
import com.velrito.qchat.manager.wallet.GoodsOrder
import com.velrito.qchat.manager.wallet.WithdrawModel
import com.velrito.qchat.network.http.request.BackupListParameter
import com.velrito.qchat.network.http.request.SendRobotMessageParameter
import com.velrito.qchat.voiceimg.model.VICommentModel
import com.velrito.qchat.voiceimg.model.VILikeModel
import com.velrito.qchat.voiceimg.model.VoiceimgModel
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface ApiService {

    /**
     * The header goes out as connectTimeout: 5000; Retrofit does not treat it as a timeout, so it
     * takes effect only where the HTTP client reads it.
     */
    @GET("tcp-cluster/load-balancing")
    @Headers("connectTimeout:5000")
    fun getSocketUrl(@Query("username") id: String): Call<ResponseBody>

    @FormUrlEncoded
    @POST("qchat/sms/login")
    fun sendSms(@Field("phoneNumber") number: String, @Field("code") code: String): Call<ResponseBody>

    /**
     * {phone} is replaced by the URL-encoded phone argument, and the caller-built RequestBody is
     * sent as-is with its own content type.
     */
    @POST("qchat/login/{phone}")
    fun login(@Path("phone") phone: String, @Body body: RequestBody): Call<ResponseBody>

    /**
     * Same path as updateSearchMe and updateFriendInfo, which use PUT instead of POST.
     */
    @POST("qchat/account-profile/{phone}")
    fun register(@Path("phone") phone: String, @Body body: RequestBody): Call<ResponseBody>

    @FormUrlEncoded
    @PUT("qchat/account-device-information/{phone}")
    fun registerToken(@Path("phone") phone: String, @Field("token") token: String): Call<ResponseBody>

    @FormUrlEncoded
    @POST("qchat/invite")
    fun inviteFriend(@Field("originator") originator: String,
                     @Field("accepter") friendId: String,
                     @Field("content") message: String): Call<ResponseBody>

    /**
     * A list field adds one pair per element, so members [a, b] sends accepters[]=a&accepters[]=b;
     * an empty list sends no accepters[] pair.
     */
    @FormUrlEncoded
    @POST("qchat/invite/circle")
    fun inviteCircle(@Field("targetId") cid: String,
                     @Field("originator") originator: String,
                     @Field("accepters[]") members: List<String>,
                     @Field("content") message: String): Call<ResponseBody>

    /**
     * Queries are appended in parameter order, e.g. kind=1&user=u&timestamp=0&mode=0&limit=20; the
     * Kotlin names mode and filter map to kind and mode respectively.
     */
    @GET("qchat/invite/query")
    fun getInviteRecords(@Query("kind") mode: Int,
                         @Query("user") userId: String,
                         @Query("timestamp") timestamp: Long,
                         @Query("mode") filter: Int,
                         @Query("limit") limit: Int): Call<ResponseBody>

    @FormUrlEncoded
    @POST("qchat/invite/resolve")
    fun replyInvite(@Field("inviteId") decodedInviteId: String,
                    @Field("method") reply: Int): Call<ResponseBody>

    @POST("qchat/circle-moments/get-circleids-status")
    fun getNewestMoments(@Body circleIdList: RequestBody): Call<ResponseBody>

    /**
     * Overloaded with the next method: this one pages one circle's moments through query values,
     * while the next puts a user id in the path.
     */
    @GET("qchat/circle-moments/query-moment")
    fun getMoments(
            @Query("timestamp") paging: Long,
            @Query("mode") mode: Int,
            @Query("circleId") cid: String,
            @Query("limit") pageSize: Int): Call<ResponseBody>

    @GET("qchat/mine/{uid}/circle-moment")
    fun getMoments(
            @Path("uid") user: String,
            @Query("timestamp") paging: Long,
            @Query("mode") mode: Int,
            @Query("limit") pageSize: Int): Call<ResponseBody>

    /**
     * The {mid} segment is filled from the argument named cid.
     */
    @GET("qchat/circle-moments/query-single-moment/{mid}")
    fun getMoment(@Path("mid") cid: String): Call<ResponseBody>

    @GET("qchat/circle-moments/top-moment/{cid}")
    fun getTopMoments(@Path("cid") cid: String): Call<ResponseBody>

    @POST("qchat/circle-moments/timeline")
    fun sendMoment(@Body moment: RequestBody): Call<ResponseBody>

    /**
     * Removal is sent as a PUT with the moment id as a form field, not as a DELETE.
     */
    @PUT("qchat/circle-moments/moment")
    @FormUrlEncoded
    fun deleteMoment(@Field("momentId") mid: String): Call<ResponseBody>

    @FormUrlEncoded
    @POST("qchat/circle-moments/like")
    fun setMomentLike(@Field("momentId") mid: String,
                      @Field("user") uid: String,
                      @Field("mode") mode: Int): Call<ResponseBody>

    @FormUrlEncoded
    @POST("qchat/circle-moments/collect")
    fun setMomentCollect(@Field("momentId") mid: String,
                         @Field("user") uid: String,
                         @Field("mode") mode: Int): Call<ResponseBody>

    /**
     * Mixes a path segment with a form body that holds only mode.
     */
    @FormUrlEncoded
    @POST("qchat/circle-moments/top-moment/{mid}")
    fun setMomentTop(@Path("mid") mid: String,
                     @Field("mode") mode: Int): Call<ResponseBody>

    /**
     * The model body needs a converter registered on the Retrofit instance to serialize it;
     * without one, Retrofit throws when the method is first used.
     */
    @POST("qchat/circle-moments/comment/{mid}")
    fun sendComment(
            @Path("mid") mid: String,
            @Body comment: MomentCommentModel): Call<ResponseBody>

    /**
     * Both ids go into the path, and this DELETE carries no body.
     */
    @DELETE("qchat/circle-moments/comment/{mid}/{cid}")
    fun deleteComment(
            @Path("mid") mid: String,
            @Path("cid") cid: String): Call<ResponseBody>

    @GET("qchat/mine/{uid}")
    fun getFriendDetail(@Path("uid") friendId: String): Call<ResponseBody>

    @PUT("qchat/mine/{uid}/personal-info")
    fun updateFriendDetail(@Path("uid") uid: String, @Body detail: FriendDetailModel): Call<ResponseBody>

    @FormUrlEncoded
    @POST("qchat/in-app-share")
    fun createShareUrl(@Field("targetId") targetId: String, @Field("sender") sender: String, @Field("type") isOpen: Int): Call<ResponseBody>

    /**
     * backupBlockers, updateCollections and setUserPrivacy post the same body type to the same
     * path, so their requests differ only in how the caller fills BackupListParameter.
     */
    @POST("qchat/backup-transaction/{uid}")
    fun backupBlockers(@Path("uid") uid: String, @Body body: BackupListParameter): Call<ResponseBody>

    @POST("qchat/backup-transaction/{uid}")
    fun updateCollections(@Path("uid") uid: String, @Body body: BackupListParameter): Call<ResponseBody>

    /**
     * The trailing slash keeps this path apart from account-profile/{phone}, and queryList[]
     * expands to one pair per friend id.
     */
    @POST("qchat/account-profile/")
    @FormUrlEncoded
    fun getFriendsInfo(@Field("queryList[]") friends: List<String>, @Field("filter") filter: Int): Call<ResponseBody>

    @GET("qchat/friends/{uid}")
    fun getAllFriends(@Path("uid") uid: String): Call<ResponseBody>

    @DELETE("qchat/friends/{uid}/{fid}")
    fun deleteFriend(@Path("uid") uid: String, @Path("fid") fid: String): Call<ResponseBody>

    /**
     * Shares its PUT path with updateFriendPrivacy; each sends only its own fields, remark and
     * note here, privacy there.
     */
    @FormUrlEncoded
    @PUT("qchat/friends/{uid}/{fid}")
    fun updateFriendRemark(@Path("uid") uid: String,
                           @Path("fid") fid: String,
                           @Field("remark") remark: String,
                           @Field("note") note: String): Call<ResponseBody>

    @FormUrlEncoded
    @PUT("qchat/friends/{uid}/{fid}")
    fun updateFriendPrivacy(@Path("uid") uid: String,
                            @Path("fid") fid: String,
                            @Field("privacy") privacy: Int): Call<ResponseBody>

    @GET("qchat/circle/{cid}")
    fun getCircle(@Path("cid") cid: String): Call<ResponseBody>

    /**
     * An absolute URL, so Retrofit ignores the base URL and sends this request to the external
     * host.
     */
    @POST("https://openapi.tuling123.com/openapi/api/v2")
    fun sendMessageToRobot(@Body msg: SendRobotMessageParameter): Call<ResponseBody>

    @POST("qchat/voice-image/post")
    fun sendVoiceimg(@Body vi: VoiceimgModel): Call<ResponseBody>

    @POST("qchat/voice-image/post/like/{vid}")
    fun likeVoiceimg(@Path("vid") vid: String, @Body vi: VILikeModel): Call<ResponseBody>

    /**
     * Shares its path with getVoiceimg; the two differ only in their queries, a paged userId here
     * and a single postId there.
     */
    @GET("qchat/voice-image/post/page")
    fun getVoiceimgsForUser(@Query("userId") uid: String,
                           @Query("timestamp") timestamp: Long,
                           @Query("mode") mode: Int,
                           @Query("limit") limit: Int): Call<ResponseBody>

    @GET("qchat/mine/{sender}/voice-image")
    fun getVoiceimgsForSender(@Path("sender") sid: String,
                                          @Query("timestamp") timestamp: Long,
                                          @Query("mode") mode: Int,
                                          @Query("limit") limit: Int): Call<ResponseBody>

    @GET("qchat/voice-image/post/page")
    fun getVoiceimg(@Query("postId") vid: String): Call<ResponseBody>

    @DELETE("qchat/voice-image/post/{vid}")
    fun deleteVoiceimg(@Path("vid") vid: String): Call<ResponseBody>

    @POST("qchat/voice-image/comment/{vid}")
    fun sendCommentToVoiceimg(@Path("vid") vid: String, @Body comment: VICommentModel): Call<ResponseBody>

    @DELETE("qchat/voice-image/comment/{vid}/{cid}")
    fun deleteVoiceimgComment(@Path("vid") vid: String, @Path("cid") cid: String): Call<ResponseBody>

    @GET("qchat/account-device-information/device/{id}")
    fun authDevice(@Path("id") deviceUUID: String): Call<ResponseBody>

    @PUT("qchat/account-device-information/device/logout/{deviceId}")
    fun logout(@Path("deviceId") deviceUUID: String): Call<ResponseBody>

    @FormUrlEncoded
    @POST("common/link-resolv")
    fun parseLink(@Field("link") url: String): Call<ResponseBody>

    /**
     * Same PUT path as updateFriendInfo; this one sends a caller-built body, while the next one
     * sends a form.
     */
    @PUT("qchat/account-profile/{fid}")
    fun updateSearchMe(@Path("fid") uid: String, @Body canSearchMe: RequestBody): Call<ResponseBody>

    /**
     * Retrofit omits a null field, so updateFriendInfo(fid, "bob", null) sends only name=bob.
     */
    @FormUrlEncoded
    @PUT("qchat/account-profile/{fid}")
    fun updateFriendInfo(@Path("fid") fid: String, @Field("name") username: String, @Field("profilePictureId") avatar: String?): Call<ResponseBody>

    /**
     * With name null, only the avatar pair is sent, so a caller can change one attribute and leave
     * the other untouched.
     */
    @FormUrlEncoded
    @PUT("qchat/circle/{cid}")
    fun updateCircle(@Path("cid") cid: String, @Field("name") username: String?, @Field("avatar") avatar: String?): Call<ResponseBody>

    @FormUrlEncoded
    @POST("qchat/circle/{creator}")
    fun createCircle(@Path("creator") creator: String, @Field("name") username: String?, @Field("avatar") avatar: String?): Call<ResponseBody>

    /**
     * images[] adds one pair per image id; the Kotlin names detail, os and osVersion map to
     * content, osVersion and release.
     */
    @FormUrlEncoded
    @POST("common/feedback")
    fun feedback(
            @Field("name") name: String,
            @Field("content") detail: String,
            @Field("contact") contact: String,
            @Field("qq") qq: String,
            @Field("version") version: String,
            @Field("osVersion") os: String,
            @Field("release") osVersion: String,
            @Field("model") model: String,
            @Field("images[]") images: List<String>,
            @Field("platform") platform: Int): Call<ResponseBody>

    /**
     * Like sendMessageToRobot, this absolute URL bypasses the base URL.
     */
    @GET("https://upload-router.example/management/file-upload/load-balancer/get-upload")
    fun getUploadUrl(): Call<ResponseBody>

    @POST("qchat/backup-transaction/{uid}")
    fun setUserPrivacy(@Path("uid") userId: String, @Body setting: BackupListParameter): Call<ResponseBody>

    @PUT("qchat/circle/quit/{cid}")
    fun deleteMembers(@Path("cid") cid: String, @Body members: RequestBody): Call<ResponseBody>

    /**
     * Same PUT path as updateCircle, but with a raw body instead of form fields.
     */
    @PUT("qchat/circle/{cid}")
    fun updateManagers(@Path("cid") cid: String, @Body managers: RequestBody): Call<ResponseBody>

    @GET("qchat/wallet/{userId}")
    fun getWallet(@Path("userId") userId: String): Call<ResponseBody>

    /**
     * The password argument is nullable; when it is null, Retrofit leaves it out and only
     * newPassword is sent.
     */
    @PUT("qchat/wallet/{userId}")
    @FormUrlEncoded
    fun setWalletPassword(@Path("userId") userId: String, @Field("password") password: String?, @Field("newPassword") newPassword: String): Call<ResponseBody>

    @FormUrlEncoded
    @POST("qchat/wallet/{userId}/verify-password")
    fun verifyPassword(@Path("userId") userId: String, @Field("password") password: String): Call<ResponseBody>

    @FormUrlEncoded
    @POST("common/mailer/send/pin")
    fun emailPinCode(@Field("pinCode") pinCode: String, @Field("address") email: String, @Field("username") username: String): Call<ResponseBody>

    @POST("qchat/wallet/withdraw")
    fun withdraw(@Body withdraw: WithdrawModel): Call<ResponseBody>

    @FormUrlEncoded
    @POST("qchat/redpacket/receive/{rpId}")
    fun openRedPacket(@Path("rpId") rpId: String, @Field("user") userId: String): Call<ResponseBody>

    @FormUrlEncoded
    @POST("qchat/in-app-payment")
    fun pay(@Field("orderId") orderId: String): Call<ResponseBody>

    @GET("qchat/wallet-orderinfo/status/{orderId}")
    fun getOrder(@Path("orderId") orderId: String): Call<ResponseBody>

    @GET("qchat/redpacket/{rpId}")
    fun redPacketDetail(@Path("rpId") rpId: String): Call<ResponseBody>

    /**
     * The {userId} segment is filled from the argument named rpId.
     */
    @GET("qchat/wallet-orderinfo/page/{userId}")
    fun getPayRecords(@Path("userId") rpId: String,
                      @Query("timestamp") timestamp: Long,
                      @Query("mode") mode: Int,
                      @Query("limit") limit: Int): Call<ResponseBody>

    @GET("qchat/base-product")
    fun getBaseProduct(): Call<ResponseBody>

    /**
     * setupAlipayAuth, deleteAlipayAuth and getAlipayAuth share one path, and the HTTP method
     * alone selects the action; a null code is left out of the form.
     */
    @FormUrlEncoded
    @POST("qchat/third-party-login/alipay/{id}")
    fun setupAlipayAuth(@Path("id") uid: String, @Field("code") code: String?): Call<ResponseBody>

    @DELETE("qchat/third-party-login/alipay/{id}")
    fun deleteAlipayAuth(@Path("id") uid: String): Call<ResponseBody>

    @GET("qchat/third-party-login/alipay/{id}")
    fun getAlipayAuth(@Path("id") uid: String): Call<ResponseBody>

    /**
     * The {userId} segment comes from the argument named appId, and GoodsOrder needs a registered
     * converter like the other model bodies.
     */
    @POST("qchat/wallet-orderinfo/{userId}")
    fun createOrder(@Path("userId") appId: String, @Body order: GoodsOrder): Call<ResponseBody>
}
