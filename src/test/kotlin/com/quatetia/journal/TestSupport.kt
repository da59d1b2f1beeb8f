package com.quatetia.journal

import android.content.Context
import android.os.Environment
import android.os.Looper
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.quatetia.journal.base.BaseApp
import com.quatetia.journal.data.dataBase.appDataBase.AppDatabase
import com.quatetia.journal.data.localStorage.FilesHelper
import com.quatetia.journal.data.sharedPref.PrefManager
import com.quatetia.journal.utils.Constants
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import sun.misc.Unsafe
import timber.log.Timber
import java.time.Duration

/**
 * Base of the app's Robolectric tests. Robolectric makes a new BaseApp (and new data folders) for
 * every test, while the app's objects (PrefManager, Constants, FilesHelper, AppDatabase, ...) keep
 * what they read from the first one; resetAppState points them at the current app before each test,
 * as a fresh process would.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class AppTest {
    val app: BaseApp get() = ApplicationProvider.getApplicationContext()

    @Before
    fun resetAppState() {
        val app = app
        Timber.uprootAll() // each test's BaseApp plants one more tree
        // The process lifecycle and AppCompat's night mode and live screens are static too: start them afresh
        // (before PrefManager moves on, so the earlier apps' observers write into their own preferences).
        val owner = ProcessLifecycleOwner.get()
        ProcessLifecycleOwner::class.java.let { cls ->
            for (counter in listOf("startedCounter", "resumedCounter")) cls.getDeclaredField(counter).apply { isAccessible = true }.setInt(owner, 0)
            for (flag in listOf("pauseSent", "stopSent")) cls.getDeclaredField(flag).apply { isAccessible = true }.setBoolean(owner, true)
        }
        if (owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) (owner.lifecycle as LifecycleRegistry).currentState = Lifecycle.State.CREATED
        // androidx.startup attaches the process lifecycle to the first test's app only: watch this one's activities
        owner.javaClass.getDeclaredMethod("attach\$lifecycle_process_release", Context::class.java).invoke(owner, app)
        (AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates").apply { isAccessible = true }.get(null) as MutableCollection<*>).clear()
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        PrefManager.sharedPreferences = app.getSharedPreferences("", Context.MODE_PRIVATE)
        Constants.context = app
        setStatic(FilesHelper::class.java, "context", app)
        setStatic(AppDatabase::class.java, "INSTANCE", null)
        // FileProvider keeps the folders of the first test's app in a static cache
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // lifecycle's AndroidViewModelFactory keeps the first test's Application for every AndroidViewModel
        setStatic(ViewModelProvider.AndroidViewModelFactory::class.java, "sInstance", null)
        Class.forName("com.quatetia.journal.data.firebase.FirebaseHelper").let {
            setStatic(it, "context", app)
            setStatic(it, "rootImagesDir", app.getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString())
            setStatic(it, "rootAudioDir", app.getExternalFilesDir(Environment.DIRECTORY_MUSIC).toString())
            setStatic(it, "rootVideoDir", app.getExternalFilesDir(Environment.DIRECTORY_MOVIES).toString())
        }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Runs the main looper until done() holds (Room and other work answer from background threads). */
    fun waitFor(timeoutMillis: Long = 5000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out waiting" }
            Thread.sleep(10)
        }
    }

    /** The first value the LiveData gives, waiting for it as waitFor does. */
    fun <T> LiveData<T>.await(): T {
        var value: T? = null
        val observer = Observer<T> { value = it }
        observeForever(observer)
        waitFor { value != null }
        removeObserver(observer)
        return value!!
    }

    companion object {
        private val unsafe: Unsafe = Unsafe::class.java.getDeclaredField("theUnsafe")
            .apply { isAccessible = true }.get(null) as Unsafe

        /** Sets a static field, final or not (Kotlin objects keep their properties in static fields). */
        fun setStatic(cls: Class<*>, name: String, value: Any?) {
            val field = cls.getDeclaredField(name)
            unsafe.putObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field), value)
        }
    }
}
