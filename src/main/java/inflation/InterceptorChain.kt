/*
 * Passes an inflate request through interceptors in order: proceed calls the interceptor at index
 * with a new chain at index + 1, which it can proceed on to reach the next.
 */
package inflation

import io.github.inflationx.viewpump.InflateRequest as ViewRequest
import io.github.inflationx.viewpump.InflateResult as ViewResult
import io.github.inflationx.viewpump.Interceptor

class InterceptorChain(
    private val interceptors: List<Interceptor>,
    private val index: Int,
    private val request: ViewRequest
) : Interceptor.Chain {
    override fun request(): ViewRequest = request

    override fun proceed(request: ViewRequest): ViewResult {
        // Hit when the list is empty or the last interceptor calls proceed.
        if (index >= interceptors.size) {
            throw AssertionError("no interceptors added to the chain")
        }
        val interceptorChain =
            InterceptorChain(interceptors, index + 1, request)
        val interceptor = interceptors[index]
        return interceptor.intercept(interceptorChain)
    }
}
