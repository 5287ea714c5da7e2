/*
 * Declares the native functions JNA binds from the android_sdk library: SDK entry points that pass
 * and return RustBuffer handles, and the rustbuffer alloc, from-bytes, free and reserve helpers.
 * Every function takes a Result, named status, as its last argument, and all calls go through the
 * single shared lib instance.
 */
package dorletec

import com.sun.jna.Library
import com.sun.jna.Native

// A JNA Library to expose the extern-C FFI definitions.
// This is an implementation detail which will be called internally by the public API.

internal interface AndroidSdkBindings : Library {
    companion object {
        /**
         * Because of the lazy delegate, the native library is found and loaded only on the first
         * access of lib, so a load failure is thrown from that access rather than when the
         * interface is first used.
         */
        internal val lib: AndroidSdkBindings by lazy {
            Native.load(findLibraryName(componentName = "android_sdk"),
                        AndroidSdkBindings::class.java)
            
        }
    }
    fun android_sdk_655f_android_default_state(`status`: Result,
    ): RustBuffer.RustBufferHandle
    
    fun android_sdk_655f_publish_positions(`buf`: RustBuffer.RustBufferHandle,`status`: Result,
    ): RustBuffer.RustBufferHandle
    
    fun android_sdk_655f_checksum(`buf`: RustBuffer.RustBufferHandle,`status`: Result,
    ): RustBuffer.RustBufferHandle
    
    fun android_sdk_655f_sync_data_buffer(`buf`: RustBuffer.RustBufferHandle,`data`: RustBuffer.RustBufferHandle,`status`: Result,
    ): RustBuffer.RustBufferHandle
    
    /**
     * Unlike the other SDK entry points, check_dist takes two doubles beside the buffer and
     * returns a single Byte rather than a buffer handle.
     */
    fun android_sdk_655f_check_dist(`buf`: RustBuffer.RustBufferHandle,`lat`: Double,`lon`: Double,`status`: Result,
    ): Byte
    
    fun ffi_android_sdk_655f_rustbuffer_alloc(`size`: Int,`status`: Result,
    ): RustBuffer.RustBufferHandle
    
    fun ffi_android_sdk_655f_rustbuffer_from_bytes(`bytes`: Buffer.BufferByValue,`status`: Result,
    ): RustBuffer.RustBufferHandle
    
    fun ffi_android_sdk_655f_rustbuffer_free(`buf`: RustBuffer.RustBufferHandle,`status`: Result,
    ): Unit
    
    fun ffi_android_sdk_655f_rustbuffer_reserve(`buf`: RustBuffer.RustBufferHandle,`additional`: Int,`status`: Result,
    ): RustBuffer.RustBufferHandle
    
}
