/*
 * The phone's part that Robolectric 4.18.1 skips: starting the content providers the manifest
 * declares when the app's process starts (robolectric/robolectric#8461). Through them WorkManager
 * (androidx.startup's InitializationProvider) and FirebaseApp (FirebaseInitProvider) start as on a
 * phone. The host calls start() once the application exists, before the app runs.
 */
package com.meltara.stubs

import android.app.Application
import android.content.ContentProvider
import android.content.pm.PackageManager
import androidx.startup.AppInitializer
import androidx.work.impl.WorkManagerImpl
import com.google.firebase.FirebaseApp
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

object ManifestProviders {
    private var startedFor: Application? = null

    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // Once per process, which is one application: a second call finds it started.
        if (startedFor === app) return
        startedFor = app
        val providers = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS or PackageManager.GET_META_DATA)
            .providers.orEmpty()
        // A new process has fresh statics; Robolectric keeps Firebase's and WorkManager's from the
        // previous test, including a test's own WorkManager.
        FirebaseApp.clearInstancesForTest()
        for ((type, field) in listOf(WorkManagerImpl::class.java to "sDefaultInstance", WorkManagerImpl::class.java to "sDelegatedInstance", AppInitializer::class.java to "sInstance")) {
            type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        // As ActivityThread does: higher initOrder first.
        providers.sortedByDescending { it.initOrder }.forEach {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it)
        }
    }
}
