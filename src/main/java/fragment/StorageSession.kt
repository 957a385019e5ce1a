/*
 * Carries one flag; nothing here resets it once it is set.
 */
package fragment

/** Marked by SecureStorage.finishMigration once the session's migration is over. */
class StorageSession {
    @JvmField
    var migrationFinished = false
}
