package com.telveren.sketchbookduo

/**
 * Identifies whether the name prompt is creating a new entry or renaming an existing one.
 */
internal enum class NamePromptMode {
    /**
     * New name for a fresh entry.
     */
    Create,
    /**
     * Name replacing an existing entry's name.
     */
    Rename
}
