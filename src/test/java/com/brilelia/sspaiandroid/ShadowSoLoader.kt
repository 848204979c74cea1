package com.brilelia.sspaiandroid

import android.content.Context
import com.facebook.imageformat.ImageFormat
import com.facebook.imagepipeline.memory.NativeMemoryChunk
import com.facebook.imagepipeline.transcoder.ImageTranscoder
import com.facebook.imagepipeline.transcoder.MultiImageTranscoderFactory
import com.facebook.soloader.SoLoader
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import sun.misc.Unsafe

/**
 * Robolectric's application has no native library folder, which Fresco's SoLoader.init reads;
 * the JVM host loads no Android .so files anyway.
 */
@Implements(SoLoader::class)
class ShadowSoLoader {
    companion object {
        @JvmStatic
        @Implementation
        fun init(context: Context, flags: Int) {
        }
    }
}

/**
 * Fresco keeps fetched image bytes in native memory through its own .so, which the JVM host lacks;
 * here the same calls use the JVM's off-heap memory.
 */
@Implements(NativeMemoryChunk::class)
class ShadowNativeMemoryChunk {
    companion object {
        private val unsafe = Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as Unsafe
        private val arrayBase = unsafe.arrayBaseOffset(ByteArray::class.java).toLong()

        @JvmStatic @Implementation
        fun nativeAllocate(size: Int): Long = unsafe.allocateMemory(size.toLong())

        @JvmStatic @Implementation
        fun nativeFree(address: Long) = unsafe.freeMemory(address)

        @JvmStatic @Implementation
        fun nativeCopyToByteArray(address: Long, array: ByteArray, offset: Int, count: Int) =
            unsafe.copyMemory(null, address, array, arrayBase + offset, count.toLong())

        @JvmStatic @Implementation
        fun nativeCopyFromByteArray(address: Long, array: ByteArray, offset: Int, count: Int) =
            unsafe.copyMemory(array, arrayBase + offset, null, address, count.toLong())

        @JvmStatic @Implementation
        fun nativeMemcpy(to: Long, from: Long, count: Int) = unsafe.copyMemory(from, to, count.toLong())

        @JvmStatic @Implementation
        fun nativeReadByte(address: Long): Byte = unsafe.getByte(address)
    }
}

/** Fresco's native JPEG transcoder is a .so too: without it, Fresco takes its Java transcoder. */
@Implements(MultiImageTranscoderFactory::class)
class ShadowMultiImageTranscoderFactory {
    @Implementation
    protected fun getNativeImageTranscoder(imageFormat: ImageFormat, isResizingEnabled: Boolean): ImageTranscoder? = null
}
