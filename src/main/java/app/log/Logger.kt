package app.log

/** The app's log, app.logging.Logger, under the name these callers import. */
typealias Logger = app.logging.Logger
