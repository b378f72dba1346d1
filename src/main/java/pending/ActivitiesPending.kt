package net.cyteria.quran.view.activity

import androidx.appcompat.app.AppCompatActivity

// TEMPORARY stand-ins: MainActivity (missing; the reader branch writes it) and LaunchActivity
// (wait-listed), with only what ShortcutUpdater, SettingsManager and ReviewNotificationHandler
// name. Delete each when the real class lands.
class MainActivity : AppCompatActivity() {
    enum class DisplayMode(val id: Int) {
        Original(0),
        Translation(1),
        Hybrid(2)
    }
}

class LaunchActivity : AppCompatActivity()
