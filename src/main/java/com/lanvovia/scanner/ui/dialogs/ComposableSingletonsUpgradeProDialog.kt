/*
 * Holds six composable lambdas, each built once by composableLambdaInstance and stored in a
 * singleton object, so callers reuse the same instance across compositions instead of allocating a
 * new lambda each time.
 */
package com.lanvovia.scanner.ui.dialogs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared composable lambda instances used by the upgrade dialog.
object `ComposableSingletons$UpgradeProDialogKt` {
    /**
     * Passing false as the second argument marks the lambda as untracked, so it is not observed
     * for changes; every field here does the same.
     */
    internal val lambda_1: (Composer, Int) -> Unit = composableLambdaInstance(-1998610186, false, `ComposableSingletons$UpgradeProDialogKt$1`.INSTANCE) as (Composer, Int) -> Unit

    internal val lambda_2: (Composer, Int) -> Unit = composableLambdaInstance(500280336, false, `ComposableSingletons$UpgradeProDialogKt$2`.INSTANCE) as (Composer, Int) -> Unit

    internal val lambda_3: (Composer, Int) -> Unit = composableLambdaInstance(-150760277, false, `ComposableSingletons$UpgradeProDialogKt$3`.INSTANCE) as (Composer, Int) -> Unit

    /**
     * This field and lambda_5 take a RowScope receiver, so they fit content slots whose caller
     * supplies a Row scope.
     */
    internal val lambda_4: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(528539072, false, `ComposableSingletons$UpgradeProDialogKt$4`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_5: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1389904028, false, `ComposableSingletons$UpgradeProDialogKt$5`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_6: (Composer, Int) -> Unit = composableLambdaInstance(1174598688, false, `ComposableSingletons$UpgradeProDialogKt$6`.INSTANCE) as (Composer, Int) -> Unit
}
