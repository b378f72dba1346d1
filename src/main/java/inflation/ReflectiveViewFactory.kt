/*
 * Creates a view by reflection from its class name, preferring the (Context, AttributeSet)
 * constructor and falling back to a Context-only one. Class lookup, constructor lookup and
 * construction failures are printed and give null, while any other exception is rethrown.
 */
package inflation

import android.content.Context
import android.util.AttributeSet
import android.view.View
import io.github.inflationx.viewpump.FallbackViewCreator as ViewFactory
import java.lang.reflect.Constructor
import java.lang.reflect.InvocationTargetException

class ReflectiveViewFactory : ViewFactory {
    override fun onCreateView(
        parent: View?,
        name: String,
        context: Context,
        attrs: AttributeSet?
    ): View? {
        try {
            // Class.forName needs a full class name such as android.widget.TextView; a short tag
            // like TextView throws ClassNotFoundException, and a class that is not a View makes
            // asSubclass throw ClassCastException, which is rethrown below.
            val viewClass: Class<out View> = Class.forName(name).asSubclass(View::class.java)
            var constructor: Constructor<out View>
            var constructorArgs: Array<Any?>
            try {
                constructor = viewClass.getConstructor(
                    *contextAttributeSignature
                )
                constructorArgs = arrayOf(
                    context,
                    attrs
                )
            } catch (e: NoSuchMethodException) {
                // Fall back to the constructor that takes only a Context.
                constructor = viewClass.getConstructor(
                    *contextSignature
                )
                constructorArgs = arrayOf(context)
            }
            // Lifts access checks so a public constructor of a class that is not itself accessible
            // can still be called.
            constructor.isAccessible = true
            // An exception thrown inside the view's own constructor arrives wrapped in
            // InvocationTargetException and yields null.
            return constructor.newInstance(*constructorArgs)
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
            return null
        } catch (e: NoSuchMethodException) {
            e.printStackTrace()
            return null
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
            return null
        } catch (e: InstantiationException) {
            e.printStackTrace()
            return null
        } catch (e: InvocationTargetException) {
            e.printStackTrace()
            return null
        } catch (e: Exception) {
            throw e
        }
    }

    companion object {
        // Signature of a View constructor that takes only a Context.
        private val contextSignature = arrayOf<Class<*>>(Context::class.java)

        // Signature of a View constructor that takes a Context and an AttributeSet.
        private val contextAttributeSignature =
            arrayOf<Class<*>>(Context::class.java, AttributeSet::class.java)
    }
}
