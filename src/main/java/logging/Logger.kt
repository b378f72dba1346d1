package logging

/** The app's log, app.logging.Logger, under the name these callers import. */
typealias Logger = app.logging.Logger

/** The same log as a value, as AudioSegmentLoader reads it. */
val logger: Logger get() = app.logging.Logger
