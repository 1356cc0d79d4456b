package tn.smartplus.mvr.network

import okhttp3.Interceptor
import okhttp3.Response

// Rejects any request whose destination is not a loopback host.
internal class LoopbackInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
        val host = chain.request().url.host
        // Only the URL host is checked, so any port or scheme on a loopback host passes.
        if (!MvrApiClient.isLoopbackHost(host)) {
            throw SecurityException("BackendApiClient : Destination hors loopback interdite en test : $host")
        }
        return chain.proceed(chain.request())
    }
}
