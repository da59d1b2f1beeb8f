package com.quatetia.journal

import android.content.Context
import android.os.Environment
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import com.quatetia.journal.base.BaseApp
import com.quatetia.journal.data.dataBase.appDataBase.AppDatabase
import com.quatetia.journal.data.localStorage.FilesHelper
import com.quatetia.journal.data.sharedPref.PrefManager
import com.quatetia.journal.utils.Constants
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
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
        PrefManager.sharedPreferences = app.getSharedPreferences("", Context.MODE_PRIVATE)
        Constants.context = app
        setStatic(FilesHelper::class.java, "context", app)
        setStatic(AppDatabase::class.java, "INSTANCE", null)
        // lifecycle's AndroidViewModelFactory keeps the first test's Application for every AndroidViewModel
        setStatic(ViewModelProvider.AndroidViewModelFactory::class.java, "sInstance", null)
        Class.forName("com.quatetia.journal.data.firebase.FirebaseHelper").let {
            setStatic(it, "context", app)
            setStatic(it, "rootImagesDir", app.getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString())
            setStatic(it, "rootAudioDir", app.getExternalFilesDir(Environment.DIRECTORY_MUSIC).toString())
            setStatic(it, "rootVideoDir", app.getExternalFilesDir(Environment.DIRECTORY_MOVIES).toString())
        }
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.quatetia.journal.androidx-startup")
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
