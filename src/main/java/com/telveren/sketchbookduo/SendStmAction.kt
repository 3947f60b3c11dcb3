/*
 * A suspending adapter that passes the string to the manager's sendStm and returns its Result
 * unchanged.
 */
package com.telveren.sketchbookduo

internal class SendStmAction(
    private val manager: MB3ConnectionManager,
) : suspend (String) -> Result<String> {
    override suspend fun invoke(stm: String): Result<String> =
        manager.sendStm(stm)
}
