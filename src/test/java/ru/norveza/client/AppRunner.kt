package ru.norveza.client

import java.lang.reflect.Method
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox

/**
 * Robolectric as the app's host, as Android starts a process: the manifest's content providers
 * (WorkManager's initializer, the push SDK's) run before Application.onCreate, and the singletons
 * that a process would start without (WorkManager and its start-up, the session's DataStore) start empty each test.
 */
class AppRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        val environment = (sandbox as AndroidSandbox).testEnvironment
        environment.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType).invoke(environment, true)
        val loader = sandbox.robolectricClassLoader
        val workManager = loader.loadClass("androidx.work.impl.WorkManagerImpl")
        listOf("sDelegatedInstance", "sDefaultInstance").forEach { reset(workManager.getDeclaredField(it), null) }
        reset(loader.loadClass("androidx.startup.AppInitializer").getDeclaredField("sInstance"), null)
        val delegateField = loader.loadClass("ru.norveza.core.auth.SessionStoreKt").getDeclaredField("sessionDataStore\$delegate")
        val delegate = delegateField.apply { isAccessible = true }.get(null)
        reset(delegate.javaClass.getDeclaredField("INSTANCE"), delegate)
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }

    private fun reset(field: java.lang.reflect.Field, owner: Any?) {
        field.isAccessible = true
        field.set(owner, null)
    }
}
