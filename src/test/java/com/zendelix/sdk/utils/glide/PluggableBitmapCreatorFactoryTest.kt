package com.zendelix.sdk.utils.glide

import android.graphics.Bitmap
import android.graphics.Color
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.GlideException
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.ResultListener
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Checks that OAGlide routes PluggableBitmapData through the loader set on
 * PluggableBitmapCreatorFactory. A uri the loader accepts yields its bitmap at the requested size,
 * and one it declines makes the load fail with a GlideException. The loader is a static field, so
 * tearDown clears it along with Glide and the waiting thread.
 */
@RunWith(RobolectricTestRunner::class)
class PluggableBitmapCreatorFactoryTest {

    /** Creates a red bitmap of the requested size for "test:" uris. */
    private class RedBitmapLoader : PluggableBitmapCreatorFactory.PluggableBitmapLoader {
        /**
         * Only uris starting with "test:" are accepted; for any other, Glide reports a failure.
         */
        override fun canLoad(pluggableBitmapData: PluggableBitmapData) = pluggableBitmapData.uri.startsWith("test:")

        override fun load(pluggableBitmapData: PluggableBitmapData, width: Int, height: Int, resultListener: ResultListener<Bitmap>) {
            // The bitmap is made at the width and height the loader receives. The test expects 12
            // by 8, the size passed to submit.
            resultListener.onResult(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) })
        }

        override fun cancel() {}
    }

    private val waiter = Executors.newSingleThreadExecutor()

    @After
    fun tearDown() {
        // shutdownNow interrupts a wait still blocked on a future, so a hung load does not carry
        // into the next test.
        waiter.shutdownNow()
        Glide.tearDown()
        PluggableBitmapCreatorFactory.pluggableBitmapLoader = null
    }

    private fun load(uri: String): Bitmap {
        val future = OAGlide.with(RuntimeEnvironment.getApplication()).asBitmap().load(PluggableBitmapData(uri)).submit(12, 8)
        // Glide refuses to wait on the main thread, which is the test's thread under Robolectric.
        val result = waiter.submit<Bitmap> { future.get(10, TimeUnit.SECONDS) }
        return try {
            result.get()
        } catch (e: ExecutionException) {
            // Unwraps the waiter's ExecutionException so the caller sees what future.get threw.
            // That is itself an ExecutionException wrapping Glide's failure, as the second check
            // expects.
            throw e.cause!!
        }
    }

    @Test
    fun loadsThroughThePluggableLoader() {
        PluggableBitmapCreatorFactory.pluggableBitmapLoader = RedBitmapLoader()

        val bitmap = load("test:red")
        assertEquals(12, bitmap.width)
        assertEquals(8, bitmap.height)
        assertEquals(Color.RED, bitmap.getPixel(3, 3))

        val failure = assertThrows(ExecutionException::class.java) { load("other:blue") }
        assertTrue(failure.cause is GlideException)
    }
}
