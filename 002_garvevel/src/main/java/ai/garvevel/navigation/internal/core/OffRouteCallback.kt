/*
 * Handles the reply to one online snap request and passes a SnapToRoadMatchResult to the supplied
 * function, or null on any failure. Both paths first check under owner.lock that owner.currentCall
 * is still this same request object, and clear it if so. A newer request therefore silences older
 * replies. Because only the first path to match clears the field, the function runs at most once
 * per request, and it is always called outside the lock.
 */
package ai.garvevel.navigation.internal.core

import ai.garvevel.navigation.core.offroute.OnlineSnapClient
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class OffRouteCallback(
    private val owner: OnlineSnapClient,
    private val request: NavigationMarker,
    private val callback: (SnapToRoadMatchResult?) -> Unit
) : Callback<ResponseBody> {
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        // Only the request that is still current may deliver a result
        val shouldHandle = synchronized(owner.lock) {
            if (owner.currentCall !== request) {
                return@synchronized false
            }
            owner.currentCall = null
            true
        }
        // A superseded response still has its bodies closed but reports nothing.
        if (!shouldHandle) {
            response.body()?.close()
            response.errorBody()?.close()
            return
        }
        if (!response.isSuccessful) {
            response.body()?.close()
            response.errorBody()?.close()
            callback(null)
            return
        }
        val body = response.body()
        if (body == null) {
            response.errorBody()?.close()
            callback(null)
            return
        }
        // Parsing errors, including OutOfMemoryError and StackOverflowError, become a null result
        // instead of escaping onResponse.
        val result = try {
            owner.parseResponse(body)
        } catch (e: OutOfMemoryError) {
            null
        } catch (e: StackOverflowError) {
            null
        } catch (e: Exception) {
            null
        }
        callback(result)
    }

    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        val shouldEmit = synchronized(owner.lock) {
            if (owner.currentCall !== request) {
                return@synchronized false
            }
            owner.currentCall = null
            true
        }
        if (!shouldEmit) {
            return
        }
        callback(null)
    }
}
