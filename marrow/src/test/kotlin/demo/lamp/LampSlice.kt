// A small client slice: its jar carries this entry, the patch it declares when activated, and the
// table its build would generate (LampSites).
package demo.lamp

import dev.marrow.modulo.client.ClientContentFactories
import dev.marrow.modulo.client.ClientContext
import dev.marrow.modulo.client.ClientSlice
import dev.marrow.weave.weave

object LampSlice : ClientSlice {
    @Volatile var prepared: ClientContentFactories? = null
    @Volatile var context: ClientContext? = null

    override fun prepare(content: ClientContentFactories) {
        prepared = content
    }

    override fun activate(context: ClientContext) {
        this.context = context
        ::glow.weave<Int, String>().wide { level -> invoke(level) + "!" }
    }
}
