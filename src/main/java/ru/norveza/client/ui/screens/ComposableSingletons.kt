package ru.norveza.client.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Internal lambda cache used by Compose (Kotlin compiler singleton captures) to preserve referential equality
 * for Composable lambdas without allocating new lambdas on every recomposition.
 */
@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$ProfileScreenKt` {
    /**
     * Each key passed to composableLambdaInstance must stay unique within this object and stable
     * across builds, because Compose uses it as the group identity for the lambda. Changing a key
     * makes every caller treat the content as new and drop its remembered state.
     */
    internal var lambda_1: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-736636059,
            false, `ComposableSingletons$ProfileScreenKt$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
        /**
         * The private setter keeps every slot fixed after initialisation, so callers always get
         * the same instance and recomposition can skip on referential equality.
         */
        private set
    /**
     * The false flag marks the lambda as untracked, which holds only while its body captures no
     * changing values. A lambda that reads captured state would not be refreshed.
     */
    internal var lambda_2: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1634032850,
            false, `ComposableSingletons$ProfileScreenKt$5`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
        private set
    internal var lambda_3: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-107636215,
            false, `ComposableSingletons$ProfileScreenKt$6`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
        private set
    /**
     * Function2 slots take no receiver scope. The Int is the Compose changed-bits mask, not user
     * data.
     */
    internal var lambda_4: Function2<Composer, Int, Unit> = composableLambdaInstance(1590092379,
            false, `ComposableSingletons$ProfileScreenKt$7`.INSTANCE) as Function2<Composer, Int, Unit>
        private set
    internal var lambda_5: Function2<Composer, Int, Unit> = composableLambdaInstance(-802999726,
            false, `ComposableSingletons$ProfileScreenKt$8`.INSTANCE) as Function2<Composer, Int, Unit>
        private set
    internal var lambda_6: Function2<Composer, Int, Unit> = composableLambdaInstance(-1834883022,
            false, `ComposableSingletons$ProfileScreenKt$9`.INSTANCE) as Function2<Composer, Int, Unit>
        private set
    internal var lambda_7: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1837680049,
            false, `ComposableSingletons$ProfileScreenKt$10`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
        private set
    internal var lambda_8: Function3<ColumnScope, Composer, Int, Unit> = composableLambdaInstance(-1886898371,
            false, `ComposableSingletons$ProfileScreenKt$11`.INSTANCE) as Function3<ColumnScope, Composer, Int, Unit>
        private set
    /**
     * The LazyItemScope receiver means this content can only be invoked from inside a lazy list
     * item.
     */
    internal var lambda_9: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(-2006442302,
            false, `ComposableSingletons$ProfileScreenKt$12`.INSTANCE) as Function3<LazyItemScope, Composer, Int, Unit>
        private set
    internal var lambda_10: Function2<Composer, Int, Unit> = composableLambdaInstance(403077582,
            false, `ComposableSingletons$ProfileScreenKt$2`.INSTANCE) as Function2<Composer, Int, Unit>
        private set
    internal var lambda_11: Function2<Composer, Int, Unit> = composableLambdaInstance(-1476678129,
            false, `ComposableSingletons$ProfileScreenKt$3`.INSTANCE) as Function2<Composer, Int, Unit>
        private set
    internal var lambda_12: Function2<Composer, Int, Unit> = composableLambdaInstance(1370337333,
            false, `ComposableSingletons$ProfileScreenKt$4`.INSTANCE) as Function2<Composer, Int, Unit>
        private set
}
