/*
 * The host's part, shared by the tests and the launcher, and no more: the stand-in servers of
 * stubs/ with the app pointed at them, trust in their https certificate, Android's binding of
 * PlaybackService, a clock that lets real network time pass while the main looper runs, and
 * Compose's UI dispatcher kept going across Robolectric's reset between tests.
 */
package store.dotaistudio.tv

import android.content.ComponentName
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Choreographer
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.AccessibilityAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import android.media.MediaCodecInfo
import android.media.MediaFormat
import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.nio.ByteBuffer
import java.security.KeyStore
import java.security.cert.CertificateFactory
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor

object Host {
    private var service: ServiceController<PlaybackService>? = null
    private var activity: ActivityController<MainActivity>? = null

    /** The window's root view once [launch] has run. */
    var screen: View? = null

    /**
     * The stand-in's addresses (http, https), certificate and pid. One for the JVM: Robolectric runs
     * a test of another graphics mode in a second sandbox with its own Host, while the trust in
     * the certificate is the JVM's, so the sandboxes share the server through a system property.
     */
    val stub: JSONObject get() = JSONObject(System.getProperty("dotstudiotv.stub") ?: serve())

    /** Starts the stand-in, trusts it and points the app at it; returns its addresses. */
    private fun serve(vararg options: String): String {
        val started = ProcessBuilder("python3", "stubs/server.py", *options).redirectError(ProcessBuilder.Redirect.INHERIT).start()
        Runtime.getRuntime().addShutdownHook(Thread(started::destroy))
        val stub = JSONObject(started.inputStream.bufferedReader().readLine()).put("pid", started.pid())
        trust(File(stub.getString("cert")))
        System.setProperty("dotstudiotv.catalog", stub.getString("http"))
        System.setProperty("dotstudiotv.sports", stub.getString("http") + "/sportsdb/")
        return stub.toString().also { System.setProperty("dotstudiotv.stub", it) }
    }

    /** Runs [block] while the stand-in is down, then starts it again on the same ports. */
    fun outage(block: () -> Unit) {
        val (http, https) = listOf("http", "https").map { stub.getString(it).substringAfterLast(':') }
        ProcessHandle.of(stub.getLong("pid")).ifPresent { it.destroy(); it.onExit().join() }
        try { block() } finally { serve("--port", http, "--https-port", https) }
    }

    /** Trusts the stand-in's self-made certificate, as a device would trust a real one. */
    private fun trust(cert: File) {
        val store = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null) }
        store.setCertificateEntry("stub", cert.inputStream().use { CertificateFactory.getInstance("X.509").generateCertificate(it) })
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(store) }
        HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }.socketFactory)
    }

    /**
     * The device's decoders for the stand-in's streams: H.264 passes its frames through, AAC turns
     * each frame into its 1,024 samples of 16-bit mono silence. Enough for the renderers to play
     * the stream at its pace.
     */
    private fun decoders() {
        MediaCodecUtil.clearDecoderInfoCache()
        val video = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(MediaFormat.createVideoFormat(MimeTypes.VIDEO_H264, 160, 90))
            .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible))
            .setProfileLevels(arrayOf(MediaCodecInfo.CodecProfileLevel().apply {
                profile = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline
                level = MediaCodecInfo.CodecProfileLevel.AVCLevel31
            }))
        val audio = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(MediaFormat.createAudioFormat(MimeTypes.AUDIO_AAC, 44_100, 1))
        val decode = mapOf<String, (ByteBuffer, ByteBuffer) -> Unit>(
            "avc" to { input, output -> output.put(input) },
            "aac" to { input, output -> input.position(input.limit()); output.put(ByteArray(2_048)) },
        )
        for ((name, builder) in listOf("avc" to video, "aac" to audio)) {
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("host.$name").setCapabilities(builder.build()).build())
            ShadowMediaCodec.addDecoder("host.$name", ShadowMediaCodec.CodecConfig(256 * 1024, 256 * 1024, decode.getValue(name)))
        }
    }

    /**
     * Compose's UI dispatcher lives as long as the sandbox, but Robolectric empties the main looper
     * and the Choreographer between tests. A coroutine of the last test that a network thread
     * resumed just before that (a logo or a page still loading as its activity ended) leaves the
     * dispatcher marked as scheduled with its callback gone, and nothing would compose again.
     * Android starts a new process instead; here the dropped callback is posted again.
     */
    private fun redispatch() {
        val ui = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        val field = { name: String -> AndroidUiDispatcher::class.java.getDeclaredField(name).apply { isAccessible = true }.get(ui) }
        val callback = field("dispatchCallback")
        synchronized(field("lock")) {
            if (field("scheduledTrampolineDispatch") == true) (field("handler") as Handler).post(callback as Runnable)
            if (field("scheduledFrameDispatch") == true) ui.choreographer.postFrameCallback(callback as Choreographer.FrameCallback)
        }
    }

    /** Starts the stand-ins and binds PlaybackService the way Android would; returns the app. */
    fun start(): DotStudioTvApp {
        redispatch()
        stub
        decoders()
        val app = ApplicationProvider.getApplicationContext<DotStudioTvApp>()
        val binder = Robolectric.buildService(PlaybackService::class.java).create().also { service = it }
            .get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE))
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PlaybackService::class.java), binder)
        return app
    }

    /**
     * Ends what [launch] and [start] began, as Android ends a process: the activity, the service
     * with its session, the player. The looper then runs dry, so no work is left half-posted when
     * the next test begins.
     */
    fun stop() {
        activity?.pause()?.stop()?.destroy()
        activity = null
        service?.destroy()
        service = null
        ApplicationProvider.getApplicationContext<DotStudioTvApp>().player.player.release()
        runUntil(1_000) { false }
        screen = null
    }

    /** Starts the app as a user does: the host's part, then MainActivity. */
    fun launch(): MainActivity {
        start()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        return activity!!.get().also {
            screen = it.window.decorView
            runUntil(100) { false }
        }
    }

    /** [launch], then waits for the catalog's rails to load and be probed, as Home shows them. */
    fun launchLoaded(): Pair<MainActivity, DotStudioTvApp> {
        val activity = launch()
        val app = activity.application as DotStudioTvApp
        if (!runUntil { app.store.rails.all { it.checked } }) throw AssertionError("The rails did not load")
        return activity to app
    }

    /**
     * Runs the main looper in 10 ms steps of its clock, with 2 ms of real time between them for
     * the network, until [done] holds; false when [millis] of the looper's clock pass first. Each
     * step lays the screen out, as a frame would: nothing draws the window here, and Compose
     * lays out (and composes lazy items) when it draws. With [live], the looper's clock is kept
     * from running ahead of real time, as a live stream needs while it plays: the stand-in makes
     * it in real time, and played faster it soon reaches its live edge and stops to buffer.
     */
    fun runUntil(millis: Long = 20_000, step: Long = 10, live: Boolean = false, done: () -> Boolean): Boolean {
        val clock = SystemClock.uptimeMillis()
        val real = System.nanoTime()
        repeat((millis / step).toInt()) {
            windows().forEach(::layOut)
            if (done()) return true
            advance(step)
            Thread.sleep(if (live) maxOf(2, SystemClock.uptimeMillis() - clock - (System.nanoTime() - real) / 1_000_000) else 2)
        }
        return done()
    }

    /**
     * Runs the main looper's messages one at a time until the next lies past [millis] from now,
     * then moves the clock there. (idleFor would never return under an endless animation: each
     * frame moves the clock on and posts the next one.)
     */
    private fun advance(millis: Long) {
        val looper = shadowOf(Looper.getMainLooper())
        val end = SystemClock.uptimeMillis() + millis
        while (looper.nextScheduledTaskTime != Duration.ZERO && looper.nextScheduledTaskTime.toMillis() <= end) looper.runOneTask()
        SystemClock.uptimeMillis().let { if (it < end) ShadowSystemClock.advanceBy(Duration.ofMillis(end - it)) }
    }

    /** Every window's root: the activity's, and those of popups such as dropdown menus. */
    @Suppress("UNCHECKED_CAST")
    private fun windows(): List<View> = if (screen == null) emptyList() else WindowManagerGlobal.getInstance().let {
        (it.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(it) as List<View>).toList()
    }

    private fun layOut(view: View) {
        if (view is ViewRootForTest) view.measureAndLayoutForTest()
        else if (view is ViewGroup) for (i in 0 until view.childCount) layOut(view.getChildAt(i))
    }

    /** The semantics nodes on screen, parents before children. */
    /** Every node on screen, the topmost window's (an open menu's) first. */
    fun nodes(): List<SemanticsNode> = windows().reversed().flatMap(::nodes)

    private fun nodes(view: View): List<SemanticsNode> = when (view) {
        is ViewRootForTest -> all(view.semanticsOwner.rootSemanticsNode)
        is ViewGroup -> (0 until view.childCount).flatMap { nodes(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { all(it) }

    /** The first node showing [text] or labelled with it, after the screen is laid out. */
    fun find(text: String): SemanticsNode? {
        windows().forEach(::layOut)
        return nodes().firstOrNull { text in texts(it) }
    }

    fun shows(text: String) = find(text) != null

    /** Runs [action] of the first node showing [text] that has it, itself or through an ancestor. */
    fun <T : Function<Boolean>> act(text: String, action: SemanticsPropertyKey<AccessibilityAction<T>>, invoke: (T) -> Boolean = { (it as () -> Boolean)() }) {
        windows().forEach(::layOut)
        val target = nodes().filter { text in texts(it) }.firstNotNullOfOrNull { shown ->
            generateSequence(shown) { it.parent }.firstOrNull { action in it.config }
        } ?: throw AssertionError("Nothing on screen shows \"$text\" with that action: ${screenText()}")
        invoke(target.config[action].action!!)
        runUntil(100) { false }
    }

    fun click(text: String) = act(text, SemanticsActions.OnClick)

    /** Taps the screen at the given fractions of its width and height, as a finger would. */
    fun tap(x: Float = 0.5f, y: Float = 0.5f) {
        val down = SystemClock.uptimeMillis()
        touch(down, MotionEvent.ACTION_DOWN, x, y)
        runUntil(50) { false }
        touch(down, MotionEvent.ACTION_UP, x, y)
    }

    /** Presses and releases a key, as a remote or keyboard would. */
    fun press(activity: MainActivity, code: Int) {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        runUntil(100) { false }
    }

    /** Pulls the screen down from its upper part, as a finger would to refresh. */
    fun pullDown() {
        val down = SystemClock.uptimeMillis()
        touch(down, MotionEvent.ACTION_DOWN, 0.7f, 0.1f)
        for (step in 1..20) {
            runUntil(16) { false }
            touch(down, MotionEvent.ACTION_MOVE, 0.7f, 0.1f + step * 0.02f)
        }
        touch(down, MotionEvent.ACTION_UP, 0.7f, 0.5f)
    }

    /** One touch event of a gesture begun at [down], at fractions of the screen's size. */
    private fun touch(down: Long, action: Int, x: Float, y: Float) {
        val root = screen!!
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, root.width * x, root.height * y, 0))
    }

    /** Scrolls the list holding [text] down, a screen at a time, until [target] shows. */
    fun scrollUntil(text: String, target: String): Boolean = (1..20).any {
        act(text, SemanticsActions.ScrollBy) { it(0f, 2000f) }
        runUntil(2_000) { shows(target) }
    }

    fun longClick(text: String) = act(text, SemanticsActions.OnLongClick)

    fun type(label: String, value: String) = act(label, SemanticsActions.SetText) { it(AnnotatedString(value)) }

    /** The texts and labels on screen, in the order the semantics tree holds them. */
    fun screenText(): List<String> = nodes().flatMap { texts(it) }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
}
