package com.zalsanix.shipinluzhi

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.MediaFormat
import android.opengl.EGL14
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import android.os.Looper
import android.provider.Settings
import android.util.Size
import android.view.TextureView
import androidx.core.content.FileProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.time.Duration
import kotlin.math.sin

/**
 * The host's part, which Android itself does on a phone, for the start and the tests under
 * Robolectric: the permissions granted, the device's id, the devices registered (a back camera, H.264 and AAC
 * encoders, a microphone that plays a tone at real-time pace, EGL's constants), RecordService
 * created, started and bound through its real binder, MainActivity launched from its launcher
 * intent, the preview's SurfaceTexture handed to the TextureView's listener, and the main looper
 * run in step with real time.
 */
object Host {

    /** Bytes the microphone stand-in has handed out. */
    @Volatile var micBytes = 0L

    lateinit var service: ServiceController<RecordService>

    fun registerDevices(app: Application) {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.POST_NOTIFICATIONS)
        val cc = ShadowCameraCharacteristics.newCameraCharacteristics()
        val scc = shadowOf(cc)
        scc.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        scc.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
            StreamConfigurationMapBuilder.newBuilder().addOutputSize(Size(1280, 720)).build())
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", cc)
        // 编码器替身：输入原样输出
        for (mime in listOf(MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_AUDIO_AAC))
            ShadowMediaCodec.addEncoder(mime, ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024) { i, o -> o.put(i) })
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5f3c9a1e7b2d4c60")
        micBytes = 0
        // 每次都是一台新设备：FileProvider 按 authority 缓存的目录属于上一台
        (ReflectionHelpers.getStaticField<Any>(FileProvider::class.java, "sCache") as MutableMap<*, *>).clear()
        ShadowAudioRecord.setSourceProvider { Tone() }
        for ((name, type) in listOf("EGL_NO_DISPLAY" to EGLDisplay::class.java,
                "EGL_NO_CONTEXT" to EGLContext::class.java, "EGL_NO_SURFACE" to EGLSurface::class.java))
            ReflectionHelpers.setStaticField(EGL14::class.java, name,
                ReflectionHelpers.callConstructor(type, ClassParameter.from(Long::class.javaPrimitiveType, 0L)))
    }

    /** 440 Hz, 44.1 kHz mono PCM16, handed out no faster than real time. */
    private class Tone : ShadowAudioRecord.AudioRecordSource {
        private var n = 0L
        override fun readInByteArray(data: ByteArray, off: Int, size: Int, blocking: Boolean): Int {
            val len = size and 1.inv()
            for (i in 0 until len / 2) {
                val v = (sin(2 * Math.PI * 440 * n++ / 44_100) * 8000).toInt()
                data[off + 2 * i] = v.toByte(); data[off + 2 * i + 1] = (v shr 8).toByte()
            }
            Thread.sleep(len * 1000L / 2 / 44_100)
            micBytes += len
            return len
        }
    }

    /** Creates RecordService and lets bindService hand out its real binder. */
    fun createService(app: Application): RecordService {
        service = Robolectric.buildService(RecordService::class.java).create()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, RecordService::class.java), service.get().onBind(null))
        return service.get()
    }

    /** Starts the app as the launcher does; returns the running MainActivity. */
    fun launch(): ActivityController<MainActivity> {
        val app = RuntimeEnvironment.getApplication()
        registerDevices(app)
        createService(app)
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val ac = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        shadowOf(app).nextStartedService?.let { service.withIntent(it).startCommand(0, 1) }
        val tv = ac.get().findViewById<TextureView>(R.id.preview)
        tv.surfaceTextureListener?.onSurfaceTextureAvailable(SurfaceTexture(0), tv.width, tv.height)
        run(300)
        return ac
    }

    /** Runs the main looper for ms of real time. */
    fun run(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    /** Runs the main looper until cond holds, at most ms; returns cond. */
    fun until(ms: Long, cond: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (!cond() && System.currentTimeMillis() < end) run(20)
        return cond()
    }
}
