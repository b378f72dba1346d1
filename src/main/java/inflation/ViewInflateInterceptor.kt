package inflation

import io.github.inflationx.viewpump.InflateResult as ViewResult
import io.github.inflationx.viewpump.Interceptor

/**
 * This interceptor fetches the factory from the request and calls its onCreateView method with
 * the parent, name, context and attributes of the request. The result carries the class name of
 * the created view, or the requested name when no view was created.
 */
class ViewInflateInterceptor : Interceptor {
    /**
     * This is a terminal step: it never calls proceed, so any interceptor placed after it is not
     * reached.
     */
    override fun intercept(chain: Interceptor.Chain): ViewResult {
        val req = chain.request()
        val viewObj =
            req.fallbackViewCreator.onCreateView(req.parent, req.name, req.context, req.attrs)
        return ViewResult(
            viewObj, viewObj?.javaClass?.name ?: req.name, req.context, req.attrs
        )
    }
}
