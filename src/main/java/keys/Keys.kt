/*
 * String keys for the target name and executor option entries.
 */
package keys

object NameKeys {
    const val TARGET_NAME = "targetName"
}

object ExecutorKeys {
    const val EXECUTOR = "executor"
}
