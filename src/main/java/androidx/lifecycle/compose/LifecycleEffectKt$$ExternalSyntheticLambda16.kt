package androidx.lifecycle.compose

import androidx.compose.runtime.Composer
import androidx.lifecycle.LifecycleOwner

/** Forwards the captured values and the composer call to the lifecycle effect body. */
public class `LifecycleEffectKt$$ExternalSyntheticLambda16`(
    @JvmField val `f$0`: Any?,
    @JvmField val `f$1`: Any?,
    @JvmField val `f$2`: Any?,
    @JvmField val `f$3`: LifecycleOwner?,
    @JvmField val `f$4`: Function1<*, *>?,
    @JvmField val `f$5`: Int,
    @JvmField val `f$6`: Int
) : Function2<Any?, Any?, Any?> {
    /**
     * Same forwarding shape as the other class, but to a different body. Casts require a Composer
     * then an Int; captured fields keep declaration order ahead of them.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? = `$r8$lambda$SeTV23zMhGZaLG1clmdVdN_XOTY`(
        `f$0`,
        `f$1`,
        `f$2`,
        `f$3`,
        `f$4`,
        `f$5`,
        `f$6`,
        p1 as Composer,
        p2 as Int
    )
}
