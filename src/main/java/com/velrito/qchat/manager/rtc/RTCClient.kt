/*
 * Runs one WebRTC audio or video call and reports its progress to an RTCClientDelegate.
 * Construction builds the factory, the peer connection and the local audio and video stream. Then
 * either setup(id, toId) plus startRTC places a call, or setup(pkg) plus answerRTC accepts an
 * incoming offer; the caller finishes with setRemote once the answer arrives. Local descriptions
 * and gathered ICE candidates go to the delegate, and remote candidates come in through add. A
 * status that only moves forward drives the listeners, and hangUpRTC releases every track, source,
 * capturer and audio setting.
 */
package com.velrito.qchat.manager.rtc

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.support.v4.content.ContextCompat
import com.velrito.qchat.QChatApplication
import com.velrito.qchat.common.util.DeviceUtils
import com.velrito.qchat.common.util.L
import org.webrtc.Camera1Enumerator
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraEnumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoSink
import org.webrtc.VideoTrack
import org.webrtc.AudioTrack
import org.webrtc.AudioSource
import org.webrtc.VideoSource
import java.util.UUID

/**
 * mediaType 1 selects a video call: only then is a camera track created and the speakerphone
 * turned on at start. The instance observes its own PeerConnection, so ICE and stream events
 * arrive in the overrides further down.
 */
class RTCClient(val mediaType: Int, turns: List<RTCServer>, eglBase: EglBase, private val delegate: RTCClientDelegate)
    : PeerConnection.Observer {

    private val rootEglBase: EglBase = eglBase

    private var connection: PeerConnection?=null

    private lateinit var factory: PeerConnectionFactory
    private var localAudioTrack: AudioTrack? = null
    private var localVideoTrack: VideoTrack? = null
    private var remoteAudioTrack: AudioTrack? = null
    private var remoteVideoTrack: VideoTrack? = null
    private var remoteStream: MediaStream? = null

    private var videoCapturer: VideoCapturer? = null
    private var audioSource: AudioSource? = null
    private var videoSource: VideoSource? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null

    private val localCandidates = arrayListOf<IceCandidate>()
    private val remoteCandidates = arrayListOf<IceCandidate>()

    /**
     * Milliseconds since ICE first connected, computed on each read, and 0 before that. For
     * example, connectedTime 1000 and a current time of 61000 give 60000.
     */
    var duration:Long = 0
    get() = if (connectedTime != 0L) { System.currentTimeMillis() - connectedTime } else { 0 }

    /**
     * Set just before hangUpRTC closes the connection, so the resulting CLOSED ICE event is
     * reported as CLOSED instead of DISCONNECTED.
     */
    private var hangUp = false
    private var connectedTime:Long = 0
    /**
     * Snapshot of duration taken when ICE disconnects or closes, so it keeps its value after the
     * live getter is no longer meaningful.
     */
    var totalDuration:Long = 0

    var sessionId = UUID.randomUUID().toString()
    var createdTime = System.currentTimeMillis()
    var originator = ""
    var responder = ""
    var isSpeaker = mediaType == 1

    /**
     * Remote description waiting to be applied by answerRTC. It is filled by setup(pkg) for an
     * incoming offer, or by setRemote for the answer to our offer.
     */
    private var cacheSdp:SessionDescription? = null

    /**
     * Changed only through setRTCSessionStatus, which lets it move only to later entries of
     * RTCSessionStatus.
     */
    var sessionStatus: RTCSessionStatus =
        RTCSessionStatus.STANDBY

    private var localStream: MediaStream? = null

    /**
     * UI hooks for showing and hiding video tracks. hangUpRTC clears all three so a finished call
     * stops calling back.
     */
    var addVideoTrack: ((VideoTrack) -> Unit)? = null

    var removeVideoTrack: ((VideoTrack) -> Unit)? = null

    var listenSessionStatus: ((RTCSessionStatus) -> Unit)? = null

    private var audioManager:AudioManager? = null

    /**
     * Order matters here: the connection needs the factory, and the stream needs both the factory
     * and a connection to be added to.
     */
    init {
        createPeerConnectionFactory(eglBase)
        createPeerConnection(turns)
        localStream  = createLocalMediaStream()
        connection?.addStream(localStream)
        // The audio manager is put into communication mode and takes audio focus until
        // hangUpRTC. If the system service is unavailable, the speaker switches below do
        // nothing.
        audioManager = QChatApplication.INSTANCE.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        audioManager?.let {
            it.isSpeakerphoneOn = isSpeaker
            it.mode = AudioManager.MODE_IN_COMMUNICATION
            it.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
        }
    }

    private fun createPeerConnectionFactory(rootEglBase: EglBase) {
        // The WebRTC library must be initialized with the application context before any factory
        // can be built.
        PeerConnectionFactory.initialize(PeerConnectionFactory
            .InitializationOptions
            .builder(QChatApplication.INSTANCE)
            .createInitializationOptions())
        // Hardware-accelerated encoding shares the EGL context. The two true flags turn on the
        // Intel VP8 encoder and H.264 High Profile.
        val encoder = DefaultVideoEncoderFactory(
            rootEglBase.eglBaseContext,
            true,
            true)
        val decoder = DefaultVideoDecoderFactory(rootEglBase.eglBaseContext)
        factory = PeerConnectionFactory.builder()
            .setOptions(PeerConnectionFactory.Options())
            .setVideoEncoderFactory(encoder).setVideoDecoderFactory(decoder).createPeerConnectionFactory()
    }

    private fun createPeerConnection(turns: List<RTCServer>) {
        val iceServers = arrayListOf<PeerConnection.IceServer>()
        // Each RTCServer becomes one ICE server with its credentials, and certificate checks are
        // kept strict for TLS servers.
        turns.forEach {
            iceServers.add(PeerConnection.IceServer(
            it.url, it.username, it.password, PeerConnection.TlsCertPolicy.TLS_CERT_POLICY_SECURE
        ))
        }

        val rtcConfig = PeerConnection.RTCConfiguration(iceServers)
        val pcConstraints = MediaConstraints()
        pcConstraints.optional.add(
            MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true")
        )

        // Passing this registers the client as the connection's observer. The result is kept
        // nullable, and every later use goes through safe calls.
        connection = factory.createPeerConnection(rtcConfig, pcConstraints, this)
    }

    private fun createLocalMediaStream(): MediaStream {
        val stream = factory.createLocalMediaStream("ARDAMS")
        localAudioTrack = createLocalAudioTrack()
        stream.addTrack(localAudioTrack)

        // Without camera permission, or when no capturer can be made, the delegate gets
        // VIDEO_CREATE_FAILED and the call goes on audio-only.
        if (mediaType == 1) {
            if (ContextCompat.checkSelfPermission(QChatApplication.INSTANCE, Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                delegate?.rtcClient(this, RTCErrorCode.VIDEO_CREATE_FAILED)
            } else {
                localVideoTrack = createLocalVideoTrack()
                if (localVideoTrack != null) {
                    stream.addTrack(localVideoTrack)
                    addVideoTrack?.invoke(localVideoTrack!!)
                } else {
                    delegate?.rtcClient(this, RTCErrorCode.VIDEO_CREATE_FAILED)
                }
            }

        }

        return stream
    }

    /**
     * The source is kept in a field so hangUpRTC can dispose it after the track.
     */
    private fun createLocalAudioTrack(): AudioTrack {
        val audioSource = factory.createAudioSource(MediaConstraints())
        this.audioSource = audioSource
        return factory.createAudioTrack("ARDAMSa0", audioSource)
    }

    /**
     * The capturer delivers frames into the video source through a dedicated capture thread that
     * shares the EGL context. Capture starts at the device screen size and 30 fps before the track
     * exists.
     */
    private fun createLocalVideoTrack(): VideoTrack? {
        videoCapturer = createVideoCapturer()
        if (videoCapturer == null) return null
        val videoSource = factory.createVideoSource(videoCapturer!!.isScreencast)
        this.videoSource = videoSource
        val surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", rootEglBase.eglBaseContext)
        this.surfaceTextureHelper = surfaceTextureHelper
        videoCapturer!!.initialize(surfaceTextureHelper, QChatApplication.INSTANCE, videoSource.capturerObserver)
        videoCapturer!!.startCapture(DeviceUtils.width,DeviceUtils.height, 30)
        return factory.createVideoTrack("ARDAMSv0", videoSource)
    }

    // Prefers a front-facing camera, then falls back to any camera that yields a capturer.
    private fun createVideoCapturer(): VideoCapturer? {
        // Camera2 is used when the device supports it; otherwise Camera1 with capture to texture.
        val enumerator: CameraEnumerator = if (Camera2Enumerator.isSupported(QChatApplication.INSTANCE)) Camera2Enumerator(QChatApplication.INSTANCE) else Camera1Enumerator(true)
        enumerator.deviceNames.forEach {
            if (enumerator.isFrontFacing(it)) {
                // The return inside this inline forEach leaves createVideoCapturer at once with
                // the first capturer created.
                enumerator.createCapturer(it, null)?.let { capturer -> return capturer }
            }
        }

        enumerator.deviceNames.forEach {
            enumerator.createCapturer(it, null)?.let { capturer -> return capturer }
        }

        return null
    }

    /**
     * Outgoing side: records both parties and moves the status to CALLING. startRTC must follow to
     * send the offer.
     */
    fun setup(id: String, toId: String) {
        this.originator = id
        this.responder = toId
        setRTCSessionStatus(RTCSessionStatus.CALLING)
    }

    /**
     * Incoming side: takes the session identity and creation time from the package and holds its
     * SDP until answerRTC.
     */
    fun setup(pkg: RTCPackage) {
        originator = pkg.originator
        responder = pkg.responder
        sessionId = pkg.id
        createdTime = pkg.createdTime
        this.cacheSdp = pkg.sdp?.toDescription()
        setRTCSessionStatus(RTCSessionStatus.INCOMING)
    }

    /**
     * Enum order defines progress. A status equal to or earlier than the current one is dropped,
     * so each status is announced at most once and never goes back.
     */
    private fun setRTCSessionStatus(sessionStatus: RTCSessionStatus) {
        if (sessionStatus > this.sessionStatus) {
            this.sessionStatus = sessionStatus
            listenSessionStatus?.invoke(sessionStatus)
            delegate?.rtcClient(this, sessionStatus)
        }
    }

    /**
     * The offer goes through handleLocalDescription, which sets it locally and hands it to the
     * delegate. A creation failure is reported there as SDP_CREATE_FAILED.
     */
    fun startRTC() {
        connection?.createOffer(object: SimpleSdpObserver() {
            override fun onCreateSuccess(desc: SessionDescription?) {
                handleLocalDescription(desc)
            }

            override fun onCreateFailure(p0: String?) {
                handleLocalDescription(null)
            }

        }, createConstraintsForOffer())
    }

    fun answerRTC() {
        // Without a cached description nothing happens. Clearing it makes a repeated call a no-op.
        val sdp = cacheSdp ?: return
        setRTCSessionStatus(RTCSessionStatus.CONNECTING)
        cacheSdp = null
        connection?.setRemoteDescription(object: SimpleSdpObserver(){

            override fun onSetSuccess() {
                // On the answering side the cached SDP is an offer, so an answer is created and
                // sent. On the calling side, reached through setRemote, it is the answer, and the
                // only step left is to release the candidates held back while the status was
                // CALLING.
                if (sdp.type == SessionDescription.Type.OFFER){
                    connection?.createAnswer(object :SimpleSdpObserver(){
                        override fun onCreateSuccess(desc: SessionDescription?) {
                            handleLocalDescription(desc)
                        }

                        override fun onCreateFailure(p0: String?) {
                            handleLocalDescription(null)
                        }

                    }, createConstraintsForOffer())
                } else {
                    checkAndCallbackCandidates()
                }
            }

        }, sdp)
    }

    fun hangUpRTC(reason:Int = 0) {
        L.e(TAG, "hangUpRTC: $reason")
        // Reasons 1 to 4 record why the call ended. Any other value, including the default 0,
        // leaves the status as it is.
        when(reason){
            1->{
                setRTCSessionStatus(RTCSessionStatus.DISCONNECTED)
            }

            2->{
                setRTCSessionStatus(RTCSessionStatus.REFUSE)
            }

            3->{
                setRTCSessionStatus(RTCSessionStatus.BUSY)
            }

            4->{
                setRTCSessionStatus(RTCSessionStatus.TIMEOUT)
            }

        }

        L.e(TAG, "hangUpRTC connection state: ${connection?.signalingState()}")
        // Skips a second close when the connection is already CLOSED. hangUp is set before close()
        // so the ICE callback that follows sees it.
        if (connection?.signalingState() != PeerConnection.SignalingState.CLOSED) {
            hangUp = true
            connection?.removeStream(localStream)
            connection?.close()
        }

        // Tracks are released before their sources, and the capturer stops before it is disposed.
        localAudioTrack?.dispose()
        localAudioTrack = null
        localVideoTrack?.dispose()
        localVideoTrack = null
        localStream = null


        remoteAudioTrack?.dispose()
        remoteAudioTrack = null
        remoteVideoTrack?.dispose()
        remoteVideoTrack = null
        remoteStream = null

        videoCapturer?.stopCapture()
        videoCapturer?.dispose()
        videoCapturer = null
        videoSource?.dispose()
        videoSource = null
        audioSource?.dispose()
        audioSource = null
        surfaceTextureHelper?.dispose()
        surfaceTextureHelper = null
        // hangUpRTC is also reached from this connection's own callbacks (onIceConnectionChange),
        // where freeing the connection or its factory would pull them from under the running
        // callback, so both are disposed afterwards on the main thread.
        connection?.let {
            Handler(Looper.getMainLooper()).post {
                it.dispose()
                factory.dispose()
            }
        }
        // With the connection gone, later calls such as add, startRTC or answerRTC do nothing.
        connection = null
        // Gives back audio focus and normal mode, undoing the settings made in init.
        audioManager?.abandonAudioFocus(null)
        audioManager?.mode = AudioManager.MODE_NORMAL
        listenSessionStatus = null
        addVideoTrack = null
        removeVideoTrack = null
        L.e(TAG, "hangUpRTC finish")
    }

    /**
     * Caller side: the peer's answer is cached, and answerRTC applies it and moves the status to
     * CONNECTING.
     */
    fun setRemote(byPackage: RTCPackage) {
        cacheSdp = byPackage.sdp?.toDescription()
        answerRTC()
    }

    /**
     * The description is given to the delegate only after setLocalDescription succeeds. Candidates
     * gathered so far are then sent if the status allows it.
     */
    fun handleLocalDescription(desc: SessionDescription?) {
        if (desc != null) {
            connection?.setLocalDescription(object : SimpleSdpObserver() {
                override fun onSetSuccess() {
                    delegate?.rtcClient(this@RTCClient, desc)
                    checkAndCallbackCandidates()
                }

            }, desc)


        } else {
            delegate?.rtcClient(this, RTCErrorCode.SDP_CREATE_FAILED)
        }
    }

    /**
     * Each remote candidate is kept and applied right away. After hangUpRTC it is only kept.
     */
    fun add(containers: List<RTCCandidateContainer>) {
        containers.forEach {
            val candidate = it.toCandidate()
            remoteCandidates.add(candidate)
            connection?.addIceCandidate(candidate)
        }
    }

    /**
     * Sends the whole localCandidates list each time, not just new entries. Nothing is sent before
     * CONNECTING. For the caller that means candidates wait until setRemote, and for the callee
     * they flow from answerRTC on.
     */
    internal fun checkAndCallbackCandidates() {
        if (sessionStatus == RTCSessionStatus.CONNECTING || sessionStatus == RTCSessionStatus.CONNECTED) {
            delegate?.rtcClient(this, localCandidates)
        }
    }

    /**
     * Used for both the offer and the answer, asking to receive audio and video even on audio-only
     * calls.
     */
    internal fun createConstraintsForOffer(): MediaConstraints {
        val constraints = MediaConstraints()
        constraints.mandatory.add(
            MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true")
        )
        constraints.mandatory.add(
            MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true")
        )
        return constraints
    }

    private fun mute() {
        localAudioTrack?.setEnabled(false)
    }

    private fun unmute() {
        localAudioTrack?.setEnabled(true)
    }

    /**
     * When there is no audio track, enabled() is not true, so unmute is chosen and does nothing.
     */
    fun switchMute() {
        if (localAudioTrack?.enabled() == true) {
            mute()
        } else {
            unmute()
        }
    }

    private fun enableSpeaker() {
        isSpeaker = true
        audioManager?.isSpeakerphoneOn = isSpeaker
    }

    private fun disableSpeaker() {
        isSpeaker = false
        audioManager?.isSpeakerphoneOn = isSpeaker
    }

    fun switchSpeaker() {
        if (isSpeaker) {
            disableSpeaker()
        } else {
            enableSpeaker()
        }
    }

    /**
     * Re-applies the stored speaker choice to the AudioManager without toggling it.
     */
    fun refreshSpeaker() {
        if (isSpeaker) {
            enableSpeaker()
        } else {
            disableSpeaker()
        }
    }

    /**
     * Besides enabling the track, this shows it again through addVideoTrack. disableCamera hides
     * it through removeVideoTrack.
     */
    fun enableCamera() {
        localVideoTrack?.setEnabled(true)
        localVideoTrack?.let { addVideoTrack?.invoke(it) }
    }

    fun disableCamera() {
        localVideoTrack?.setEnabled(false)
        localVideoTrack?.let { removeVideoTrack?.invoke(it) }
    }

    fun switchCamera() {
        (videoCapturer as? CameraVideoCapturer)?.switchCamera(null)
    }

    /**
     * Moves one sink between the local and remote video tracks, so a view shows one side at a
     * time.
     */
    fun setVideoSink(sink: VideoSink, remote:Boolean) {
        if (remote) {
            localVideoTrack?.removeSink(sink)
            remoteVideoTrack?.addSink(sink)
        } else {
            remoteVideoTrack?.removeSink(sink)
            localVideoTrack?.addSink(sink)
        }
    }

    /**
     * Candidates pile up for the whole call, and each new one triggers a resend of the full list
     * once the status allows.
     */
    override fun onIceCandidate(candidate: IceCandidate?) {
        if (candidate != null) {
            localCandidates.add(candidate)
            checkAndCallbackCandidates()
        }
    }

    override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState?) {
        if (newState != null) {
            when(newState){
                PeerConnection.IceConnectionState.CONNECTED,
                PeerConnection.IceConnectionState.COMPLETED->{
                    // connectedTime is kept from the first connection, so an ICE reconnect or
                    // COMPLETED after CONNECTED does not restart duration.
                    if (connectedTime == 0L) connectedTime = System.currentTimeMillis()
                    setRTCSessionStatus(RTCSessionStatus.CONNECTED)
                }

                PeerConnection.IceConnectionState.FAILED->{
                    setRTCSessionStatus(RTCSessionStatus.FAILED)
                }

                // DISCONNECTED and CLOSED are handled the same way. The status becomes
                // CLOSED only if hangUpRTC set hangUp before closing; any other drop is reported
                // as DISCONNECTED.
                PeerConnection.IceConnectionState.DISCONNECTED,
                PeerConnection.IceConnectionState.CLOSED->{
                    totalDuration = duration
                    setRTCSessionStatus(if (hangUp) RTCSessionStatus.CLOSED else RTCSessionStatus.DISCONNECTED)

                }
                else -> {}
            }
        }
    }

    override fun onAddStream(stream: MediaStream?) {
        L.i(TAG, stream.toString())
        remoteStream = stream
        // The last audio track and, when present, the last video track of the remote stream are
        // taken. Only the video track is announced to the UI.
        remoteAudioTrack = remoteStream?.audioTracks?.last()
        if (remoteStream?.videoTracks?.isNotEmpty() == true) {
            remoteVideoTrack = remoteStream?.videoTracks?.last()
            addVideoTrack?.invoke(remoteVideoTrack!!)
        }
    }

    /**
     * Only tells the UI to remove the stream's last video track. Releasing the remote tracks is
     * left to hangUpRTC.
     */
    override fun onRemoveStream(stream: MediaStream?) {
        if (stream?.videoTracks?.isNotEmpty() == true) {
            removeVideoTrack?.invoke(stream.videoTracks.last())
        }
    }

    /**
     * The remaining observer events are not acted on.
     */
    override fun onSignalingChange(p0: PeerConnection.SignalingState?) {

    }

    override fun onRenegotiationNeeded() {

    }

    override fun onAddTrack(p0: RtpReceiver?, p1: Array<out MediaStream>?) {

    }

    override fun onDataChannel(p0: DataChannel?) {

    }

    override fun onIceConnectionReceivingChange(p0: Boolean) {

    }

    override fun onIceGatheringChange(p0: PeerConnection.IceGatheringState?) {

    }

    override fun onIceCandidatesRemoved(p0: Array<out IceCandidate>?) {

    }

    companion object {
        private const val TAG = "RTCClient"

        const val TIMEOUT = 60L

    }
}
