package app.audio

// TEMPORARY stand-in for app/audio/Mp3Exporter.kt (wait-listed), the type of App.recitationState.
// Delete this file when Mp3Exporter.kt is brought in.
class Mp3Exporter
